// Stand-in for App Indexing's Action: no indexing service is reached.
package com.google.android.gms.appindexing;

import android.net.Uri;

/** A user action that an app reports for indexing. */
public class Action {

    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action();
    }
}
