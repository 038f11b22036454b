// Stand-in for Google Play services' GoogleApiClient: no service is reached.
package com.google.android.gms.common.api;

import android.content.Context;

/** A client of Google Play services. */
public class GoogleApiClient {

    public void connect() {
    }

    public void disconnect() {
    }

    /** Builds a client. */
    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
