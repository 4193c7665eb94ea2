/*
 * Creates one Volley RequestQueue on the first getInstance call and hands back that same holder on
 * every later call, ignoring later contexts. The queue is built from the application context, so
 * it does not keep the first caller's activity alive. getQueue and getRequestQueue return the same
 * queue.
 */
package com.quabevan.app;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue that the app's screens share.
 */
public class VolleyQueueHolder {

    private static VolleyQueueHolder instance;
    private final RequestQueue queue;

    private VolleyQueueHolder(Context context) {
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized, so two threads making the first call cannot create two queues.
     */
    public static synchronized VolleyQueueHolder getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyQueueHolder(context);
        }
        return instance;
    }

    public RequestQueue getQueue() {
        return queue;
    }

    public RequestQueue getRequestQueue() {
        return queue;
    }
}
