// A stand-in of the Google Mobile Ads SDK (AdMob) for local runs and tests: a plain placeholder native ad.
package com.google.android.gms.ads.formats;

public class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public String getHeadline() {
        return "Ad";
    }

    public String getBody() {
        return "A placeholder ad.";
    }

    public String getCallToAction() {
        return "Open";
    }
}
