// Stand-in for Google Play services' GoogleApiClient under the name the editor calls: no service is reached.
package com.google.android.gms.common.api;

import android.content.Context;

/** A client of Google Play services. */
public class c {

    /** Connects. */
    public void e() {
    }

    /** Disconnects. */
    public void g() {
    }

    /** Builds a client. */
    public static class a_2 {
        public a_2(Context context) {
        }

        /** Adds an API. */
        public a_2 a(Object api) {
            return this;
        }

        public c b() {
            return new c();
        }
    }
}
