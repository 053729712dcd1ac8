/*
 * Checks which prompts MainActivity shows as launches are counted up: the rate, smart-route and
 * share prompts every fifth launch, and the battery prompts with their "don't show again" box.
 * Each launch destroys the previous activity and clears the AppSettings singleton, so settings are
 * read again from storage as in a new process. launchNumber first raises the stored session
 * counter to one below the wanted number, then launches. It returns the titles of the dialogs
 * still showing. tickAndGo ticks the dialog's box, presses its button and returns the intent it
 * started.
 */
package com.bramevik.supervpnfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;

import com.bramevik.supervpnfree.TestEnv;
import com.ghpurefreepremiumvpn.ghbestfaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import core.vpn.common.model.AppSettings;

/** The prompt of every fifth launch, and the battery prompts with their "don't show again". */
@RunWith(RobolectricTestRunner.class)
public class LaunchPromptTest {
    /**
     * The controller of the latest launch, kept so the next launch can destroy it first.
     */
    private ActivityController<MainActivity> last;

    /** A launch of the app in a new process: its settings object is made anew. */
    private MainActivity launch() {
        // Destroying the previous activity keeps two MainActivity instances from being alive at
        // the same time.
        if (last != null) {
            last.destroy();
        }
        // Clearing the static instance makes the next AppSettings.getInstance build a new object
        // from stored preferences, as after a process restart.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        TestEnv.bindStateService();
        last = Robolectric.buildActivity(MainActivity.class).setup();
        return last.get();
    }

    private static List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs from earlier launches stay in Robolectric's shown list, so only those still
            // showing count.
            if (dialog.isShowing()) {
                titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
            }
        }
        return titles;
    }

    /** Launch number n, as the user's n-th start of the app; returns the prompts it shows. */
    private List<String> launchNumber(AppSettings settings, int n) {
        // For n = 5 the loop brings the counter to 4, and launch() then makes the fifth start.
        while (settings.getSessionCounter() < n - 1) {
            settings.markLaunched();
        }
        launch();
        return shownTitles();
    }

    @Test
    public void fifthLaunchesUpToSixtyPromptRateThenSmartRouteThenShare() {
        AppSettings settings = TestEnv.settings();
        TestEnv.registered();
        Context app = TestEnv.app();
        // Marking the app exempt from battery optimization keeps the battery prompt out of the
        // titles, so only the launch prompts are compared.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        String rate = app.getString(R.string.rate_title);
        // Launch 65 is past sixty, so nothing shows; the stored counter is then reset to 0 in the
        // "app_settings" preferences so the sequence can begin from launch 5.
        assertEquals(List.of(), launchNumber(settings, 65));
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("sessionCounter", 0).commit();

        assertEquals(List.of(rate), launchNumber(settings, 5));
        // Accepting the rate prompt means launch 10 offers smart route instead; after smart route
        // is turned on, launch 60 offers sharing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(List.of(), launchNumber(settings, 6));
        assertEquals(List.of(app.getString(R.string.smart_route)), launchNumber(settings, 10));
        settings.setSmartRouteOn(true);
        assertEquals(List.of(app.getString(R.string.share_to_friend)), launchNumber(settings, 60));
        assertEquals(List.of(), launchNumber(settings, 65));
    }

    /** Ticks "don't show again", takes the button; returns what it started. */
    private static Intent tickAndGo(MainActivity main, AlertDialog dialog) {
        assertTrue(dialog.isShowing());
        ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's work is posted to the main looper, so it is idled before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void vendorTipShownUntilDontShowAgain() {
        // With the manufacturer set to Xiaomi, the vendor tip is shown in place of the general
        // battery prompt.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        TestEnv.registered();
        MainActivity first = launch();
        assertNull(first.batterySaveDialog);
        assertTrue(first.batteryTipDialog.isShowing());
        // A second launch without ticking still shows the tip; ticking it opens the vendor's power
        // app, and the third launch shows no tip.
        MainActivity main = launch();
        Intent open = tickAndGo(main, main.batteryTipDialog);
        assertEquals("com.miui.powerkeeper", open.getComponent().getPackageName());
        assertNull(launch().batteryTipDialog);
    }

    @Test
    public void batteryOptimizationPromptUnlessExemptOrDontShowAgain() {
        TestEnv.registered();
        PowerManager power = TestEnv.app().getSystemService(PowerManager.class);
        shadowOf(power).setIgnoringBatteryOptimizations(TestEnv.app().getPackageName(), true);
        // While the app is exempt no prompt is built; once the exemption is lifted the prompt
        // appears, and its button requests the exemption for this package.
        assertNull(launch().batterySaveDialog);
        shadowOf(power).setIgnoringBatteryOptimizations(TestEnv.app().getPackageName(), false);
        MainActivity main = launch();
        assertNull(main.batteryTipDialog);
        Intent open = tickAndGo(main, main.batterySaveDialog);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, open.getAction());
        assertEquals("package:" + main.getPackageName(), open.getDataString());
        assertNull(launch().batterySaveDialog);
    }
}
