/*
 * Stand-in for Google Cloud Messaging's client, a push service that can't be had here: register
 * hands out a registration id for this installation, the same one each time.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.UUID;

public class GoogleCloudMessaging {
    private static String registrationId;

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public synchronized String register(String... senderIds) {
        if (registrationId == null) {
            registrationId = "stand-in-" + UUID.randomUUID();
        }
        return registrationId;
    }
}
