/*
 * Offers men, women or both for the search and reports the choice as two flags on OK.
 * onCreateDialog maps params[0] to a row index held in checked, each row tap overwrites it, and
 * the OK listener turns it into the flag pair.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.br.tallania.R;

/**
 * Picks the searched gender: men, women or both. Params {String genderSearch "H" | "M" | "O"};
 * result {Boolean men, Boolean women}: men {true, false}, women {false, true}, both {false, false}
 * (the callers read two false flags as "O").
 */
public class ChangeGenderSearchDialog extends BaseDialog {

    /**
     * Row indexes, in the same order as the items array built below.
     */
    private static final int MEN = 0;
    private static final int WOMEN = 1;
    private static final int BOTH = 2;

    private int checked;

    public ChangeGenderSearchDialog(Context context, Object[] params, CallbackDialog callback) {
        super(context, params, callback);
    }

    @Override
    public Dialog onCreateDialog() {
        String genderSearch = (String) params[0];
        // The match ignores case, so "h" also selects men, while "O", null or any other value
        // selects both.
        if ("H".equalsIgnoreCase(genderSearch))
            checked = MEN;
        else if ("M".equalsIgnoreCase(genderSearch))
            checked = WOMEN;
        else
            checked = BOTH;

        String[] items = new String[]{
                context.getString(R.string.choice_men),
                context.getString(R.string.choice_women),
                context.getString(R.string.choice_both)};

        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_gender_search_title)
                .setCancelable(true)
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index, so it matches MEN, WOMEN or BOTH only
                        // while the items order stays in step with these constants.
                        checked = which;
                    }
                })
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For BOTH both comparisons are false, giving {false, false}, while men
                        // gives {true, false} and women {false, true}.
                        if (callback != null)
                            callback.done(new Object[]{checked == MEN, checked == WOMEN});
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();

        alert.show();
        return alert;
    }
}
