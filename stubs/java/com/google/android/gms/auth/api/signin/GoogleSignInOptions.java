// Plain stand-in for Google Sign-In's GoogleSignInOptions, written for this project (not the real SDK).
// The app uses the obfuscated names: d = DEFAULT_SIGN_IN, Builder.b() = requestEmail().
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions d = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder b() {
            return this;
        }

        /**
         * Keeps no requested email or scopes, unlike the real options.
         */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
