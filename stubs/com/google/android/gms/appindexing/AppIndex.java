// Stand-in for App Indexing (AppIndex): no indexing service is reached.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

/** App Indexing: its API and the calls that start and end a reported action. */
public class AppIndex {
    /** The API that a client is built with. */
    public static final Object API = new Object();
    /** The indexing calls. */
    public static final Api AppIndexApi = new Api();

    /** Starts and ends reported actions; they are dropped. */
    public static class Api {
        public void start(GoogleApiClient client, Action action) {
        }

        public void end(GoogleApiClient client, Action action) {
        }
    }
}
