// Plain stand-in for the Facebook SDK's CallbackManager, written for this project (not the real SDK).
// onActivityResult() answers the callback registered through LoginManager: onCancel for
// RESULT_CANCELED, onSuccess when the result Intent carries an "access_token" extra (its other
// extras, e.g. "id", "name", "email", feed GraphRequest), onError otherwise.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private FacebookCallback<LoginResult> callback;

    public void setCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * The request code is ignored; the SDK's CallbackManager handles only results for request
     * codes it has registered.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (data != null && data.getStringExtra("access_token") != null) {
            callback.onSuccess(new LoginResult(new AccessToken(data.getExtras())));
        } else {
            callback.onError(new FacebookException("Login result carries no access_token"));
        }
        return true;
    }
}
