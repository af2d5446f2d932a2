/*
 * Shows one number picker for the user's own age and reports its value on OK. The picker gets the
 * same 18 to 99 bounds and clamping as the age range dialog through ChangeAgeSearchDialog.setup,
 * so an age outside that range comes back clamped; for example, 16 returns as 18 if OK is pressed
 * without scrolling.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.br.tallania.R;

/**
 * Picks the user's own age. Params {Integer age}; result {Integer age}.
 */
public class ChangeMyAgeDialog extends BaseDialog {

    public ChangeMyAgeDialog(Context context, Object[] params, CallbackDialog callback) {
        super(context, params, callback);
    }

    @Override
    public Dialog onCreateDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_my_age, null);

        final NumberPicker pickerAge = (NumberPicker) view.findViewById(R.id.numberPickerAge);
        // params[0] is unboxed to int here, so it must be a non-null Integer.
        ChangeAgeSearchDialog.setup(pickerAge, (int) params[0]);

        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_my_age_title)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing focus commits a value typed into the picker before getValue
                        // reads it.
                        pickerAge.clearFocus();

                        if (callback != null)
                            callback.done(new Object[]{pickerAge.getValue()});
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();

        alert.show();
        return alert;
    }
}
