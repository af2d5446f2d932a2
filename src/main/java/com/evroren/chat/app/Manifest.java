/*
 * Holds this app's C2D_MESSAGE permission name as a constant.
 */
package com.evroren.chat.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.evroren.chat.app.permission.C2D_MESSAGE";
    }
}
