package com.bramevik.supervpnfree.activity.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;

import core.vpn.common.util.DebugLog;

/**
 * The fallback interstitial unit: a failed load ends the cycle with no ad.
 */
class SecondAdListener extends AdListener {
    final InterstitialAdManager manager;
    final Activity activity;

    SecondAdListener(InterstitialAdManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void onAdLoaded() {
        DebugLog.log("full AD 2 loaded");
        // A show asked for while loading happens now.
        if (manager.showPending && !activity.isFinishing()) {
            manager.showAd();
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        DebugLog.log("full AD 2 failed: " + errorCode);
        // Nothing is loading any more, so a new cycle may start.
        manager.loading = false;
        manager.showPending = false;
    }
}
