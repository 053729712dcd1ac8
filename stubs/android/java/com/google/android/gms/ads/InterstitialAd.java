// A stand-in of the Google Mobile Ads SDK (AdMob) for local runs and tests: only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Showing records the unit (see getLastShownUnitForTest) and uses the ad up.
 */
public class InterstitialAd {
    static String lastShownUnit;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        handler.post(() -> {
            loaded = !MobileAds.fails(adUnitId);
            if (loaded) {
                listener.onAdLoaded();
            } else {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            lastShownUnit = adUnitId;
        }
    }

    /** Test hook: the unit of the last interstitial shown, or null. */
    public static String getLastShownUnitForTest() {
        return lastShownUnit;
    }
}
