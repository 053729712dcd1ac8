/*
 * Runs when the ads SDK delivers a native ad. It inflates the ad layout, lets NativeAdController
 * fill it with the ad's content, swaps it into the activity's placeholder in place of any earlier
 * ad, and adds the view to the controller's adViews list.
 */
package com.bramevik.supervpnfree.activity.ads;

import android.widget.FrameLayout;

import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

class NativeAdLoadedListener implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    final NativeAdController owner;

    NativeAdLoadedListener(NativeAdController owner) {
        this.owner = owner;
    }

    @Override
    public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
        FrameLayout adplaceholder = owner.activity.findViewById(R.id.fl_adplaceholder);
        UnifiedNativeAdView adView = (UnifiedNativeAdView) owner.activity.getLayoutInflater()
                .inflate(R.layout.ad_unified, null);
        owner.populateAdView(nativeAd, adView);
        // Removing the old children first keeps a single ad in the placeholder; the replaced view
        // stays in adViews.
        adplaceholder.removeAllViews();
        adplaceholder.addView(adView);
        owner.adViews.add(adView);
    }
}
