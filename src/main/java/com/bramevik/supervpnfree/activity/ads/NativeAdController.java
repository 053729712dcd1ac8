/*
 * Requests a native ad for the main screen from the admob_native_1 unit and hands the answer to
 * NativeAdLoadedListener, which is given this controller. populateAdView fills a view's headline,
 * body and call-to-action from a loaded ad. destroy() releases every view held in adViews.
 */
package com.bramevik.supervpnfree.activity.ads;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the native ad of the main screen. A loaded ad goes into the placeholder inside adWrapper
 * (see NativeAdLoadedListener).
 */
public class NativeAdController {
    final Activity activity;
    /**
     * Emptied by destroy() after each view is destroyed, so a second destroy() does nothing.
     */
    final List<UnifiedNativeAdView> adViews = new ArrayList<>();

    public NativeAdController(Activity activity, ViewGroup adWrapper) {
        this.activity = activity;
    }

    public void load() {
        // Each call builds a new loader and sends a new request; nothing here stops two loads from
        // running at once.
        AdLoader adLoader = new AdLoader.Builder(activity, activity.getString(R.string.admob_native_1))
                .forUnifiedNativeAd(new NativeAdLoadedListener(this))
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    public void destroy() {
        for (UnifiedNativeAdView adView : adViews) {
            adView.destroy();
        }
        adViews.clear();
    }

    final void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        ((TextView) adView.findViewById(R.id.ad_headline)).setText(nativeAd.getHeadline());
        ((TextView) adView.findViewById(R.id.ad_body)).setText(nativeAd.getBody());
        ((TextView) adView.findViewById(R.id.ad_call_to_action)).setText(nativeAd.getCallToAction());
        // Called only after the headline, body and call-to-action text are in place.
        adView.setNativeAd(nativeAd);
    }
}
