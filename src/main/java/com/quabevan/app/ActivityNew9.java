package com.quabevan.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Last step of the new-cook flow, started by ActivityNew7 once the probe has the cook. It
 * registers the cook the earlier screens collected: its files in getExternalFilesDir(RecipeKey)
 * (RecipeSetting.json, RecipeVersion.json, RecipeDetail.json, TempRecordSource.json) and its entry
 * in Recipe_all.json. When BridgeAvailable, it hands the cook to the bridges that
 * GetNowCookingService found (Bridge.cgi, OperationCode 1). It then asks the service to reload the
 * list (serviceOpBr 99) and returns to FirstActivity.
 */
public class ActivityNew9 extends AppCompatActivity {

    // Every timestamp in the recipe files counts seconds from 2017-01-01 UTC.
    private static final long TIMESTAMP_BASE = 1483228800;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any extra the earlier screens left out reads as 0, false or null.
        Bundle extras = getIntent().getExtras();
        SharedPreferences prefs = getSharedPreferences("sharedVariables", MODE_PRIVATE);
        // The temperatures from ActivityNew7 are in the unit the user sees, which is the recipe's unit.
        int temperatureUnit = prefs.getInt("temperatureunit", 1);
        int modelType = extras.getInt("p8ModelType");
        int hostId = extras.getInt("hostid");
        int udid = extras.getInt("udid");
        String probeMac = extras.getString("MeatProbeMac");
        long nowMillis = System.currentTimeMillis();
        // Seconds since TIMESTAMP_BASE, as an int. GetNowCookingService counts from the same base,
        // and both write into the same recipe files. A clock of 1483232400 s gives 3600.
        int now = (int) (nowMillis / 1000 - TIMESTAMP_BASE);
        // Hours and minutes to seconds: 2 h 30 min gives (2*60+30)*60 = 9000.
        int timeToCook = (extras.getInt("setcookhour") * 60 + extras.getInt("setcookminute")) * 60;

        // Models 3 and 4 report by beacon and get the local 4-character key (host id and udid in
        // hex) that FirstActivity decodes. Models 0 and 2 get a long key whose part from character
        // 13 on is the setting time, as FirstActivity and ActivityShowChart1 read it.
        boolean beaconModel = modelType != 0 && modelType != 2;
        // Host 10 with udid 255 gives "0AFF", which is four characters only while both are below
        // 256. MAC "AB12", host 5, udid 42 and now 3600 give "AB120000050423600": the MAC is
        // padded with '0' and cut to 7, then host and udid take 3 digits each. So the time starts
        // at character 13 only while both are below 1000.
        String recipeKey = beaconModel ? String.format("%02X%02X", hostId, udid)
                : (probeMac + "0000000").substring(0, 7) + String.format("%03d%03d", hostId, udid) + now;

        try {
            // These are wall-clock strings in the device's time zone, with ASCII digits, unlike
            // the TimeStamp fields. The 1000L below keeps the finish-time sum in long
            // milliseconds.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            JSONObject setting = new JSONObject()
                    .put("MeatName", extras.getString("meatname"))
                    .put("SeriesNumber", extras.getString("serialnostr"))
                    .put("CookingType", cookingType(extras.getString("cooktype")))
                    .put("TemperatureUnit", temperatureUnit)
                    .put("TargetInternalTemperature", extras.getInt("setinternaltemp"))
                    .put("TargetOvenTemperature", extras.getInt("setambienttemp"))
                    .put("InitialTargetInternalTemperature", extras.getInt("setinternaltemp"))
                    .put("InitialTargetOvenTemperature", extras.getInt("setambienttemp"))
                    .put("TimeToCook", timeToCook)
                    .put("CookingSettingTime", dateFormat.format(new Date(nowMillis)))
                    .put("FinishCookingTime", dateFormat.format(new Date(nowMillis + timeToCook * 1000L)))
                    .put("EarlyWarning", extras.getInt("earlywarning"))
                    .put("AtTarget", extras.getInt("attarget"))
                    .put("AirTemperatureBelow", extras.getInt("airtempbelow"))
                    .put("AirTemperatureAbove", extras.getInt("airtempabove"))
                    .put("GuardSignalPeriod", 0)
                    .put("ModelType", modelType)
                    .put("BatteryType", extras.getInt("p8BattType"))
                    .put("ColorCode", extras.getInt("colorCode"))
                    .put("InternalLow", calibrationValue(extras.getInt("ca1")))
                    .put("ExternalLow", calibrationValue(extras.getInt("ca2")))
                    .put("InternalHigh", calibrationValue(extras.getInt("ca3")))
                    .put("ExternalHigh", calibrationValue(extras.getInt("ca4")));

            // The probe's reading at setup (°C in its advertisement) is the first row of the cook.
            double internal = extras.getInt("initInternal");
            double ambient = extras.getInt("initAmbient");
            // Readings arrive as whole degrees Celsius, and a nonzero unit means Fahrenheit. So 20
            // becomes 68.0 and is stored as the text "68.0".
            if (temperatureUnit != 0) {
                internal = internal * 9 / 5 + 32;
                ambient = ambient * 9 / 5 + 32;
            }
            // TargetTimeStamp is the start plus the cook time. BatteryVoltage keeps three decimals
            // with a point whatever the device locale, so 3.7 gives "3.700".
            JSONObject version = new JSONObject().put("RecipeVersion", 0).put("InitialTimeStamp", now)
                    .put("TargetTimeStamp", now + timeToCook)
                    .put("BatteryVoltage", String.format(Locale.US, "%.3f", extras.getDouble("BatteryVol")));
            JSONObject detail = new JSONObject();
            // Beacon models keep internal and air rows in two lists and add BeaconTimeStamp. Other
            // models use one list whose rows carry both readings. The same lists go into
            // RecipeVersion and RecipeDetail, each written as its own text.
            if (beaconModel) {
                JSONArray internalRows = new JSONArray().put(new JSONObject().put("TimeStamp", now)
                        .put("InternalTemperature", String.valueOf(internal)));
                JSONArray externalRows = new JSONArray().put(new JSONObject().put("TimeStamp", now)
                        .put("AirTemperature", String.valueOf(ambient)));
                version.put("BeaconTimeStamp", now).put("InternalDetailInfo", internalRows).put("ExternalDetailInfo", externalRows);
                detail.put("InternalDetailInfo", internalRows).put("ExternalDetailInfo", externalRows);
            } else {
                JSONArray rows = new JSONArray().put(new JSONObject().put("TimeStamp", now)
                        .put("AirTemperature", String.valueOf(ambient)).put("InternalTemperature", String.valueOf(internal)));
                version.put("RecipeDetailInfo", rows);
                detail.put("RecipeDetailInfo", rows);
            }

            // getExternalFilesDir creates the cook's directory. The files are written before the
            // catalog entry, so once the cook is listed its files are already there.
            File recipeDir = getExternalFilesDir(recipeKey);
            GetNowCookingService.writeFile(new File(recipeDir, "RecipeSetting.json"), setting.toString());
            GetNowCookingService.writeFile(new File(recipeDir, "RecipeVersion.json"), version.toString());
            GetNowCookingService.writeFile(new File(recipeDir, "RecipeDetail.json"), detail.toString());
            // The cook was just set over Bluetooth.
            GetNowCookingService.writeFile(new File(recipeDir, "TempRecordSource.json"),
                    new JSONObject().put("bluetooth", now).put("wifi", 0).put("cloud", 0).toString());

            // Identify falls back to "0" when no user is stored. EndOfCooking 0 puts the cook
            // among those now cooking.
            JSONObject entry = new JSONObject().put("Identify", prefs.getString("userIdentify", "0"))
                    .put("RecipeKey", recipeKey).put("HostID", hostId).put("UDID", udid)
                    .put("MeatProbe", probeMac).put("Sync", 0).put("EndOfCooking", 0);
            addToCatalog(entry);

            if (extras.getBoolean("BridgeAvailable")) {
                // The bridge gets the values of RecipeSetting.json plus the operation code and the
                // catalog fields that identify the cook. The copy leaves setting itself unchanged.
                JSONObject command = new JSONObject(setting.toString()).put("OperationCode", 1);
                for (String name : new String[]{"RecipeKey", "Identify", "HostID", "UDID", "MeatProbe", "Sync"}) {
                    command.put(name, entry.get(name));
                }
                // One request goes to each bridge of the last discovery, and none if that list is
                // empty. The outcome is only logged and does not hold up the return below.
                for (BridgeInfo bridge : GetNowCookingService.getBridgeList()) {
                    postToBridge(bridge.getIp(), command);
                }
            }
        } catch (JSONException e) {
            // A JSON error skips the remaining steps, but files already written stay, and the
            // screen still reloads the list and returns.
            e.printStackTrace();
        }

        // Sent only after the files and the catalog entry exist. The poll it starts reloads
        // Recipe_all.json and rebroadcasts the list.
        sendBroadcast(new Intent("serviceOpBr").putExtra("opcode", 99));

        Intent intent = new Intent(this, FirstActivity.class);
        // If FirstActivity is already in the task, the screens above it close. finish() removes
        // this one as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /** The cook type number of the recipe files: 0 Oven (and Quick Start), 1 Grill, 2 Smoke. */
    private static int cookingType(String cookType) {
        // Any other text, null included, gives 0.
        if ("Grill".equals(cookType)) {
            return 1;
        } else if ("Smoke".equals(cookType)) {
            return 2;
        }
        return 0;
    }

    /**
     * The calibration value behind a calibration character of the advertisement: the inverse of
     * FirstActivity.encodeOffsetCode, which turns the stored value back into that character.
     */
    private static int calibrationValue(int code) {
        // 'A'..'Z' give 26..1, '1'..'4' give 27..30, '5'..'9' give 32..36, 'z'..'a' give 37..62,
        // and any other code gives 31. Together they cover 1..62 with no gaps. For example, 'C'
        // (67) gives 24 and 'b' (98) gives 61.
        if (code >= 'A' && code <= 'Z') {
            return 91 - code;
        } else if (code >= '1' && code <= '4') {
            return code - 22;
        } else if (code >= '5' && code <= '9') {
            return code - 21;
        } else if (code >= 'a' && code <= 'z') {
            return 159 - code;
        }
        return 31;
    }

    /** Appends the cook to Recipe_all.json, under the lock that the services use for that file. */
    private void addToCatalog(JSONObject entry) throws JSONException {
        GetNowCookingService.lockCatalog();
        try {
            File file = new File(getExternalFilesDir(null), "Recipe_all.json");
            // A missing or empty file starts a catalog with an empty "Recipe" array.
            JSONObject catalog = file.length() > 0 ? new JSONObject(GetNowCookingService.readFile(file)) : new JSONObject().put("Recipe", new JSONArray());
            catalog.getJSONArray("Recipe").put(entry);
            GetNowCookingService.writeFile(file, catalog.toString());
        } finally {
            // Releases the lock that lockCatalog took, even when parsing fails; otherwise every
            // later lockCatalog would wait forever.
            ExtenderService.setRunning(false);
        }
    }

    /** Sends the new cook to a bridge, the way ActivityNewMs sends a changed one. */
    private void postToBridge(final String ip, final JSONObject command) {
        // A new queue is made on each call, on the application context, because this activity
        // finishes right after queuing.
        com.android.volley.RequestQueue requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getApplicationContext());
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(
                "http://" + ip + ":1280/Bridge.cgi", command, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("NEWCOOK", "Bridge " + ip + " --> " + response);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("NEWCOOK", "Bridge " + ip + " did not take the cook: " + error);
            }
        });
        request.setShouldCache(false);
        // 20 s timeout, no retry.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(20000, 0, 1.0f));
        requestQueue.add(request);
    }
}
