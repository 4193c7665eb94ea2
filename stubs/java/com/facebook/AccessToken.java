// Plain stand-in for the Facebook SDK's AccessToken, written for this project (not the real SDK):
// it keeps the extras of the login result Intent (see CallbackManager) for GraphRequest.
package com.facebook;

import android.os.Bundle;

public class AccessToken {
    final Bundle extras;

    AccessToken(Bundle extras) {
        this.extras = extras;
    }
}
