package com.quabevan.app;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

    /** Seconds since 2017-01-01 UTC, the app's timestamps. */
    static int now() {
        return (int) (System.currentTimeMillis() / 1000 - 1483228800L);
    }

    /** Makes the stand-in a bridge on the home network (StationInfo.json), if it is not one yet. */
    static void putStation(BridgeStandIn bridge) throws IOException, JSONException {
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
        all.append("Recipe", new JSONObject().put("Identify", "0").put("RecipeKey", key).put("HostID", 1)
                .put("UDID", 255).put("MeatProbe", (key + "000000").substring(0, 7)).put("Sync", 0).put("EndOfCooking", 0));
        bridge.write("Recipe/Recipe.json", all);
        // The same fields as a setting that ActivityNew9 sends a bridge; set 70 minutes ago for 100.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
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
        bridge.write("Recipe/" + key + "/RecipeDetail.json", new JSONObject().put("RecipeDetailInfo", new JSONArray()));
        putReading(bridge, key, air, internal);
    }

    /** The small sample a run starts with: two cooks, one in Celsius and one in Fahrenheit. */
    static void putSampleCooks(BridgeStandIn bridge) throws IOException, JSONException {
        putCook(bridge, "BR6000000000A" + (now() - 4200), "Brisket", 0, 110, 90, 105.0, 60.5);
        putCook(bridge, "BR6000000000B" + (now() - 4200), "Chicken", 1, 250, 165, 230.0, 120.0);
    }

    /** Adds a reading taken now to the bridge's files of the cook. */
    static void putReading(BridgeStandIn bridge, String key, double air, double internal) throws IOException, JSONException {
        JSONObject reading = new JSONObject().put("TimeStamp", now())
                .put("AirTemperature", String.valueOf(air)).put("InternalTemperature", String.valueOf(internal));
        for (String name : new String[]{"RecipeVersion", "RecipeDetail"}) {
            JSONObject file = bridge.readJson("Recipe/" + key + "/" + name + ".json");
            file.getJSONArray("RecipeDetailInfo").put(reading);
            bridge.write("Recipe/" + key + "/" + name + ".json", file);
        }
    }

    /** Points the app's fixed addresses at this machine. */
    static void pointAppHere(Context context) {
        context.getSharedPreferences("sharedVariables", Context.MODE_PRIVATE).edit()
                .putString("BridgeApAddress", "127.0.0.1")
                .putString("BroadcastAddress", "127.0.0.1")
                .apply();
    }
}
