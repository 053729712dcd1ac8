/*
 * Checks the update flow and ad-link downloads in MainActivity against the shared stub API server.
 * Each test sets fields on the server before launch, and restoreConfig resets them afterwards. The
 * update test expects a non-cancelable dialog, a dot on the About drawer row, and a view intent
 * for the update .apk. The ad tests tap an ad link under a progress dialog and expect either an
 * install intent with the saved file, or an error toast and no started activity.
 */
package com.bramevik.supervpnfree.activity;

import static com.bramevik.supervpnfree.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bramevik.supervpnfree.TestEnv;
import com.ghpurefreepremiumvpn.ghbestfaster.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import apistub.ApiServer;

/** The update dialog, and an ad-text link to an .apk: downloaded, then handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadTest {
    private final ApiServer server = TestEnv.server();

    /**
     * The server comes from TestEnv and outlives one test, so the update and ad fields are reset
     * so that a later test sees no forced update or ad.
     */
    @After
    public void restoreConfig() {
        server.updateVersionCode = 1;
        server.forceUpdate = false;
        server.adText = "";
        server.adUrl = "";
    }

    /**
     * An account and a bound state service are set up before the activity is built.
     */
    private static MainActivity launch() {
        TestEnv.registered();
        TestEnv.bindStateService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void newerVersionShowsDialogAndBadgeAndUpgradeOpensDownload() {
        server.updateVersionCode = 2;
        server.forceUpdate = true;
        MainActivity main = launch();
        // The dialog may come from an earlier step, so this waits until its positive button reads
        // "upgrade".
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText()
                .equals(main.getString(R.string.upgrade)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A forced update must not be dismissable.
        assertFalse(shadowOf(dialog).isCancelable());
        // the About row of the drawer shows the new-version dot
        assertEquals(View.VISIBLE, main.drawerAdapter.getView(5, null, null).findViewById(R.id.imgDot).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main thread, so the started activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(server.getBaseUrl() + "/download/update.apk", open.getDataString());
    }

    /**
     * Shows the ad line with the given link, waits for it to appear and taps it; the tap must open
     * a progress dialog for the download.
     */
    private MainActivity tapAdLink(String url) {
        server.adText = "Get the tool";
        server.adUrl = url;
        MainActivity main = launch();
        View link = main.findViewById(R.id.txtAd);
        waitFor(() -> link.getVisibility() == View.VISIBLE);
        link.performClick();
        assertTrue(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        return main;
    }

    @Test
    public void apkLinkIsSavedAndHandedToInstaller() throws Exception {
        MainActivity main = tapAdLink(server.getBaseUrl() + "/download/tool.apk");
        // The progress dialog closes when the download ends.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().endsWith("/tool.apk"));
        File saved = new File(main.getExternalFilesDir(null), "tool.apk");
        // The stub serves 64 KiB (65536 bytes); the file in the external files directory and the
        // final progress both hold that byte count.
        assertEquals(64 * 1024, Files.size(saved.toPath()));
        assertEquals(64 * 1024, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
    }

    @Test
    public void missingApkToastsError() {
        // No file exists at this path, so the download fails.
        MainActivity main = tapAdLink(server.getBaseUrl() + "/files/gone.apk");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
