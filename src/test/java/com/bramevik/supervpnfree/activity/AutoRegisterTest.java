/*
 * Runs AutoRegisterActivity with a username passed as the I_USERNAME extra and checks three
 * outcomes. A registration that succeeds stores the account and keeps the token under its own key,
 * then opens MainActivity. A refusal from the server shows the server's own message. A network
 * failure shows a fixed message, and a retry succeeds once the base URL points back at the live
 * server.
 */
package com.bramevik.supervpnfree.activity;

import static com.bramevik.supervpnfree.TestEnv.settings;
import static com.bramevik.supervpnfree.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.bramevik.supervpnfree.TestEnv;
import com.ghpurefreepremiumvpn.ghbestfaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import core.vpn.common.model.AppSettings;

/** First-run registration, its failures and the retry. */
@RunWith(RobolectricTestRunner.class)
public class AutoRegisterTest {

    private AutoRegisterActivity start(String username) {
        // Each test passes a fresh name from newUsername, so runs never clash on accounts stored
        // in the shared server.
        Intent intent = new Intent().putExtra("I_USERNAME", username);
        return Robolectric.buildActivity(AutoRegisterActivity.class, intent).setup().get();
    }

    @Test
    public void successSavesAccountAndOpensMain() {
        AppSettings settings = settings();
        String username = TestEnv.newUsername();
        AutoRegisterActivity activity = start(username);
        // The activity finishes once registration succeeds, so finishing is the signal to read the
        // stored account.
        waitFor(activity::isFinishing);
        assertEquals(username, settings.getUserAccount().getUsername());
        assertEquals(TestEnv.server().account(username).password, settings.getUserAccount().getPassword());
        // the auth token is kept apart from the session key
        assertEquals(TestEnv.server().account(username).token, activity.getSharedPreferences("app_settings", 0).getString("token", null));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverFailureShowsItsMessage() {
        // Called only to point the app at the server's base URL.
        settings();
        String username = TestEnv.newUsername();
        // Creating the account beforehand makes the registration collide, so the server refuses it
        // with its own message.
        TestEnv.server().createAccount(username);
        AutoRegisterActivity activity = start(username);
        waitFor(() -> activity.retryView.getVisibility() == View.VISIBLE);
        // On failure the loading view is hidden, the retry view shown, and no account is stored.
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertEquals("Username already registered", activity.messageText.getText().toString());
        assertEquals(null, AppSettings.getInstance(activity).getUserAccount());
    }

    @Test
    public void networkErrorShowsFixedTextAndRetrySendsAgain() throws Exception {
        AppSettings settings = settings();
        // A port with no listener makes the request fail at the network level, not with a server
        // reply.
        settings.setBaseUrl("http://127.0.0.1:" + TestEnv.closedPort());
        String username = TestEnv.newUsername();
        AutoRegisterActivity activity = start(username);
        waitFor(() -> activity.retryView.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.network_error_retry), activity.messageText.getText().toString());

        // Pointing back at the live server before tapping retry lets the second attempt succeed
        // with the same username.
        settings.setBaseUrl(TestEnv.server().getBaseUrl());
        activity.findViewById(R.id.btn_retry).performClick();
        waitFor(activity::isFinishing);
        assertEquals(username, settings.getUserAccount().getUsername());
    }
}
