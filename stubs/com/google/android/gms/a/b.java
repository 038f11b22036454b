// Stand-in for App Indexing (AppIndex) under the name the editor calls: no indexing service is reached.
package com.google.android.gms.a;

/** App Indexing: its API and the calls that start and end a reported action. */
public class b {
    /** The API that a client is built with. */
    public static final Object a = new Object();
    /** The indexing calls. */
    public static final Api c = new Api();

    /** Starts and ends reported actions; they are dropped. */
    public static class Api {
        public void a(com.google.android.gms.common.api.c client, a_2 action) {
        }

        public void b(com.google.android.gms.common.api.c client, a_2 action) {
        }
    }
}
