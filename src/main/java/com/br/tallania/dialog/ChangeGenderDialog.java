/*
 * Offers a single-choice list of men and women and reports "H" or "M" on OK. The checked field is
 * seeded from params[0], overwritten by each row tap and read by the OK listener, so a tap
 * followed by cancel changes nothing for the caller.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.br.tallania.R;

/**
 * Picks the user's own gender among men ("H") and women ("M"). Params {String gender}; result
 * {String "H" | "M"}.
 */
public class ChangeGenderDialog extends BaseDialog {

    /**
     * Row index of the current choice, shared by the list listener and the OK listener.
     */
    private int checked;

    public ChangeGenderDialog(Context context, Object[] params, CallbackDialog callback) {
        super(context, params, callback);
    }

    @Override
    public Dialog onCreateDialog() {
        // 0 = men, 1 = women. Anything but "M" starts on men.
        checked = "M".equalsIgnoreCase((String) params[0]) ? 1 : 0;

        String[] items = new String[]{
                context.getString(R.string.choice_men),
                context.getString(R.string.choice_women)};

        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_gender_title)
                .setCancelable(true)
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only records the choice; the dialog stays open until OK or cancel.
                        checked = which;
                    }
                })
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Maps the row back to a code: row 1 sends "M" and any other row sends
                        // "H".
                        if (callback != null)
                            callback.done(new Object[]{checked == 1 ? "M" : "H"});
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();

        alert.show();
        return alert;
    }
}
