// Stand-in for App Indexing's Action under the name the editor calls: no indexing service is reached.
package com.google.android.gms.a;

import android.net.Uri;

/** A user action that an app reports for indexing. */
public class a_2 {

    public static a_2 a(String type, String title, Uri webUrl, Uri appUri) {
        return new a_2();
    }
}
