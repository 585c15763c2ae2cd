/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Cloud Messaging), written
 * for this app from its caller LauncherActivity: getInstance(Context) and register(String...).
 * register makes a registration id on the device from a random UUID (no network, no push
 * receiving); the caller stores it and sends it at login.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** Returns a new device-made registration id; fails only when no sender id is given. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("No sender id given");
        }
        // Made locally without a network call; the library's register gets the id from the GCM
        // servers.
        return "standin-" + UUID.randomUUID().toString();
    }
}
