/*
 * Checks SmartRouteActivity, where the user picks the apps that smart route sends through the
 * tunnel, and the allowed-app list the VPN service then applies. Fake packages are installed in
 * Robolectric's package manager, some with launcher entries. The activity has two pager tabs, the
 * most-used apps and all apps, each with its own list; a tick in one tab must show in the other.
 * The choices are stored in AppSettings, where CharonVpnService's builder reads them.
 */
package com.bramevik.supervpnfree.activity;

import static com.bramevik.supervpnfree.TestEnv.app;
import static com.bramevik.supervpnfree.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bramevik.supervpnfree.ShadowVpnBuilder;
import com.bramevik.supervpnfree.TestEnv;
import com.bramevik.supervpnfree.logic.CharonVpnService;
import com.ghpurefreepremiumvpn.ghbestfaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

import core.vpn.common.model.AppInfo;
import core.vpn.common.model.AppSettings;

/** Choosing the apps that smart route sends through the tunnel. */
@RunWith(RobolectricTestRunner.class)
public class SmartRouteTest {

    /**
     * The expected allowed list: the two chosen apps, then the system packages the service always
     * lets through, in this order, since the list is compared exactly.
     */
    private static final List<String> TUNNEL_APPS = Arrays.asList("org.example.mail", "org.example.chat", "android",
            "com.google.android.gsf.login", "com.google.android.gsf", "com.google.android.gms",
            "com.android.providers.downloads", "com.android.providers.downloads.ui");

    private static void install(String packageName) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        // The label is the last part of the package name, so "org.example.chat" is labelled
        // "chat".
        info.nonLocalizedLabel = packageName.substring(packageName.lastIndexOf('.') + 1);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = info;
        shadowOf(app().getPackageManager()).installPackage(pkg);
    }

    private static void installLaunchable(String packageName) {
        install(packageName);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Start";
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        // A launcher entry for the package makes the app appear among launchable apps.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, launcher);
    }

    private static ListView tab(SmartRouteActivity activity, int position) {
        // Reads the list from the fragment at the given pager position.
        return activity.pagerAdapter.getItem(position).getView().findViewById(R.id.list_app);
    }

    /** The checkbox of the row shown at this position. */
    private static CheckBox check(ListView list, int position) {
        // Uses the row views the list has laid out, so it works only for rows that are on screen.
        return list.getChildAt(position).findViewById(R.id.checkApp);
    }

    @Test
    public void listsShowAfterRotation() {
        installLaunchable("org.example.mail");
        ActivityController<SmartRouteActivity> controller = Robolectric.buildActivity(SmartRouteActivity.class).setup();
        // Recreating the activity, as on rotation, must still fill the first tab's list with the
        // one installed app.
        controller.recreate();
        ListView mostUsed = controller.get().findViewById(R.id.list_app);
        waitFor(() -> mostUsed.getChildCount() == 1);
    }

    @Test
    public void selectedAppsAreSavedShownAndTunnelled() {
        TestEnv.registered();
        TestEnv.bindStateService();
        installLaunchable("org.example.mail");
        installLaunchable("org.example.chat");
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // The smart-route row on the main screen starts SmartRouteActivity, which is then built
        // from that same intent.
        main.findViewById(R.id.smartRouteWrapper).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SmartRouteActivity.class.getName(), intent.getComponent().getClassName());
        mainController.pause().stop();

        // the apps may be loaded before the tabs are first laid out
        ActivityController<SmartRouteActivity> controller = Robolectric.buildActivity(SmartRouteActivity.class, intent)
                .create().start().postCreate(null).resume();
        SmartRouteActivity activity = controller.get();
        View overlay = activity.findViewById(R.id.list_overlay);
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        controller.visible();
        // After it becomes visible, the test waits until both tabs exist and each shows the two
        // installed apps.
        waitFor(() -> tab(activity, 0) != null && tab(activity, 0).getChildCount() == 2 && tab(activity, 1).getChildCount() == 2);
        ListView mostUsed = tab(activity, 0);
        ListView all = tab(activity, 1);
        assertEquals("chat", ((AppInfo) all.getItemAtPosition(0)).label);
        // Ticking the smart proxy box turns smart route on and hides the overlay.
        activity.findViewById(R.id.smart_proxy_check).performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        // In both tabs row 0 is chat and row 1 is mail; each click is checked in the other tab,
        // and the last two clicks leave both apps chosen.
        check(mostUsed, 0).performClick();
        waitFor(() -> check(all, 0).isChecked());
        check(all, 1).performClick();
        waitFor(() -> check(mostUsed, 1).isChecked());
        check(mostUsed, 0).performClick();
        waitFor(() -> !check(all, 0).isChecked());
        check(all, 0).performClick();
        controller.pause().stop().destroy();

        AppSettings settings = AppSettings.getInstance(app());
        assertTrue(settings.isSmartRouteOn());
        // The stored list is mail, then chat, the order of the last ticks.
        assertEquals(TUNNEL_APPS.subList(0, 2), settings.getAllowedApps());
        mainController.restart().resume();
        // A cancelled result from SmartRouteActivity still leaves the main screen showing smart
        // route as on.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.smart_route_on), ((TextView) main.findViewById(R.id.smartRouteStatus)).getText().toString());

        // the tunnel lets through the chosen apps, never the excluded ones, and the system's
        for (String system : TUNNEL_APPS.subList(2, TUNNEL_APPS.size())) {
            install(system);
        }
        // The app's own package is selected too, yet the expected list does not contain it.
        settings.setAppSelected(app().getPackageName(), true);
        ServiceController<CharonVpnService> service = Robolectric.buildService(CharonVpnService.class).create();
        // Establishing the tunnel through the service's builder must return a non-negative result.
        assertTrue(service.get().new BuilderAdapter("x").establish() >= 0);
        service.destroy();
        // The builder shadow records the allowed apps last applied, which must equal the expected
        // list exactly.
        assertEquals(TUNNEL_APPS, ShadowVpnBuilder.lastAllowedApplications());
    }
}
