// Stand-in for Firebase Crash Reporting, a hosted service that can't be had here: reports go to
// the device log instead of the service.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    public static void report(Throwable t) {
        Log.e(TAG, "report", t);
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
