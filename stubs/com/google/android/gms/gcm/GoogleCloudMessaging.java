// Stand-in for Google Cloud Messaging's client (GoogleCloudMessaging): no messaging server is reached.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/** Reads push messages that reach the app. */
public class GoogleCloudMessaging {
    private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return instance;
    }

    /** The message's type: its "message_type" extra, or "gcm" for an ordinary message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}
