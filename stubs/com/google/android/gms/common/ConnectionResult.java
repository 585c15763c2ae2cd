/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services), written for
 * this app from its caller LauncherActivity, which compares against SUCCESS only.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    /**
     * No public constructor, unlike the library class.
     */
    private ConnectionResult() {
    }
}
