/*
 * Checks that ads show for a free account and not for a VIP one. Each test registers an account,
 * switches all three ad kinds on, launches MainActivity with the VPN permission granted and taps
 * connect. It then inspects the top banner wrapper, the native-ad placeholder and the interstitial
 * unit that was shown last.
 */
package com.bramevik.supervpnfree.activity;

import static com.bramevik.supervpnfree.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.bramevik.supervpnfree.TestEnv;
import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import apistub.Account;
import core.vpn.common.model.AppSettings;

/** Banner, native ad and interstitial (with its fallback unit) for free accounts only. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void resetAds() {
        // Runs before each test so that the ad library's test hooks start from their reset state.
        MobileAds.resetForTest();
    }

    /** Launches with all ads switched on, as a launch after a config that enabled them, then connects. */
    private static MainActivity launchAndConnect(boolean vip) {
        Account account = TestEnv.registered();
        AppSettings settings = TestEnv.settings();
        if (vip) {
            // VIP expiry is set one day ahead (86,400,000 ms), and the account is stored again so
            // the app holds the VIP form.
            account.setVip(System.currentTimeMillis() + 86_400_000L);
            settings.setUserAccount(TestEnv.fetchAccount(account));
        }
        settings.setBannerEnabled(true);
        settings.setNativeEnabled(true);
        settings.setInterstitialEnabled(true);
        TestEnv.bindStateService();
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the server's locations have filled the settings before tapping connect.
        waitFor(() -> !settings.getLocations().isEmpty());
        main.findViewById(R.id.btnConnectCommon).performClick();
        // The status text must read connecting right after the tap, before the looper runs again.
        assertEquals(main.getString(R.string.vpn_connecting), main.<TextView>findViewById(R.id.textStatus).getText().toString());
        return main;
    }

    @Test
    public void freeAccountGetsBannerNativeAdAndInterstitial() {
        MainActivity main = launchAndConnect(false);
        ViewGroup top = main.findViewById(R.id.top_ad_wrapper);
        assertEquals("Ad", ((TextView) top.getChildAt(0)).getText().toString());
        ViewGroup placeholder = main.findViewById(R.id.fl_adplaceholder);
        // The native ad is expected as the first child of the placeholder, inflated into a
        // UnifiedNativeAdView.
        assertTrue(placeholder.getChildAt(0) instanceof UnifiedNativeAdView);
        assertEquals(main.getString(R.string.admob_full_1), InterstitialAd.getLastShownUnitForTest());
    }

    @Test
    public void failingFirstUnitFallsBackToSecond() {
        // With the first interstitial unit marked to fail, the app must show the second unit
        // instead.
        MobileAds.failUnitForTest(TestEnv.app().getString(R.string.admob_full_1));
        MainActivity main = launchAndConnect(false);
        assertEquals(main.getString(R.string.admob_full_2), InterstitialAd.getLastShownUnitForTest());
    }

    @Test
    public void vipAccountGetsNoAds() {
        MainActivity main = launchAndConnect(true);
        assertEquals(0, main.<ViewGroup>findViewById(R.id.top_ad_wrapper).getChildCount());
        assertEquals(0, main.<ViewGroup>findViewById(R.id.fl_adplaceholder).getChildCount());
        // For VIP the connect ad panel must not have loaded, and no interstitial unit may have
        // been shown.
        assertFalse(main.connectAdPanel.isLoaded());
        assertNull(InterstitialAd.getLastShownUnitForTest());
    }
}
