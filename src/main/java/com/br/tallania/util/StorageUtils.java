package com.br.tallania.util;

import android.os.Environment;

import com.br.tallania.MyApplication;

import java.io.File;

public class StorageUtils {

    /**
     * The folder name in the shared pictures directory, or in the app's own files when the
     * shared one can't be written.
     */
    public static File getAvailablePicturesStorageDir(String name) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            dir = new File(new File(MyApplication.getAppContext().getFilesDir(), Environment.DIRECTORY_PICTURES), name);
            dir.mkdirs();
        }
        return dir;
    }
}
