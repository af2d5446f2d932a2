// Stand-in for Firebase Instance ID, a hosted service that can't be had here: it issues one
// token per install, kept in the app's preferences; null until the app has started it.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = "iid-" + UUID.randomUUID();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
