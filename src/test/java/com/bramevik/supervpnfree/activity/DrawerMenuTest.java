/*
 * Opens MainActivity's drawer and taps each row by position, checking what each one starts. Rows 1
 * and 2 start their screens directly, share and rate go through a confirm dialog, and FAQ and
 * About are built from the intents their rows started. tap() clicks a row and returns the next
 * started activity; confirm() presses the dialog's positive button and does the same. The rate row
 * is tried twice, with and without an app that handles the market link.
 */
package com.bramevik.supervpnfree.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.bramevik.supervpnfree.TestEnv;
import com.ghpurefreepremiumvpn.ghbestfaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer's rows, the FAQ and About screens. */
@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {

    /** Taps drawer row n (0 is the header) and returns what it started. */
    private static Intent tap(MainActivity main, int n) {
        ListView list = main.findViewById(R.id.left_drawer);
        // The clicked row's view is built from the adapter at position n, and n also serves as the
        // item id.
        list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
        // getNextStartedActivity consumes the intent, so each tap returns only what that tap
        // started, or null if it started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    private static Intent confirm(MainActivity main) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the button posted before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void rowsOpenTheirScreensAndPrompts() {
        // An account and a bound VpnStateService are set up first, as TestEnv.startMain does,
        // before MainActivity is built.
        TestEnv.registered();
        TestEnv.bindStateService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.<DrawerLayout>findViewById(R.id.drawerLayout).openDrawer(main.findViewById(R.id.left_drawer), false);
        assertEquals(SmartRouteActivity.class.getName(), tap(main, 1).getComponent().getClassName());
        assertEquals(TicketActivity.class.getName(), tap(main, 2).getComponent().getClassName());

        tap(main, 3);
        Intent share = confirm(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.share_content), share.getStringExtra(Intent.EXTRA_TEXT));

        String pkg = main.getPackageName();
        tap(main, 4);
        // Robolectric does not check by default whether any activity handles an intent, so the
        // market link counts as started.
        assertEquals("market://details?id=" + pkg, confirm(main).getDataString());
        // no store app: the web page of the store is opened instead
        shadowOf(main.getApplication()).checkActivities(true);
        Uri store = Uri.parse("https://play.google.com/store/apps/details?id=" + pkg);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        // Only the store's web page resolves, to a browser entry, so the market link fails to
        // start and the app must open the web page instead.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, store), browser);
        tap(main, 4);
        assertEquals(store, confirm(main).getData());
        // Checks are switched off again so that later starts in this test need no resolving
        // activity.
        shadowOf(main.getApplication()).checkActivities(false);

        Intent faqIntent = tap(main, 5);
        // The same FAQ intent runs twice, once with the page finishing and once with an error, and
        // the loading view must hide both times.
        for (boolean fails : new boolean[] {false, true}) {
            FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, faqIntent).setup().get();
            WebView web = faq.findViewById(R.id.webFaq);
            String url = shadowOf(web).getLastLoadedUrl();
            assertEquals(TestEnv.server().getBaseUrl() + "/faq.html", url);
            assertEquals(View.VISIBLE, faq.findViewById(R.id.loading).getVisibility());
            // the system's part: the page ends, or fails
            if (fails) {
                shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", url);
            } else {
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
            }
            assertEquals(View.GONE, faq.findViewById(R.id.loading).getVisibility());
            // On success no toast may have been shown at all, so the latest toast must be null; on
            // error it must be loading_error_msg.
            assertEquals(fails ? faq.getString(R.string.loading_error_msg) : null, ShadowToast.getTextOfLatestToast());
        }

        // The About screen is built from the intent row 6 started, and must show the app name and
        // the version line.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, tap(main, 6)).setup().get();
        assertEquals(about.getString(R.string.app_name), about.<TextView>findViewById(R.id.textAppName).getText().toString());
        assertEquals("Version 1.0", about.<TextView>findViewById(R.id.textVersion).getText().toString());
    }
}
