package com.bramevik.supervpnfree.activity.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;

import core.vpn.common.util.DebugLog;

/**
 * The first interstitial unit: a failed load falls back to the second unit.
 */
class FirstAdListener extends AdListener {
    final InterstitialAdManager manager;
    final Activity activity;

    FirstAdListener(InterstitialAdManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void onAdLoaded() {
        DebugLog.log("full AD 1 loaded");
        // A show asked for while loading happens now.
        if (manager.showPending && !activity.isFinishing()) {
            manager.showAd();
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        DebugLog.log("full AD 1 failed: " + errorCode);
        manager.loadSecondAd();
    }
}
