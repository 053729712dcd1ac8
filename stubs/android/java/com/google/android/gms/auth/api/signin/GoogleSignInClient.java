// A stand-in of Google Sign-In's client (Play services auth) for local runs and tests: only the members the app calls.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    /** Signing out of the stand-in always succeeds at once. */
    public Task<Void> signOut() {
        return Task.forResult(null);
    }
}
