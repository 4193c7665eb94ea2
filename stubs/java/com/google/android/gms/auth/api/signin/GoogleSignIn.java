// Plain stand-in for Google Sign-In's GoogleSignIn, written for this project (not the real SDK).
// getSignedInAccountFromIntent() builds the account from the result Intent's extras
// "id", "email" and "displayName"; without an "email" extra (or without an Intent) the Task
// fails with ApiException 12501 (SIGN_IN_CANCELLED).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    /**
     * The options are ignored, so every client behaves the same.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("email") == null) {
            return new Task<>(null, new ApiException(12501));
        }
        return new Task<>(new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("email"),
                data.getStringExtra("displayName")), null);
    }
}
