/*
 * Shows two number pickers for an age range and reports both values when OK is pressed.
 * onCreateDialog inflates the layout, seeds each picker through the static setup (which the
 * own-age dialog reuses), builds the alert and shows it before returning it. Cancel passes nothing
 * to the callback.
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
 * Picks the searched age range. Params {Integer ageFrom, Integer ageTo}; result {Integer from,
 * Integer to} as picked, not ordered (the callers order them).
 */
public class ChangeAgeSearchDialog extends BaseDialog {

    /**
     * These are the bounds of every picker that setup prepares, and setup clamps initial values
     * into this range.
     */
    public static final int MIN_AGE = 18;
    public static final int MAX_AGE = 99;

    public ChangeAgeSearchDialog(Context context, Object[] params, CallbackDialog callback) {
        super(context, params, callback);
    }

    @Override
    public Dialog onCreateDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_age_search, null);

        final NumberPicker pickerFrom = (NumberPicker) view.findViewById(R.id.numberPickerFrom);
        final NumberPicker pickerTo = (NumberPicker) view.findViewById(R.id.numberPickerTo);

        // The cast unboxes the Integer param, so a null in params fails here with an exception.
        setup(pickerFrom, (int) params[0]);
        setup(pickerTo, (int) params[1]);

        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_age_search_title)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the focus so a value typed into a picker is committed first.
                        pickerFrom.clearFocus();
                        pickerTo.clearFocus();

                        // The callback is optional, and when it is null OK just closes the dialog.
                        if (callback != null)
                            callback.done(new Object[]{pickerFrom.getValue(), pickerTo.getValue()});
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();

        alert.show();
        return alert;
    }

    static void setup(NumberPicker picker, int value) {
        picker.setMinValue(MIN_AGE);
        picker.setMaxValue(MAX_AGE);
        // Wrapping is off, so scrolling stops at 18 and 99 instead of jumping from one end to the
        // other.
        picker.setWrapSelectorWheel(false);
        // Clamps the start value so the picker never gets one outside its bounds; for example, 15
        // shows as 18 and 120 as 99.
        picker.setValue(Math.max(MIN_AGE, Math.min(MAX_AGE, value)));
    }
}
