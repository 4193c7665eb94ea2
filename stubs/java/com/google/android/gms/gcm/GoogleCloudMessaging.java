// Plain stand-in for Google Cloud Messaging, written for this project (not the real SDK):
// register() makes no network call and returns a token derived from the sender id.
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String senderId) {
        return "gcm-token-" + senderId;
    }
}
