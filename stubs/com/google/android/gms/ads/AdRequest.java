/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: only the members the app calls,
 * and no ad ever loads.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
