// Plain stand-in for Google Sign-In's GoogleSignInAccount, written for this project (not the real SDK).
// The app uses the obfuscated names: a() = id, c() = email, e() = display name.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String id, String email, String displayName) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
    }

    public String a() {
        return id;
    }

    public String c() {
        return email;
    }

    public String e() {
        return displayName;
    }
}
