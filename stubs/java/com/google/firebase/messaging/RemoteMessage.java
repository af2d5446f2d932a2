// Stand-in for Firebase Cloud Messaging's push message: the sender is the bundle's "from".
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }
}
