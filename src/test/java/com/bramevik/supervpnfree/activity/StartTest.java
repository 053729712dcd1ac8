/*
 * Follows the app's start from the launcher intent: SplashActivity starts MainActivity and
 * finishes. On a first run MainActivity opens registration with a generated username and finishes
 * itself. Once registered, it moves through its splash, checking and connect layouts. Both tests
 * go through launchMain, which resolves the launcher activity from the package manager and returns
 * the intent it started.
 */
package com.bramevik.supervpnfree.activity;

import static com.bramevik.supervpnfree.TestEnv.app;
import static com.bramevik.supervpnfree.TestEnv.settings;
import static com.bramevik.supervpnfree.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bramevik.supervpnfree.TestEnv;
import com.ghpurefreepremiumvpn.ghbestfaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** From the launcher to registration on a first run, and to the main screen once registered. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Intent launchMain() throws Exception {
        // The launcher intent is taken from the package manager so the test follows the manifest's
        // launcher entry.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull(launch);
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        SplashActivity splash = (SplashActivity) Robolectric.buildActivity(launcher.asSubclass(SplashActivity.class), launch).setup().get();
        // Idling the main looper for 20 ms runs the splash's delayed work, which starts
        // MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return next;
    }

    @Test
    public void firstRunOpensRegistration() throws Exception {
        // Settings are created without registering an account, so this run counts as the first.
        settings();
        // onCreate finishes at once, so the system runs no further step of its life
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launchMain()).create().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AutoRegisterActivity.class.getName(), next.getComponent().getClassName());
        // The registration intent must carry a non-empty username.
        assertFalse(next.getStringExtra("I_USERNAME").isEmpty());
        assertTrue(main.isFinishing());
    }

    @Test
    public void registeredRunShowsMainScreen() throws Exception {
        TestEnv.registered();
        TestEnv.bindStateService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launchMain()).setup().get();
        assertFalse(main.isFinishing());
        // Once registered, MainActivity stays open and first shows its own splash layout.
        assertEquals(View.VISIBLE, main.findViewById(R.id.splashLayout).getVisibility());
        // the splash timer, then the checking screen with its continue button, then the connect screen
        waitFor(() -> main.findViewById(R.id.checkingContinueLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.splashLayout).getVisibility());
        main.findViewById(R.id.btnCheckingContinue).performClick();
        waitFor(() -> main.findViewById(R.id.connectWrapper).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.checkingLayout).getVisibility());
    }
}
