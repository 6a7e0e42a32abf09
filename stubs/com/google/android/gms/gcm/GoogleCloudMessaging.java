/*
 * Stand-in for Google Cloud Messaging, a push service that can't be had here: register hands out
 * a registration id for this installation, the same one each time, and send, which the replacement
 * server calls, delivers a push to the app that registered that id as the broadcast
 * com.google.android.c2dm.intent.RECEIVE with the push's data as extras.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static String registrationId;
    private static Context registered;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) {
        synchronized (GoogleCloudMessaging.class) {
            if (registrationId == null) {
                registrationId = "stand-in-" + UUID.randomUUID();
            }
            registered = context;
            return registrationId;
        }
    }

    /** Pushes data to the app that registered the id; a push to an id nobody holds is dropped. */
    public static synchronized void send(String to, Map<String, String> data) {
        if (registered == null || !to.equals(registrationId)) {
            return;
        }
        final Context app = registered;
        final Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            push.putExtra(entry.getKey(), entry.getValue());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                app.sendBroadcast(push);
            }
        });
    }
}
