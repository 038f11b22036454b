// Stand-in for Google Cloud Messaging's client (GoogleCloudMessaging) under the name the app calls: no messaging server is reached.
package com.google.android.gms.c;

import android.content.Context;
import android.content.Intent;

/** Reads push messages that reach the app. */
public class a_2 {
    private static final a_2 instance = new a_2();

    public static a_2 a(Context context) {
        return instance;
    }

    /** The message's type: its "message_type" extra, or "gcm" for an ordinary message. */
    public String a(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}
