// A stand-in of Google Sign-In (Play services auth) for local runs and tests: only the members the app calls.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Signing in needs Google Play services, which are not here. The sign-in intent is a plain action
 * that nothing on the machine answers; the result succeeds only if the intent handed back carries
 * an account (EXTRA_ID_TOKEN, optionally EXTRA_PHOTO_URL; a test puts them there), else it fails
 * with an ApiException.
 */
public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_PHOTO_URL = "photoUrl";
    public static final int SIGN_IN_FAILED = 1;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            return Task.forFailure(new ApiException(SIGN_IN_FAILED));
        }
        String photoUrl = data.getStringExtra(EXTRA_PHOTO_URL);
        return Task.forResult(new GoogleSignInAccount(idToken, photoUrl == null ? null : Uri.parse(photoUrl)));
    }
}
