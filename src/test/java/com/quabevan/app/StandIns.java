package com.quabevan.app;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.BridgeStandIn;
import standin.CloudStandIn;

/**
 * Starts the stand-ins that a run needs on this machine's loopback and points the app's
 * settings at them.
 */
final class StandIns {

    private StandIns() {
    }

    /** A bridge stand-in on 127.0.0.1 (HTTP 1280, UDP 23857) serving a new, empty folder. */
    static BridgeStandIn startBridge() throws IOException {
        BridgeStandIn bridge = new BridgeStandIn(Files.createTempDirectory("bridge").toFile(), 1280, 23857);
        bridge.start();
        return bridge;
    }

    /** A cloud stand-in on 127.0.0.1:443 (HTTPS, the build's certificate) serving a new, empty folder. */
    static CloudStandIn startCloud() throws Exception {
        CloudStandIn cloud = new CloudStandIn(Files.createTempDirectory("cloud").toFile(), new File("target/cloud.jks"), 443);
        cloud.start();
        return cloud;
    }

    /** Points the app's fixed addresses at this machine. */
    static void pointAppHere(Context context) {
        context.getSharedPreferences("sharedVariables", Context.MODE_PRIVATE).edit()
                .putString("BridgeApAddress", "127.0.0.1")
                .putString("BroadcastAddress", "127.0.0.1")
                .apply();
    }
}
