// Stand-in for the image loader's failure reason (FailReason) under the name the app calls.
package com.e.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

/** Why a load failed. */
public class b {
    public final FailReason reason;

    public b(FailReason reason) {
        this.reason = reason;
    }
}
