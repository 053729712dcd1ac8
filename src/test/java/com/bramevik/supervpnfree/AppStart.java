/*
 * Drives the app as a user would, from the launcher intent through each screen it opens to a
 * connected VPN, and prints the visible non-empty text of every screen on the way. launch builds
 * each activity from its intent. The loop follows started-activity intents for at most four
 * screens. TestEnv points the settings at the API server, binds VpnStateService, steps the main
 * looper and hands started service intents to their services. The settings call comes first so the
 * app reads the server's base URL before any screen starts.
 */
package com.bramevik.supervpnfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramevik.supervpnfree.logic.CharonVpnService;
import com.bramevik.supervpnfree.logic.VpnStateService;
import com.ghpurefreepremiumvpn.ghbestfaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Starts the app from its launcher intent against the API stand-in and prints what each screen
 * shows. Not part of the test run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestEnv.settings();
        Intent intent = TestEnv.app().getPackageManager().getLaunchIntentForPackage(TestEnv.app().getPackageName());
        Activity activity = launch(intent);
        VpnStateService state = TestEnv.bindStateService();
        // Each pass handles the current screen and then moves to the activity it started; the loop
        // ends when a screen starts nothing or after four screens.
        for (int screen = 0; screen < 4 && intent != null; screen++) {
            Activity current = activity;
            View next = current.findViewById(R.id.btnCheckingContinue);
            if (next != null) {
                // MainActivity: the splash, then the checking screen that the user continues
                TestEnv.waitFor(() -> next.isShown());
                print(current);
                next.performClick();
                // After the continue tap the checking screen gives way to the connect controls, so
                // printing waits until they are shown.
                TestEnv.waitFor(() -> current.findViewById(R.id.connectWrapper).isShown());
            }
            // With next non-null the condition holds at once, so MainActivity stays up; any other
            // screen is waited on until it finishes or starts another activity.
            TestEnv.waitFor(() -> current.isFinishing() || shadowOf(current).peekNextStartedActivity() != null
                    || next != null);
            print(current);
            // getNextStartedActivity consumes the intent, so the next pass sees only newer starts;
            // null ends the loop and leaves activity on the last screen.
            intent = shadowOf(current).getNextStartedActivity();
            if (intent != null) {
                activity = launch(intent);
            }
        }

        // the user grants the VPN permission and taps connect; the system runs the services
        System.out.println("== MainActivity, connect tapped");
        // A null prepare result means the VPN permission is already granted, so the connect tap
        // needs no consent screen.
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.btnConnectCommon).performClick();
        ServiceController<CharonVpnService> charon = null;
        // Alternates looper steps with dispatching started service intents until the state service
        // reports CONNECTED or any error; charon keeps the CharonVpnService controller between
        // rounds.
        while (state.getState() != VpnStateService.State.CONNECTED && state.getErrorState() == VpnStateService.ErrorState.NO_ERROR) {
            TestEnv.waitFor(() -> true);
            charon = TestEnv.dispatchServices(state, charon);
        }
        TestEnv.waitFor(() -> true);
        print(activity);
        charon.destroy();
    }

    private static Activity launch(Intent intent) throws Exception {
        // The class is loaded from the intent's component so that any activity in the chain can be
        // built; asSubclass throws if it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("== " + type.getSimpleName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // as the system does, an activity that finishes in onCreate goes no further
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    private static void print(Activity activity) {
        // A screen whose decor view is not shown prints nothing, for example an activity that
        // finished in onCreate.
        if (activity.getWindow().getDecorView().isShown()) {
            print(activity.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // An invisible view is skipped together with all its children, so hidden screens and
        // panels add no lines.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are printed as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
