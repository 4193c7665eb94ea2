package com.quabevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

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
        // The ports are fixed, so a bridge must be stopped before another starts.
        BridgeStandIn bridge = new BridgeStandIn(Files.createTempDirectory("bridge").toFile(), 1280, 23857);
        bridge.start();
        return bridge;
    }

    /** A cloud stand-in on 127.0.0.1:443 (HTTPS, the build's certificate) serving a new, empty folder. */
    static CloudStandIn startCloud() throws Exception {
        // The keystore path is relative to the working directory, so tests run from the module
        // folder.
        CloudStandIn cloud = new CloudStandIn(Files.createTempDirectory("cloud").toFile(), new File("target/cloud.jks"), 443);
        cloud.start();
        return cloud;
    }

    /** Seconds since 2017-01-01 UTC, the app's timestamps. */
    static int now() {
        // Truncates to whole seconds; two calls within one test can differ by a second.
        return (int) (System.currentTimeMillis() / 1000 - 1483228800L);
    }

    /** Makes the stand-in a bridge on the home network (StationInfo.json), if it is not one yet. */
    static void putStation(BridgeStandIn bridge) throws IOException, JSONException {
        // Only fills StationInfo.json when ModelType is absent, so repeated calls keep a station a
        // test already set.
        if (!bridge.readJson("StationInfo.json").has("ModelType")) {
            bridge.write("StationInfo.json", new JSONObject().put("CompanyID", "002").put("ModelType", 2)
                    .put("BridgeVersion", "1.0.0").put("BridgeMode", 2));
        }
    }

    /**
     * Gives the bridge a now-cooking cook: started 70 minutes ago, due in 30 minutes (the display rounds 00:30 up a second early), with one
     * reading (air, internal) taken now, in the cook's unit (0 Celsius, 1 Fahrenheit).
     */
    static void putCook(BridgeStandIn bridge, String key, String meatName, int unit, int targetAir,
                        int targetInternal, double air, double internal) throws IOException, JSONException {
        putStation(bridge);
        JSONObject all = bridge.readJson("Recipe/Recipe.json");
        // MeatProbe is the key's first 7 characters, padded with zeros: "ab" becomes "ab00000" and
        // "BR6000000000A…" becomes "BR60000".
        all.append("Recipe", new JSONObject().put("Identify", "0").put("RecipeKey", key).put("HostID", 1)
                .put("UDID", 255).put("MeatProbe", (key + "000000").substring(0, 7)).put("Sync", 0).put("EndOfCooking", 0));
        bridge.write("Recipe/Recipe.json", all);
        // The same fields as a setting that ActivityNew9 sends a bridge; set 70 minutes ago for 100.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // 4200 s is 70 minutes back. TimeToCook is 6000 s (100 minutes), so the finish time lies
        // 30 minutes ahead.
        long set = System.currentTimeMillis() - 4200 * 1000L;
        bridge.write("Recipe/" + key + "/RecipeSetting.json", new JSONObject().put("MeatName", meatName)
                .put("SeriesNumber", "5").put("CookingType", 2).put("TemperatureUnit", unit)
                .put("TargetInternalTemperature", targetInternal).put("TargetOvenTemperature", targetAir)
                .put("InitialTargetInternalTemperature", targetInternal).put("InitialTargetOvenTemperature", targetAir)
                .put("TimeToCook", 6000).put("CookingSettingTime", date.format(new Date(set)))
                .put("FinishCookingTime", date.format(new Date(set + 6000 * 1000L)))
                .put("EarlyWarning", targetInternal - 5).put("AtTarget", targetInternal)
                .put("AirTemperatureBelow", 999).put("AirTemperatureAbove", 999).put("GuardSignalPeriod", 0)
                .put("ModelType", 2).put("BatteryType", 0).put("ColorCode", 'A')
                .put("InternalLow", 0).put("ExternalLow", 0).put("InternalHigh", 0).put("ExternalHigh", 0));
        bridge.write("Recipe/" + key + "/RecipeVersion.json", new JSONObject().put("RecipeVersion", 0)
                .put("InitialTimeStamp", now() - 4200).put("TargetTimeStamp", now() + 1790).put("BatteryVoltage", "4.100")
                .put("RecipeDetailInfo", new JSONArray()));
        // The detail starts empty, and putReading below adds the first row.
        bridge.write("Recipe/" + key + "/RecipeDetail.json", new JSONObject().put("RecipeDetailInfo", new JSONArray()));
        putReading(bridge, key, air, internal);
    }

    /** The small sample a run starts with: two cooks, one in Celsius and one in Fahrenheit. */
    static void putSampleCooks(BridgeStandIn bridge) throws IOException, JSONException {
        // The key ends with the cook's start in app seconds, so cooks put in different seconds get
        // different keys.
        putCook(bridge, "BR6000000000A" + (now() - 4200), "Brisket", 0, 110, 90, 105.0, 60.5);
        putCook(bridge, "BR6000000000B" + (now() - 4200), "Chicken", 1, 250, 165, 230.0, 120.0);
    }

    /** Adds a reading taken now (a second after the last one at the earliest) to the bridge's files of the cook. */
    static void putReading(BridgeStandIn bridge, String key, double air, double internal) throws IOException, JSONException {
        JSONArray rows = bridge.readJson("Recipe/" + key + "/RecipeDetail.json").getJSONArray("RecipeDetailInfo");
        // TimeStamps stay strictly increasing: two readings in the same second land one second
        // apart, not on the same value.
        int time = rows.length() == 0 ? now() : Math.max(now(), rows.getJSONObject(rows.length() - 1).getInt("TimeStamp") + 1);
        JSONObject reading = new JSONObject().put("TimeStamp", time)
                .put("AirTemperature", String.valueOf(air)).put("InternalTemperature", String.valueOf(internal));
        // The reading is appended to both files so the version and the detail hold the same rows.
        for (String name : new String[]{"RecipeVersion", "RecipeDetail"}) {
            JSONObject file = bridge.readJson("Recipe/" + key + "/" + name + ".json");
            file.getJSONArray("RecipeDetailInfo").put(reading);
            bridge.write("Recipe/" + key + "/" + name + ".json", file);
        }
    }

    /** Runs the main looper, half a second of its clock a step, while the app's threads work, until the condition holds (up to 90 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 90 s limit is wall time, while each pass advances the looper's own clock by 500 ms.
        for (long end = System.currentTimeMillis() + 90000; !condition.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
    }

    /** The screen that the activity started last, set up. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Idles first so that a start posted to the main looper has been recorded.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Built from the Intent so its extras reach the new screen.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Writes the text (or JSON) to the file, making its folder. */
    static void write(File file, Object content) throws IOException {
        // The file needs a parent folder in its path. An existing file is replaced.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Destroys the service (if started) and waits for its poll thread to end, so that a poll of
     * this test's bridge cannot write into the next test's files.
     */
    static void stop(ServiceController<GetNowCookingService> service) throws InterruptedException {
        if (service == null) return;
        service.destroy();
        // Waits up to 30 s for each thread of that name. If one is still running after that, the
        // method returns anyway.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("GetNowCooking")) t.join(30000);
        }
    }

    /** Points the app's fixed addresses at this machine. */
    static void pointAppHere(Context context) {
        // apply() makes the values visible to the app at once; the disk write happens later.
        context.getSharedPreferences("sharedVariables", Context.MODE_PRIVATE).edit()
                .putString("BridgeApAddress", "127.0.0.1")
                .putString("BroadcastAddress", "127.0.0.1")
                .apply();
    }
}
