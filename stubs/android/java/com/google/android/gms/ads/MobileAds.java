// A stand-in of the Google Mobile Ads SDK (AdMob) for local runs and tests: only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Every load delivers a plain placeholder ad on the main thread, unless a test makes its unit fail.
 */
public class MobileAds {
    private static final Set<String> failingUnits = new HashSet<>();

    public static void initialize(Context context, String appId) {
    }

    public static void setAppVolume(float volume) {
    }

    static boolean fails(String adUnitId) {
        return failingUnits.contains(adUnitId);
    }

    /** Test hook: every later load of this ad unit fails (error ERROR_CODE_NO_FILL). */
    public static void failUnitForTest(String adUnitId) {
        failingUnits.add(adUnitId);
    }

    /** Test hook: all units load again. */
    public static void resetForTest() {
        failingUnits.clear();
        InterstitialAd.lastShownUnit = null;
    }
}
