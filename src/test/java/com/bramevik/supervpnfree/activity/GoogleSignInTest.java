/*
 * Drives Google sign-in from the main activity's drawer header and checks what the header and the
 * stored account show at each step. One test runs the whole path on one MainActivity: a cancelled
 * sign-in, then a successful one, then sign-out. Each sign-in attempt is a click that starts the
 * sign-in intent for a result, which the test answers through the Robolectric shadow.
 */
package com.bramevik.supervpnfree.activity;

import static com.bramevik.supervpnfree.TestEnv.settings;
import static com.bramevik.supervpnfree.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bramevik.supervpnfree.TestEnv;
import com.ghpurefreepremiumvpn.ghbestfaster.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Google sign-in and sign-out from the drawer header. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    /**
     * Reads a TextView's text as a String so the header labels can be compared with plain strings.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void signInShowsAccountInHeaderAndSignOutReturnsButton() {
        // A registered account and a bound state service are set up before the activity is built,
        // so MainActivity starts on its normal screen.
        TestEnv.registered();
        TestEnv.bindStateService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View login = main.findViewById(R.id.header_login_wrapper);
        View logout = main.findViewById(R.id.header_logout_wrapper);

        main.findViewById(R.id.signInBtn).performClick();
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.getAction());
        // A cancelled result must produce the failure toast and leave the login part of the header
        // visible.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.google_sign_in_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.getVisibility());

        main.findViewById(R.id.signInBtn).performClick();
        signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        // The successful result carries an ID token and a photo URL on the test server, so the
        // header can load the picture over HTTP; the test expects the header name "Alice" from
        // this token.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "Alice|token")
                .putExtra(GoogleSignIn.EXTRA_PHOTO_URL, TestEnv.server().getBaseUrl() + "/photo.png"));
        // The header switches asynchronously, so the test waits for the logout part to appear
        // before checking the rest.
        waitFor(() -> logout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.getVisibility());
        assertEquals("Alice", text(main, R.id.headerUsernameTxt));
        assertEquals(main.getString(R.string.vip_status_free), text(main, R.id.headerVipStatusTxt));
        // Glide was handed the photo for the header icon
        assertNotNull(main.findViewById(R.id.header_icon2).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));

        // Sign-out takes effect at once: the header flips back and the stored account is signed
        // out with an empty username, with no waiting needed.
        main.findViewById(R.id.signOutTxt).performClick();
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, logout.getVisibility());
        assertFalse(settings().getUserAccount().isSignedIn());
        assertEquals("", settings().getUserAccount().getSignInUsername());
    }
}
