/*
 * Edits the nick in a text field and reports the trimmed text on OK. onCreateDialog fills the
 * field from params[0], treating null as empty, and places the cursor at the end. The OK listener
 * trims the text, refuses an empty result with a toast and otherwise passes the text to the
 * callback.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.br.tallania.R;

/**
 * Edits the nick. Params {String nick}; result {String nick} trimmed. A blank nick is refused
 * with a short message and the callback is not called.
 */
public class ChangeNameDialog extends BaseDialog {

    public ChangeNameDialog(Context context, Object[] params, CallbackDialog callback) {
        super(context, params, callback);
    }

    @Override
    public Dialog onCreateDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_name, null);

        final EditText editNick = (EditText) view.findViewById(R.id.editNick);
        // A null param becomes an empty field instead of being set as text.
        String nick = params[0] != null ? (String) params[0] : "";
        editNick.setText(nick);
        // Moves the cursor after the last character so typing continues the existing nick.
        editNick.setSelection(editNick.getText().length());

        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_name_title)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming makes "  abc  " arrive as "abc" and makes an entry of only
                        // spaces count as empty.
                        String value = editNick.getText().toString().trim();

                        // The alert still closes after this toast, so the user has to reopen it to
                        // try again.
                        if (value.isEmpty()) {
                            Toast.makeText(context, R.string.dialog_name_empty, Toast.LENGTH_SHORT).show();
                        } else if (callback != null) {
                            callback.done(new Object[]{value});
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();

        alert.show();
        return alert;
    }
}
