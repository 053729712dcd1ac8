/*
 * Covers how the main screen uses the server configuration and the location list: the notice, the
 * ad and the chosen country's flag appear, a failed load falls back to a retry view, and choosing
 * a location round-trips through LocationActivity. The stub server's notice and ad fields are set
 * per test and cleared afterwards. Flags are identified by the drawable resource id Robolectric
 * records on each drawable. Opening the list requires a signed-in account and a disconnected VPN.
 */
package com.bramevik.supervpnfree.activity;

import static com.bramevik.supervpnfree.TestEnv.settings;
import static com.bramevik.supervpnfree.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bramevik.supervpnfree.TestEnv;
import com.bramevik.supervpnfree.logic.VpnStateService;
import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import apistub.Account;
import apistub.ApiServer;
import core.vpn.common.model.AppSettings;

/** The configuration reaches the main screen (the update dialog: UpdateDownloadTest), or the retry view does; choosing a location. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * The stub API server whose notice and ad fields the tests change.
     */
    private final ApiServer server = TestEnv.server();

    @After
    public void resetConfig() {
        server.notice = "";
        server.adText = "";
        server.adUrl = "";
    }

    private static ActivityController<MainActivity> startMain() {
        TestEnv.bindStateService();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The drawable resource an image view shows. */
    private static int imageOf(ImageView view) {
        // Robolectric's drawable shadow records the resource the drawable was inflated from, which
        // identifies the flag.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static int menuFlagOf(Activity activity) {
        // The flag icon sits in the menu of the app-compat action bar, looked up by its app-compat
        // id.
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        return shadowOf(bar.getMenu().findItem(R.id.menu_flag).getIcon()).getCreatedFromResId();
    }

    @Test
    public void configReachesMainScreen() {
        server.notice = "Maintenance tonight";
        server.adText = "Our offer";
        server.adUrl = "https://example.com/offer";
        AppSettings settings = settings();
        TestEnv.registered();
        // Selecting Germany before start means both the country label and the two flags must show
        // the German values.
        settings.setSelectedLocation("de", "Germany");
        MainActivity main = startMain().get();
        // The configuration loads asynchronously, so the test waits until the notice becomes
        // visible.
        waitFor(() -> main.findViewById(R.id.txtNoticeWrapper).getVisibility() == View.VISIBLE);

        // The stub server answers with three locations, which are stored in the settings.
        assertEquals(3, settings.getLocations().size());
        assertEquals("Maintenance tonight", ((TextView) main.findViewById(R.id.txtNotice)).getText().toString());
        assertEquals("Germany", ((TextView) main.findViewById(R.id.textCountry)).getText().toString());
        assertEquals(R.drawable.flag_de, imageOf(main.findViewById(R.id.imgActionFlag)));
        assertEquals(R.drawable.flag_de, menuFlagOf(main));

        TextView adText = main.findViewById(R.id.txtAd);
        assertEquals("Our offer", adText.getText().toString());
        adText.performClick();
        // Clicking the ad starts an activity whose data is the ad URL.
        assertEquals("https://example.com/offer", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void failedLoadShowsRetryAndRetryLoads() throws Exception {
        AppSettings settings = settings();
        TestEnv.registered();
        // A closed local port makes the configuration request fail, which should show the retry
        // view and store no locations.
        settings.setBaseUrl("http://127.0.0.1:" + TestEnv.closedPort());
        MainActivity main = startMain().get();
        waitFor(() -> main.findViewById(R.id.retry_wrapper).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.main_wrapper).getVisibility());
        assertTrue(settings.getLocations().isEmpty());

        // Pointing the base URL back at the stub server lets the retry button load the
        // configuration and show the main view.
        settings.setBaseUrl(server.getBaseUrl());
        main.findViewById(R.id.btn_retry).performClick();
        waitFor(() -> main.findViewById(R.id.main_wrapper).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.retry_wrapper).getVisibility());
        assertEquals(3, settings.getLocations().size());
    }

    private static LocationActivity openLocations(Intent intent) {
        assertEquals(LocationActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
    }

    @Test
    public void chosenLocationIsSavedMarkedAndShown() {
        TestEnv.registered();
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        waitFor(() -> main.findViewById(R.id.main_wrapper).getVisibility() == View.VISIBLE);
        // With no location chosen, the menu shows the US flag.
        assertEquals(R.drawable.flag_us, menuFlagOf(main));

        shadowOf(main).clickMenuItem(R.id.menu_flag);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // The main activity is paused and stopped as if LocationActivity covered it, and is later
        // restarted before the result is delivered.
        controller.pause().stop();
        LocationActivity list = openLocations(request);
        ListView rows = list.findViewById(R.id.listLocation);
        // Row 1 of the list is Germany, with its flag.
        assertEquals("Germany", ((TextView) rows.getChildAt(1).findViewById(R.id.textName)).getText().toString());
        assertEquals(R.drawable.flag_de, imageOf(rows.getChildAt(1).findViewById(R.id.imgFlag)));
        rows.getChildAt(1).performClick();

        // Clicking the row finishes the list with RESULT_OK.
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        controller.restart();
        // The list's result is handed to MainActivity by hand, between restart and resume, as the
        // system would do.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        controller.resume();
        // The flag changes asynchronously, so the test waits for it before checking the label and
        // image.
        waitFor(() -> menuFlagOf(main) == R.drawable.flag_de);
        assertEquals("Germany", ((TextView) main.findViewById(R.id.textCountry)).getText().toString());
        assertEquals(R.drawable.flag_de, imageOf(main.findViewById(R.id.imgActionFlag)));

        // Reopening the list with the same request shows the chosen row checked and the other
        // unchecked.
        rows = openLocations(request).findViewById(R.id.listLocation);
        assertEquals(R.drawable.location_item_check_normal, imageOf(rows.getChildAt(0).findViewById(R.id.imgCheck)));
        assertEquals(R.drawable.location_item_check_checked, imageOf(rows.getChildAt(1).findViewById(R.id.imgCheck)));
    }

    @Test
    public void openingNeedsSignInAndDisabledVpn() {
        Account account = TestEnv.registered();
        VpnStateService state = TestEnv.bindStateService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test waits for the VPN service to bind, since the location check depends on it.
        waitFor(() -> main.vpnService != null);

        main.findViewById(R.id.selectLocation).performClick();
        // Without a signed-in account the click starts Google sign-in instead of the list.
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, shadowOf(main).getNextStartedActivity().getAction());
        account.signedIn = true;
        // The account is marked signed in on the server and fetched back into the settings, after
        // which the same click opens the list.
        settings().setUserAccount(TestEnv.fetchAccount(account));
        main.findViewById(R.id.selectLocation).performClick();
        openLocations(shadowOf(main).getNextStartedActivity());

        // While the VPN is connected, the flag menu item only shows the "disconnect first" toast
        // and starts nothing.
        state.setState(VpnStateService.State.CONNECTED, null);
        shadowOf(main).clickMenuItem(R.id.menu_flag);
        assertEquals(main.getString(R.string.disconnect_first), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
