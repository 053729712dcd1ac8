/*
 * Manages two full-screen interstitial ad units from the Google Mobile Ads SDK, preferring the
 * first and falling back to the second. The constructor initializes the SDK, sets the ad volume
 * and attaches a listener to each unit. loadFirstAd starts a load and marks the manager as
 * loading; loadSecondAd is package-private and reachable from the listeners in this package.
 * showAd shows whichever unit is ready and then resets the loading and pending flags.
 */
package com.bramevik.supervpnfree.activity.ads;

import android.app.Activity;

import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import core.vpn.common.util.DebugLog;

public class InterstitialAdManager {
    private InterstitialAd firstAd;
    private InterstitialAd secondAd;
    /**
     * These are package-private so the ad listeners can read and change them. loadFirstAd sets
     * loading and clears showPending, and showAd clears both.
     */
    boolean loading = false;
    boolean showPending = false;
    /**
     * Wall-clock milliseconds at the last loadFirstAd call, or zero before the first call.
     */
    long loadStartTime = 0;

    final void loadSecondAd() {
        DebugLog.log("full AD 2 start to load");
        AdRequest.Builder builder = new AdRequest.Builder();
        secondAd.loadAd(builder.build());
    }

    public boolean isShowPending() {
        return showPending;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        // True if either unit holds a loaded ad; showAd checks in the same order, so a true result
        // means one ad will be shown.
        return firstAd.isLoaded() || secondAd.isLoaded();
    }

    public void loadFirstAd() {
        DebugLog.log("full AD 1 start to load");
        loadStartTime = System.currentTimeMillis();
        loading = true;
        showPending = false;
        AdRequest.Builder builder = new AdRequest.Builder();
        firstAd.loadAd(builder.build());
    }

    public void showAd() {
        try {
            if (firstAd.isLoaded()) {
                DebugLog.log("full AD 1 to show");
                firstAd.show();
                return;
            }
            // fall back to the second ad unit
            if (secondAd.isLoaded()) {
                DebugLog.log("full AD 2 to show");
                secondAd.show();
            }
        } finally {
            loading = false;
            showPending = false;
        }
    }

    public InterstitialAdManager(Activity activity) {
        String appId = activity.getString(R.string.admob_app_id);
        // The SDK is initialized before the ad objects are created; 0.5f asks the SDK to play ad
        // audio at half volume.
        MobileAds.initialize(activity, appId);
        MobileAds.setAppVolume(0.5f);
        firstAd = new InterstitialAd(activity);
        firstAd.setAdUnitId(activity.getString(R.string.admob_full_1));
        secondAd = new InterstitialAd(activity);
        secondAd.setAdUnitId(activity.getString(R.string.admob_full_2));
        // Listeners are attached after both units exist, and each one gets this manager so it can
        // act on either unit.
        firstAd.setAdListener(new FirstAdListener(this, activity));
        secondAd.setAdListener(new SecondAdListener(this, activity));
    }
}
