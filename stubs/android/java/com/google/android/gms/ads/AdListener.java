// A stand-in of the Google Mobile Ads SDK (AdMob) for local runs and tests: only the members the app calls.
package com.google.android.gms.ads;

/**
 * Load results of an ad, on the main thread.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
