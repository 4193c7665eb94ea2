// Plain stand-in for the Facebook SDK's FacebookSdk, written for this project (not the real SDK).
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void setApplicationId(String applicationId) {
    }

    /**
     * Does nothing here; the SDK's sdkInitialize sets up its state from the context.
     */
    public static void sdkInitialize(Context context) {
    }
}
