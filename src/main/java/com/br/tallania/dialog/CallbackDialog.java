package com.br.tallania.dialog;

/**
 * Receives what a dialog picked. Each dialog documents the shape of its result array.
 */
public interface CallbackDialog {

    void done(Object[] result);
}
