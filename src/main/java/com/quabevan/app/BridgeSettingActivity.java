/*
 * An activity that moves the phone onto a bridge device's open Wi-Fi network, shows the access
 * points the bridge reports, and sends the one the user picks back to the bridge. onCreate
 * registers a receiver, starts a scan and wires the list and refresh button. Scan results either
 * trigger joining the bridge network or, if no bridge is seen, a firmware check of known bridges
 * on a worker thread. After a completed connection to the bridge SSID, the access point list is
 * fetched and stored in apInfo. The item-click handler then reads apInfo by list position, so the
 * list must be loaded before any click can act.
 */
package com.quabevan.app;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Scans for the MeatStick Bridge network, joins it and loads the list of access points
from the Bridge, so the user can pick the network the Bridge should join.
The AP list is loaded
1. When the system has connected to the Bridge network.
2. When the user clicks on the refresh button.
 */

public class BridgeSettingActivity extends AppCompatActivity {

    /**
     * Used by onCreate to start the first scan and by the receiver to read results, list saved
     * configurations and switch networks.
     */
    WifiManager wifiManager;
    WifiStateReceiver wifiReceiver;
    ListView apListView;
    Button refreshButton;
    /**
     * Set to false in onCreate and not read anywhere in this class.
     */
    boolean pending;
    /**
     * Set to true once a join to the bridge network has been started, so later scan broadcasts do
     * not disconnect and rejoin again.
     */
    boolean bridgeNetworkJoined;
    /**
     * Created on the main thread, so the delayed network-enable and list-load runnables posted to
     * it run on the main thread.
     */
    Handler handler = new Handler();
    /**
     * Replaced on every scan-results broadcast; only read inside that same broadcast.
     */
    List<ScanResult> scanResults;
    /**
     * Stays null when Wi-Fi was off at startup, which is why the receiver null-checks it before
     * dismissing.
     */
    ProgressDialog scanDialog;
    /**
     * Written by loadApList on a worker thread and read by the item-click listener; its "AP" array
     * order matches the list rows, so a row position indexes the same access point.
     */
    JSONObject apInfo;
    /**
     * The pick's SSID, channel, authentication, encryption and password live in fields because the
     * password dialog's OK handler runs later and reads them there.
     */
    int channel;
    String selectedSsid, password, authentication, encryption;
    RequestQueue requestQueue;

    // shared preference instance for reading the cooking status
    private SharedPreferences prefs;

    // shared preference variables
    private boolean screenOnDuringCook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bridge_setting);

        // All requests in this activity go through this queue, including those queued just before
        // finish().
        requestQueue = VolleyQueueHolder.getInstance(getApplicationContext()).getRequestQueue();

        bridgeNetworkJoined = false;
        pending = false;
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        apListView = (ListView) findViewById(R.id.listView_abs_1);
        refreshButton = (Button) findViewById(R.id.button_abs_refresh);

        wifiReceiver = new WifiStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered here and unregistered in onDestroy, so the receiver is active for the
        // activity's whole life, not just while it is visible.
        registerReceiver(wifiReceiver, filter);

        prefs = getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
        // Defaults to true, so the screen is kept on unless the preference has been saved as
        // false.
        screenOnDuringCook = prefs.getBoolean("screenOnDuringCook", true);
        if(screenOnDuringCook)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        apListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Any missing key in the chosen AP entry, or a body that fails to parse, throws
                // JSONException and lands in the catch below, so the click then does nothing
                // beyond printing the stack trace.
                try {
                    // Connect to OPEN, no password networks.
                    if (apInfo.getJSONArray("AP").getJSONObject(position).getString("Authentication").contains("OPEN")) {
                        selectedSsid = apInfo.getJSONArray("AP").getJSONObject(position).getString("SSID");
                        // Just save selected ssid, channel, encryption in member variable.
                        password = "a12345678"; // random one. Won't be used.
                        authentication = "OPEN";
                        // Authentication is forced to "OPEN" here rather than passed through
                        // parseAuthentication, whose fallback would also give "OPEN".
                        encryption = parseEncryption(apInfo.getJSONArray("AP").getJSONObject(position).getString("Encryption"));
                        // The bridge sends the channel as a string; a non-numeric value throws
                        // NumberFormatException, which the JSONException catch does not handle.
                        channel = Integer.parseInt(apInfo.getJSONArray("AP").getJSONObject(position).getString("Channel"));

                        // JSONObject.quote escapes the SSID so quotes or backslashes in a network
                        // name keep the body valid JSON; the other values are fixed or come from
                        // the parse helpers and are inserted as they are.
                        final String postString = "{\"OperationCode\":3, \"Index\":1, \"SSID\":" + JSONObject.quote(selectedSsid) + ", " +
                                "\"Password\":\"" + password + "\", \"Channel\":" + channel + ", \"Authentication\":\"" +
                                authentication + "\", \"Encryption\":\"" + encryption + "\"}";
                        // The string is parsed back into a JSONObject because JsonObjectRequest
                        // takes the body as a JSONObject.
                        final JSONObject jsonObject = new JSONObject(postString);

                        String urlString = "http://10.10.10.254:1280/Bridge.cgi";
                        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(urlString,
                                jsonObject, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("DEV-MSB", "Volley Response from Bridge:\n" + response.toString());
                                try {
                                    // The Result value is read but not acted on; only a missing or
                                    // non-integer Result has an effect, and that is just a printed
                                    // stack trace.
                                    response.getInt("Result");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.d("DEV-MSB", "Volley Error!");
                                    }
                                });
                        jsonObjectRequest.setShouldCache(false);
                        // A 20000 ms timeout with zero retries and multiplier 1.0, so a bridge
                        // that never answers costs one 20 second attempt and then only the error
                        // log.
                        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0F));
                        requestQueue.add(jsonObjectRequest);

                        Log.d("DEV-MSB", "Volley post --> " + postString);

                        // finish() is called right after queueing, without waiting for the reply,
                        // so the user sees no success or failure from the bridge.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });

                    } else {
                        // Unlike the open branch, authentication goes through parseAuthentication,
                        // so values such as WPA2PSK reach the bridge in its fixed set of names.
                        selectedSsid = apInfo.getJSONArray("AP").getJSONObject(position).getString("SSID");
                        authentication = parseAuthentication(apInfo.getJSONArray("AP").getJSONObject(position).getString("Authentication"));
                        encryption = parseEncryption(apInfo.getJSONArray("AP").getJSONObject(position).getString("Encryption"));
                        channel = Integer.parseInt(apInfo.getJSONArray("AP").getJSONObject(position).getString("Channel"));
                        // Show a dialog for user to input password.
                        AlertDialog.Builder builder = new AlertDialog.Builder(BridgeSettingActivity.this);
                        builder.setTitle("Connect To " + selectedSsid);
                        builder.setMessage("Enter Password.");
                        final EditText editText = new EditText(BridgeSettingActivity.this);
                        editText.setInputType(129); // Show text with password style. inputType="textPassword".
                        // The field is new and empty, so this places the cursor at position 0.
                        editText.setSelection(editText.getText().length());
                        builder.setView(editText);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Read only when OK is pressed; an empty field is still sent, as
                                // an empty quoted password.
                                password = editText.getText().toString();
                                try {
                                    // Here the password is escaped with JSONObject.quote as well,
                                    // since it is free text typed by the user.
                                    final String postString = "{\"OperationCode\":3, \"Index\":1, \"SSID\":" + JSONObject.quote(selectedSsid) + ", " +
                                            "\"Password\":" + JSONObject.quote(password) + ", \"Channel\":" + channel + ", \"Authentication\":\"" +
                                            authentication + "\", \"Encryption\":\"" + encryption + "\"}";
                                    final JSONObject jsonObject = new JSONObject(postString);

                                    String urlString = "http://10.10.10.254:1280/Bridge.cgi";
                                    final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(urlString,
                                            jsonObject, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            Log.d("DEV-MSB", "Volley Response from Bridge:\n" + response.toString());
                                            try {
                                                response.getInt("Result");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    },
                                            new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    Log.d("DEV-MSB", "Volley Error!");
                                                }
                                            });
                                    jsonObjectRequest.setShouldCache(false);
                                    jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0F));
                                    requestQueue.add(jsonObjectRequest);

                                    // The password is left out of the log.
                                    Log.d("DEV-MSB", "Volley post --> SetAP, SSID: " + selectedSsid);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    });

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing.
                            }
                        });
                        // The dialog is non-blocking; nothing is sent until OK is pressed, and
                        // Cancel leaves the activity open on the list.
                        builder.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // With Wi-Fi off no scan is started here and no progress dialog is shown, so the receiver
        // reacts only to scans requested elsewhere.
        if (wifiManager.isWifiEnabled()) {
            wifiManager.startScan();
            scanDialog = ProgressDialog.show(BridgeSettingActivity.this, "Please Wait...", "Scanning for Bridge.", true);
        }

        // The refresh button asks the bridge to rescan and reloads the list only if the bridge
        // reports success.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A body with just an operation code; it is sent to the same bridge endpoint
                    // as the selection request.
                    final String postString = "{\"OperationCode\":5}";
                    final JSONObject jsonObject = new JSONObject(postString);
                    String urlString = "http://10.10.10.254:1280/Bridge.cgi";
                    final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(urlString,
                            jsonObject, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("DEV-MSB", "Volley Response from Bridge:\n" + response.toString());
                            try {
                                // Only a Result of exactly 1 triggers a reload; any other value is
                                // ignored, and a missing key prints a stack trace.
                                if(response.getInt("Result") == 1){
                                    // loadApList does blocking HTTP, and Volley delivers responses
                                    // on the main thread, so the load is moved to a new thread
                                    // here.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadApList();
                                        }
                                    }).start();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.d("DEV-MSB", "Volley Error!");
                                }
                            });
                    jsonObjectRequest.setShouldCache(false);
                    jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0F));
                    requestQueue.add(jsonObjectRequest);

                    Log.d("DEV-MSB", "Volley post --> " + postString);

                    // onClick already runs on the main thread, so this runnable executes at once;
                    // the toast appears as soon as the request is queued, before any reply.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BridgeSettingActivity.this, "Re-scanning, please wait.", Toast.LENGTH_SHORT).show();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate; without it the activity would leak the
        // receiver.
        unregisterReceiver(wifiReceiver);
    }

    /**
     * Maps the bridge's authentication string to one fixed name by substring tests in a set order.
     * WPA2PSK is tested before WPAPSK and WPA, so "WPA1PSKWPA2PSK" yields "WPA2PSK" and "WPA2"
     * alone yields "WPA2". A string with none of the patterns, including an empty one, gives
     * "OPEN".
     */
    private String parseAuthentication(String auth) {
        String result;
        if (auth.contains("WPA2PSK")) result = "WPA2PSK";
        else if (auth.contains("WPA1PSK")) result = "WPA1PSK";
        else if (auth.contains("WPAPSK")) result = "WPAPSK";
        else if (auth.contains("WPA2")) result = "WPA2";
        else if (auth.contains("WPA")) result = "WPA";
        else result = "OPEN";
        return result;
    }

    /**
     * Picks the first match in the order TKIP, AES, WEP. So "TKIPAES" gives "TKIP", "AES" gives
     * "AES", and anything else, including an empty string, gives "NONE".
     */
    private String parseEncryption(String encrypt) {
        String result;
        if (encrypt.contains("TKIP")) result = "TKIP";
        else if (encrypt.contains("AES")) result = "AES";
        else if (encrypt.contains("WEP")) result = "WEP";
        else result = "NONE";
        return result;
    }

    /*
    Checks the firmware of every bridge in mode 2.
    For each of them checkFirmware
    1. Gets the station info from the bridge.
    2. Gets the firmware info from the cloud.
    3. Compares the bridge's firmware version with the cloud's.
    4. Offers the upgrade if a newer version is available.
     */
    private void checkAllBridges(){

        // Runs on the worker thread started by the receiver; each entry's mode is tested, and only
        // entries with mode 2 are checked.
        ArrayList<BridgeInfo> remoteBridgeList = GetNowCookingService.getBridgeList();

        for(int i = 0; i < remoteBridgeList.size(); i++) {
            if (remoteBridgeList.get(i).getMode() == 2) {

                // Each check does two blocking HTTP reads, so bridges are handled one after
                // another; a failure in one is caught inside checkFirmware and the loop continues.
                checkFirmware(remoteBridgeList.get(i).getIp());

            }
        }
    }

    /**
     * Blocking network I/O, so it must run off the main thread, as checkAllBridges does. It reads
     * the bridge's station JSON and the cloud firmware JSON, then compares versions with
     * isNewerVersion. UI work is posted with runOnUiThread.
     */
    private void checkFirmware(String ip){

        try {
            // Get station info from the bridge. Then check it with the firmware info from cloud.
            String urlString = "http://" + ip + ":1280/StationInfo.json";
            HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod("GET");
            InputStream inputStream = connection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = "";
            String stationInfo = "";
            // readLine drops line endings, so each line gets "\n" appended; JSON parsing ignores
            // that whitespace.
            while ((line = bufferedReader.readLine()) != null) {
                stationInfo = stationInfo + line;
                stationInfo = stationInfo + "\n";
            }
            inputStream.close();

            Log.d("DEV-MSB", "StationInfo from bridge: " + stationInfo);

            // Firmware info json file in the cloud.
            urlString = "https://bridge-firmware.example/Image/BridgeFirmwareInfo.json";
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod("GET");
            line = "";
            String firmwareInfo = "";
            inputStream = connection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            while ((line = bufferedReader.readLine()) != null) {
                firmwareInfo = firmwareInfo + line;
                firmwareInfo = firmwareInfo + "\n";
            }
            inputStream.close();

            Log.d("DEV-MSB", "FirmwareInfo from cloud: " + firmwareInfo);

            String newFirmwareVersion = "";
            JSONObject stationJsonObject = new JSONObject(stationInfo);
            JSONObject firmwareJsonObject = new JSONObject(firmwareInfo);
            // A station document missing ModelType, CompanyID or BridgeVersion throws
            // JSONException, which ends this check with only a stack trace.
            int myModelType = stationJsonObject.getInt("ModelType");
            String myCompanyId = stationJsonObject.getString("CompanyID");
            String myFirmwareVersion = stationJsonObject.getString("BridgeVersion");

            JSONArray jsonArray = firmwareJsonObject.getJSONArray("Image");
            // Takes the first Image entry whose ModelType equals the station's and whose CompanyID
            // matches ignoring case; later matches are not examined because of the break.
            for (int j = 0; j < jsonArray.length(); j++) {
                if (jsonArray.getJSONObject(j).getInt("ModelType") == myModelType) {
                    if (jsonArray.getJSONObject(j).getString("CompanyID").equalsIgnoreCase(myCompanyId)) {
                        int modelType = jsonArray.getJSONObject(j).getInt("ModelType");
                        String companyId = jsonArray.getJSONObject(j).getString("CompanyID");
                        newFirmwareVersion = jsonArray.getJSONObject(j).getString("BridgeVersion");
                        break;
                    }
                }
            }

            // If no Image entry matched, newFirmwareVersion is still "" and nothing is shown for
            // this bridge; an empty station version is skipped the same way.
            if(!myFirmwareVersion.equals("") && !newFirmwareVersion.equals("")) {

                if (isNewerVersion(myFirmwareVersion, newFirmwareVersion)) {

                    // Copies into final locals so the anonymous Runnable and the dialog listeners
                    // can capture them.
                    final String finalNewFirmwareVersion = newFirmwareVersion;
                    final String finalIp = ip;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(BridgeSettingActivity.this, "Bridge: " + finalIp + " firmware is out of date. Need to upgrade.", Toast.LENGTH_SHORT).show();

                            // Not cancelable, so the user must choose: Yes starts the upgrade and
                            // No closes the activity.
                            new AlertDialog.Builder(BridgeSettingActivity.this)
                                    .setTitle("Upgrade Bridge Firmware")
                                    .setMessage("New firmware version is available, do you want to upgrade?")
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Upgrade the image.
                                            upgradeFirmware(finalIp, finalNewFirmwareVersion);
                                        }

                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            //  Action for 'NO' Button
                                            finish();
                                        }

                                    })
                                    .show();
                        }
                    });

                } else {

                    // Reached when the versions are equal or the bridge's is higher, since
                    // isNewerVersion returns false in both cases.
                    final String finalIp = ip;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BridgeSettingActivity.this, "Bridge: " + finalIp + " is using the latest firmware.", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the dialog's Yes handler on the main thread, which is why the Toast can be shown
     * directly. It sends the chosen version to the bridge at its own address, not the fixed one
     * used for setup, and then finishes at once. The response listener is empty, so a success
     * reply has no visible effect.
     */
    private void upgradeFirmware(String bridgeIp, String version) {
        try {
            String stringUrl = "http://" + bridgeIp + ":1280/Bridge.cgi";
            // The version string is inserted without escaping; it comes from the firmware
            // document's BridgeVersion field.
            String postString = "{\"OperationCode\":7,\"BridgeVersion\":\"" + version + "\"}";
            Log.d("DEV-UPLOAD", "In firmware upgrade post.");
            Toast.makeText(BridgeSettingActivity.this, "Bridge: " + bridgeIp + " firmware upgrading...", Toast.LENGTH_SHORT).show();
            JSONObject jsonObject = new JSONObject(postString);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(stringUrl,
                    jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Log.d("Dev", "There is a volley error when firmware upgrade --> " + volleyError.toString());
                        }
                    }) {
            };
            jsonObjectRequest.setShouldCache(false);
            // Same single 20 second attempt with no retries as the setup requests.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0F));
            requestQueue.add(jsonObjectRequest);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by the delayed runnable in the receiver, which runs on the main thread; the new thread
     * keeps loadApList's blocking HTTP off it.
     */
    private void loadApListInBackground() {
        new Thread() {
            @Override
            public void run() {
                loadApList();
            }
        }.start();
    }

    /**
     * Compares dotted versions part by part, using the first three parts in order, and returns
     * true only when the second argument is strictly greater. For example, "1.2.3" against "1.3.0"
     * is decided at the second part, 3 > 2, so true. "1.2.3" against "1.2.3" reaches the last part
     * with equal values and returns false. Each string needs at least three dot-separated
     * integers, or indexing or parseInt throws.
     */
    private boolean isNewerVersion(String myFirmwareVersion, String newFirmwareVersion){
        boolean isNewer = true;

        // split takes a regex, so the dot is escaped to split on literal periods; any fourth or
        // later part is ignored.
        String[] myfirmwareVerionComponents = myFirmwareVersion.split("\\.");
        int myModelTypeComponent = Integer.parseInt(myfirmwareVerionComponents[0]);
        int myCompanyIDComponent = Integer.parseInt(myfirmwareVerionComponents[1]);
        int myBridgeVersionComponent = Integer.parseInt(myfirmwareVerionComponents[2]);

        String[] newFirmwareVersionComponents = newFirmwareVersion.split("\\.");
        int newModelTypeComponent = Integer.parseInt(newFirmwareVersionComponents[0]);
        int newCompanyIDComponent = Integer.parseInt(newFirmwareVersionComponents[1]);
        int newBridgeVersionComponent = Integer.parseInt(newFirmwareVersionComponents[2]);

        if(newModelTypeComponent > myModelTypeComponent) return true;
        else if(newModelTypeComponent < myModelTypeComponent) return false;
        else{
            if(newCompanyIDComponent > myCompanyIDComponent) return true;
            else if(newCompanyIDComponent < myCompanyIDComponent) return false;
            else{
                if(newBridgeVersionComponent > myBridgeVersionComponent) return true;
                else return false;
            }
        }
    }

    /**
     * Blocking; always called on a worker thread. It fetches the bridge's AP JSON, stores it in
     * apInfo for the click handler, builds one two-line row per entry in array order, and posts
     * the adapter to the list on the main thread.
     */
    private void loadApList() {
        try {
            // Load AP list from Bridge to local.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://10.10.10.254:1280/ApcliInfo.json").openConnection();
            connection.setRequestMethod("GET");
            InputStream inputStream = connection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = "";
            String apInfoString = "";
            while ((line = bufferedReader.readLine()) != null) {
                apInfoString = apInfoString + line;
                apInfoString = apInfoString + "\n";
            }
            inputStream.close();
            Log.d("DEV-MSB", "ApcliInfo from bridge: " + apInfoString);
            // apInfo is set before the rows are built, so a parse failure in a later entry leaves
            // the new apInfo in place but keeps the old adapter on screen.
            apInfo = new JSONObject(apInfoString);
            String[] apSsids = new String[apInfo.getJSONArray("AP").length()];
            String[] apQuality = new String[apInfo.getJSONArray("AP").length()];
            List<Map<String, String>> listData = new ArrayList<>();
            for (int i = 0; i < apInfo.getJSONArray("AP").length(); i++) {
                apSsids[i] = apInfo.getJSONArray("AP").getJSONObject(i).getString("SSID");
                // Strength is shown as the raw string the bridge sends, behind a fixed label.
                apQuality[i] = "Signal Strength: " + apInfo.getJSONArray("AP").getJSONObject(i).getString("Strength");
                Map<String, String> map = new HashMap<>();
                map.put("ssid", apSsids[i]);
                map.put("strength", apQuality[i]);
                listData.add(map);
            }

            // The maps' "ssid" and "strength" keys feed text1 and text2 of the platform's two-line
            // row layout.
            final SimpleAdapter simpleAdapter = new SimpleAdapter(BridgeSettingActivity.this, listData, android.R.layout.simple_list_item_2,
                    new String[]{"ssid", "strength"}, new int[]{android.R.id.text1, android.R.id.text2}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Reuses the base binding and only recolours both lines blue; that applies to
                    // recycled views too.
                    View view = super.getView(position, convertView, parent);
                    TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                    TextView text2 = (TextView) view.findViewById(android.R.id.text2);
                    text1.setTextColor(Color.BLUE);
                    text2.setTextColor(Color.BLUE);
                    return view;

                }
            };

            // The adapter is built on the worker thread but attached on the main thread, since
            // views may only be touched there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    apListView.setAdapter(simpleAdapter);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread; its runOnUiThread calls
     * therefore run at once.
     */
    class WifiStateReceiver extends BroadcastReceiver {

        /**
         * Guards against acting on a CONNECTED broadcast that was not preceded by address
         * acquisition, such as the sticky state sent when the receiver is registered.
         */
        int connectionState = 0; // 1 after OBTAINING_IPADDR has been seen.

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // After scanning, this receiver will be triggered.
                scanResults = wifiManager.getScanResults();
                int sizeOfScan = scanResults.size();
                // Check if can find MeatStickBridge in the list.
                boolean hasBridge = false;
                // A substring match, so any SSID containing the bridge name counts, including ones
                // with suffixes.
                for (int i = 0; i < sizeOfScan; i++) {
                    if (scanResults.get(i).SSID.contains("MeatStickBridge")) {
                        hasBridge = true;
                    }
                }
                // The dialog only exists when Wi-Fi was enabled at start.
                if (scanDialog != null && scanDialog.isShowing()) {
                    scanDialog.dismiss();
                }
                // Check if can find MeatStick Bridge.
                if (hasBridge) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BridgeSettingActivity.this, "MeatStick Bridge found!", Toast.LENGTH_SHORT).show();
                        }
                    });

                    // Without this flag each new scan result would disconnect and rejoin again,
                    // even after the join has started.
                    if (!bridgeNetworkJoined) {
                        // Check if the network has been configured.
                        boolean configured = false;
                        // Saved networks are searched first so an existing configuration is reused
                        // instead of adding a duplicate.
                        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
                        for (WifiConfiguration wifiConfig : wifiConfigList) {
                            if (wifiConfig.SSID.contains("MeatStickBridge")) {
                                // Disconnect current network firstly, then connect to target network.
                                wifiManager.disconnect();
                                final int networkId = wifiConfig.networkId;
                                // The 1000 ms delay gives the disconnect time to take effect
                                // before enableNetwork with true, which also disables the other
                                // networks.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        wifiManager.enableNetwork(networkId, true);
                                    }
                                }, 1000);
                                configured = true;
                                bridgeNetworkJoined = true;
                            }
                        }
                        if (!configured) {
                            // Add a new network configuration.
                            WifiConfiguration wifiConfig = new WifiConfiguration();
                            wifiConfig.allowedAuthAlgorithms.clear();
                            wifiConfig.allowedGroupCiphers.clear();
                            wifiConfig.allowedKeyManagement.clear();
                            wifiConfig.allowedPairwiseCiphers.clear();
                            wifiConfig.allowedProtocols.clear();
                            // WifiConfiguration expects an ASCII SSID wrapped in double quotes, so
                            // the quotes are part of the value.
                            wifiConfig.SSID = "\"MeatStickBridge" + "\"";
                            // KeyMgmt.NONE with every other set cleared describes an open network
                            // with no password.
                            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                            final int networkId = wifiManager.addNetwork(wifiConfig);
                            // addNetwork returns -1 on failure; then only a log line is written
                            // and bridgeNetworkJoined stays false, so the next scan tries again.
                            if (networkId != -1) {
                                // Disconnect current network firstly, then connect to target network.
                                wifiManager.disconnect();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        wifiManager.enableNetwork(networkId, true);
                                    }
                                }, 1000);
                                bridgeNetworkJoined = true;
                            } else {
                                Log.d("DEV-MSB", "networkId: -1");
                            }
                        }
                    }
                } else {
                    // Scan done, without bridge found: check the firmware of the bridges.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            checkAllBridges();
                        }
                    }).start();
                }

            } else if (intent.getAction().equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Get connected SSID when network has been changed.
                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Detailed states are compared by their enum names as strings, ignoring case. The
                // flag moves from 0 to 1 on OBTAINING_IPADDR, and only then can CONNECTED be acted
                // on.
                if (connectionState == 0 && netInfo.getDetailedState().toString().equalsIgnoreCase("OBTAINING_IPADDR")) {
                    // When switching networks, the state passes through "OBTAINING_IPADDR" first.
                    connectionState = 1;
                }
                if (connectionState == 1 && netInfo.getDetailedState().toString().equalsIgnoreCase("CONNECTED")) {
                    // Switched to the new network completely.
                    final String ssid = wifiManager.getConnectionInfo().getSSID();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BridgeSettingActivity.this, "Connect to " + ssid + ".", Toast.LENGTH_SHORT).show();
                        }
                    });
                    Log.d("DEV-MSB", "connected ssid: " + ssid);
                    if (ssid.contains("MeatStickBridge")) {
                        // Load the AP list from the bridge after 5 seconds.
                        Log.d("DEV-MSB", "Is going to do doInMeatStickBridge.");
                        // 5000 ms after connecting, the list is loaded on a worker thread; the
                        // delay gives the link time to become usable.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadApListInBackground();
                            }
                        }, 5000);
                    }
                    // Reset on every completed connection, bridge or not, so the next network
                    // switch must pass through OBTAINING_IPADDR again.
                    connectionState = 0;

                }

            }
        }
    }


}
