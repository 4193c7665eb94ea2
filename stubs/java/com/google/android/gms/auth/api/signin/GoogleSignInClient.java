// Plain stand-in for Google Sign-In's GoogleSignInClient, written for this project (not the real SDK).
// getSignInIntent() returns an Intent with action SIGN_IN_ACTION for a test to answer (see GoogleSignIn);
// the app uses the obfuscated name b() = signOut(), which returns a completed Task.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(SIGN_IN_ACTION);
    }

    /**
     * Clears nothing here, unlike the real signOut.
     */
    public Task<Void> b() {
        return new Task<>(null, null);
    }
}
