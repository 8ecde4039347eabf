/*
 * Stand-in for the mobile ads SDK, which is not rebuilt here: only the members the app calls,
 * and no ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** Never loads, so isLoaded() is always false and show() is never reached by the app. */
public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
