package com.quabevan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * What GetNowCookingService's poll learns from a bridge's StationInfo.json for the firmware
 * screens: the bridge they act on (prefs FUBridgeIp, ForceFUBridgeIp; ext/LatestBridgeStationInfo.json)
 * and, when the cloud's list has a newer BridgeVersion for the bridge's ModelType and CompanyID,
 * the update on offer (FUEnable 1, FUCloudVersion, FirmwareVersion). The cloud's list is read once
 * for each service start.
 */
final class BridgeFirmwareCheck {

    private static final String FIRMWARE_LIST_URL = "https://bridge-firmware.example/Image/BridgeFirmwareInfo.json";
    /**
     * Null until the list is first read. A failed read leaves it null, so the next check tries
     * again.
     */
    private JSONArray firmwareImages;

    void check(Context context, String ip, JSONObject station) {
        SharedPreferences prefs = context.getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
        // ForceFUBridgeIp always follows the last bridge polled.
        SharedPreferences.Editor editor = prefs.edit().putString("ForceFUBridgeIp", ip);
        if (prefs.getInt("FUEnable", 0) != 1) { // an update on offer keeps the bridge it is for
            editor.putString("FUBridgeIp", ip);
        }
        try {
            // Writes a copy, so adding LastUsedTime leaves the station object that the poll still
            // uses unchanged.
            GetNowCookingService.writeFile(new File(context.getExternalFilesDir(null), "LatestBridgeStationInfo.json"),
                    new JSONObject(station.toString()).put("LastUsedTime", new Date().toString()).toString());
            if (firmwareImages == null) {
                firmwareImages = new JSONObject(GetNowCookingService.readUrl(FIRMWARE_LIST_URL)).getJSONArray("Image");
            }
            // When several images match, the last one in the list sets the offer.
            for (int i = 0; i < firmwareImages.length(); i++) {
                JSONObject image = firmwareImages.getJSONObject(i);
                if (image.getInt("ModelType") == station.getInt("ModelType")
                        && image.getString("CompanyID").equalsIgnoreCase(station.getString("CompanyID"))
                        && isNewerVersion(station.getString("BridgeVersion"), image.getString("BridgeVersion"))) {
                    editor.putInt("FUEnable", 1).putString("FUBridgeIp", ip)
                            .putString("FUCloudVersion", image.getString("BridgeVersion"))
                            .putString("FirmwareVersion", image.getString("BridgeVersion"));
                }
            }
        } catch (IOException | JSONException e) {
            Log.d("NOWCOOKING", "No firmware check for bridge " + ip + ": " + e);
        }
        // Applied even after an error, so the bridge addresses are kept.
        editor.apply();
    }

    /** True when version b ("x.y.z") is newer than version a. */
    private static boolean isNewerVersion(String a, String b) {
        // Compares the first three parts as numbers, so "1.2.10" is newer than "1.2.9". Both
        // versions need at least three numeric parts. Later parts are ignored, and equal versions
        // are not newer.
        String[] mine = a.split("\\."), cloud = b.split("\\.");
        for (int i = 0; i < 3; i++) {
            if (Integer.parseInt(cloud[i]) != Integer.parseInt(mine[i])) {
                return Integer.parseInt(cloud[i]) > Integer.parseInt(mine[i]);
            }
        }
        return false;
    }
}
