// Plain stand-in for the Facebook SDK's GraphRequest, written for this project (not the real SDK):
// a "me" request answers its callback, without network, with a JSONObject holding the
// "id", "name" and "email" extras of the login result Intent.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
    }

    /**
     * Answers at once, before returning; the SDK's executeAsync sends the request and answers
     * later.
     */
    public void executeAsync() {
        Map<String, Object> me = new HashMap<>();
        for (String key : new String[]{"id", "name", "email"}) {
            if (accessToken.extras.getString(key) != null) {
                me.put(key, accessToken.extras.getString(key));
            }
        }
        callback.onCompleted(new JSONObject(me), new GraphResponse());
    }
}
