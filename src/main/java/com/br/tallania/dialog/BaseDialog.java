package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the app's dialogs. A subclass builds, shows and returns its dialog in onCreateDialog and
 * hands the picked values to the callback.
 */
public abstract class BaseDialog {

    protected Context context;
    protected Object[] params;
    protected CallbackDialog callback;

    public BaseDialog(Context context, Object[] params, CallbackDialog callback) {
        this.context = context;
        this.params = params;
        this.callback = callback;
    }

    public abstract Dialog onCreateDialog();
}
