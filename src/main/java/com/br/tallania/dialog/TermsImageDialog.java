/*
 * Shows an informational dialog with the terms layout under the info title and a single OK button.
 * It is built with no callback, and the dialog is shown and then returned.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.br.tallania.R;

public class TermsImageDialog extends BaseDialog {



    public TermsImageDialog(Context context) {
        // Passes null for both remaining BaseDialog arguments, so nothing is notified when the
        // dialog closes.
        super(context, null,null);


    }

    @Override
    public Dialog onCreateDialog() {

        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        View promptView = layoutInflater.inflate(R.layout.dialog_terms_image, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);

        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setTitle(context.getResources().getText(R.string.action_info));



            alertDialogBuilder
                    .setNegativeButton(context.getResources().getText(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });



        AlertDialog alert = alertDialogBuilder.create();
            alert.setCancelable(true);
            alert.show();


        return alert;
    }
}
