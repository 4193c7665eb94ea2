/*
 * Shows a diagnostics screen and lets the user send a firmware upgrade request to a bridge. The
 * screen lists the app version, login, permissions, battery, Bluetooth and network state, and the
 * stored probe and bridge records. onCreate starts two worker threads. One posts a UI refresh of
 * the version text and the stored bridge JSON every two seconds until onDestroy clears running.
 * The other downloads a firmware list and then reveals the two upgrade buttons. Each button scans
 * that list for its own CompanyID and passes each match to upgradeFirmware, which posts a JSON
 * command to a bridge address kept in preferences; the rest of the screen is filled once.
 */
package com.quabevan.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends AppCompatActivity {

    private TextView versionTextView;
    private TextView bridgeTextView;
    private TextView deviceInfoTextView;
    private Button firmwareButton1;
    private Button firmwareButton2;
    private String versionInfo;
    /**
     * Loop flag for the refresh thread: set true in onCreate and false in onDestroy, so the loop
     * ends at its next check after the current sleep.
     */
    private boolean running;
    private SharedPreferences preferences;
    private String versionName;
    private int versionCode;
    private boolean keepScreenOn;
    /**
     * Both fields are written by fetchFirmwareInfo on its worker thread; the buttons that read
     * imageList are made visible only after imageList has been assigned.
     */
    private JSONObject firmwareInfo;
    private JSONArray imageList;
    /**
     * Read from preference key CompanyIden with default 1; fetchFirmwareInfo uses it to choose
     * which of its two firmware-list addresses to download.
     */
    private int companyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        versionTextView = (TextView) findViewById(R.id.textView_about1);
        bridgeTextView = (TextView) findViewById(R.id.textView_about2);
        deviceInfoTextView = (TextView) findViewById(R.id.textView_about3);
        firmwareButton1 = (Button) findViewById(R.id.button_about1);
        firmwareButton2 = (Button) findViewById(R.id.button_about2);
        running = true;

        // All settings come from the private preferences file sharedVariables; screenOnDuringCook
        // defaults to true, so the screen stays on unless the user has turned that off.
        preferences = getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
        keepScreenOn = preferences.getBoolean("screenOnDuringCook", true);
        companyId = preferences.getInt("CompanyIden", 1);

        // keep the screen on if enabled in the settings
        if(keepScreenOn){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // get the version name and build
        versionName = " --- ";
        // These placeholders stay on screen if the package lookup below throws
        // NameNotFoundException, which is only logged.
        versionCode = 0;
        PackageInfo packageInfo;
        try {
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(),0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // start the thread to refresh the info in UI thread
        Thread thread1 = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running){
                    // Views may only be changed on the main thread, so each pass posts its update
                    // through runOnUiThread instead of setting text on this worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rebuilt from scratch on every pass, so the text never grows: the
                            // version line, a blank line, then whatever GetNowCookingService.b()
                            // returns at that moment.
                            versionInfo = "V"+ versionName + " Build " + versionCode + "\n" + "\n";
                            versionInfo += GetNowCookingService.b();
                            versionTextView.setText(versionInfo);
                            // Re-reads LatestBridgeStationInfo.json on every pass, so a changed
                            // file shows up within about two seconds; an absent file shows as
                            // empty text.
                            bridgeTextView.setText(readBridgeStationInfo());
                        }
                    });
                    try {
                        // An interruption is only logged; the loop keeps going while running is
                        // true.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread1.start();

        // Both buttons start invisible; fetchFirmwareInfo shows them once the list is read.
        firmwareButton1.setVisibility(View.INVISIBLE);
        firmwareButton2.setVisibility(View.INVISIBLE);

        // Sends one request for every entry in imageList whose CompanyID equals "999", ignoring
        // case, so two matching entries send two requests. The bridge address comes from
        // preference ForceFUBridgeIp; its empty default makes upgradeFirmware show a toast and
        // send nothing. A JSONException on one entry is logged and the scan moves on to the next
        // entry.
        firmwareButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String bridgeIp;
                for (int i = 0; i < imageList.length(); i++){
                    try {
                        if (imageList.getJSONObject(i).getString("CompanyID").equalsIgnoreCase("999")){
                            bridgeIp = preferences.getString("ForceFUBridgeIp", "");
                            upgradeFirmware(bridgeIp,
                                    imageList.getJSONObject(i).getString("CompanyID"),
                                    imageList.getJSONObject(i).getString("BridgeVersion"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Same scan as the first button, but it only acts on entries whose CompanyID equals "998".
        firmwareButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String bridgeIp;
                for (int i = 0; i < imageList.length(); i++){
                    try {
                        if (imageList.getJSONObject(i).getString("CompanyID").equalsIgnoreCase("998")){
                            bridgeIp = preferences.getString("ForceFUBridgeIp", "");
                            upgradeFirmware(bridgeIp,
                                    imageList.getJSONObject(i).getString("CompanyID"),
                                    imageList.getJSONObject(i).getString("BridgeVersion"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // get the Bridge firmware list information
        Thread thread2 = new Thread(new Runnable() {
            @Override
            public void run() {
                // Android throws NetworkOnMainThreadException for network I/O on the main thread,
                // so the download runs here; it makes one attempt, with no retry.
                fetchFirmwareInfo();
            }
        });
        thread2.start();

        // get user information if login
        String nowUserEmail = preferences.getString("userAccount","MeatStickUserDoesNotLogin");
        String nowUserName = preferences.getString("userName","---");

        // A missing account key reads back as the sentinel value, which is then replaced by
        // display text for both the email and the name lines.
        if (nowUserEmail.equals("MeatStickUserDoesNotLogin")){
            nowUserEmail = "Not login";
            nowUserName = "---";
        }

        // check all need permissions state, API level >= 23
        String allowLocation = "Granted";
        String allowStorage = "Granted";
        String ignoreOptimization = "Need SDK version >= 23";

        // checkSelfPermission and isIgnoringBatteryOptimizations exist only from API 23, the level
        // where runtime permissions begin; on older systems the Granted defaults and the SDK note
        // are shown as they are.
        if(Build.VERSION.SDK_INT>=23){
            if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED){
                allowLocation = "Not granted";
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    !=PackageManager.PERMISSION_GRANTED){
                allowStorage = "Not granted";
            }
            Context context = getApplicationContext();
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager)getApplicationContext().
                    getSystemService(Context.POWER_SERVICE);
            if(pm.isIgnoringBatteryOptimizations(packageName)){
                ignoreOptimization = "Yes";
            }else {
                ignoreOptimization = "No";
            }
        }

        // get the battery life
        int batteryLevel;
        BatteryManager batteryManager = (BatteryManager)getSystemService(BATTERY_SERVICE);
        // BATTERY_PROPERTY_CAPACITY gives the remaining charge as a whole percentage, shown with a
        // % sign below.
        batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

        // check bluetooth state
        BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
        // getAdapter returns null on a device without Bluetooth, which leaves the "?" placeholder.
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        String allowBluetooth = "?";
        if (mBluetoothAdapter != null){
            if(mBluetoothAdapter.isEnabled()){
                allowBluetooth = "Enabled";
            }else{
                allowBluetooth = "Not enabled";
            }
        }

        // check wifi and mobile data state
        String allowWifi = "?";
        String allowMobileData = "?";
        // Maps the code from getNetworkType: -1 (no active network) keeps "?" for both, 1 is Wi-Fi
        // with its SSID, 2 is mobile data, and 0 (any other type) shows both as disabled.
        int networkType = getNetworkType();
        if(networkType==-1){
            allowWifi = "?";
            allowMobileData = "?";
        }else if(networkType==0){
            allowWifi = "Disabled";
            allowMobileData = "Disabled";
        }else if(networkType==1){
            allowWifi = "Enabled @ "
                    + ((WifiManager) getSystemService(Context.WIFI_SERVICE)).
                    getConnectionInfo().getSSID();
            allowMobileData = "Disabled";
        }else if(networkType==2){
            allowWifi = "Disabled";
            allowMobileData = "Enabled";
        }

        // get Bridge info
        String bridgeInfo = readBridgeStationInfo();
        String lastUsedTime = " - ";
        String bridgeMac = " - ";
        String bridgeVersion = " - ";
        int bridgeModelType = -1;

        // Keys are read in order, so a missing key throws JSONException and leaves it and every
        // later field at its placeholder while earlier fields keep their parsed values. For
        // example, a record with MacAddress and BridgeVersion but no LastUsedTime shows both of
        // those, then " - " for the time and -1 for the model type.
        if (!bridgeInfo.equals("")){
            try {
                JSONObject obj = new JSONObject(bridgeInfo);
                bridgeMac = obj.getString("MacAddress");
                bridgeVersion = obj.getString("BridgeVersion");
                lastUsedTime = obj.getString("LastUsedTime");
                bridgeModelType = obj.getInt("ModelType");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // check Bridge connected state
        String bridgeConnected = "No";
        // Checked only once here; unlike the version text, this line is not refreshed while the
        // screen stays open.
        if (GetNowCookingService.e()){
            bridgeConnected = "Yes";
        }

        // output all the info
        deviceInfoTextView.setText(
                "Login Info" + "\n" +
                        "\tName: " + nowUserName + "\n" +
                        "\tEmail: " + nowUserEmail + "\n" +
                        "\n" +
                        "App info" + "\n" +
                        "\tLocation service: " + allowLocation + "\n" +
                        "\tStorage service: " + allowStorage + "\n" +
                        "\tBattery optimization: " + ignoreOptimization + "\n" +
                        "\tApp version: V" + versionName + " Build " +
                        versionCode + "\n" +
                        "\n" +
                        "Device info" + "\n" +
                        "\tPhone type:" + getPhoneType() + "\n" +
                        "\tOS and version: " + getOsVersion() + "\n" +
                        "\tBattery life: " + batteryLevel + "%" + "\n" +
                        "\tBluetooth: " + allowBluetooth + "\n" +
                        "\tWifi: " + allowWifi + "\n" +
                        "\tMobile data: " + allowMobileData + "\n" +
                        "\n" +
                        "Probes info: MAC and last lookup time:" + "\n" +
                        readPs800Macs() + "\n" +
                        "\n" +
                        "Bridges info:" + "\n" +
                        "\tMAC: " + bridgeMac + "\n" +
                        "\tBridge version: " + bridgeVersion + "\n" +
                        "\tBridge model type: " + bridgeModelType + "\n" +
                        "\tLast use time: " + lastUsedTime + "\n" +
                        "\tCurrently connected: " + bridgeConnected + "\n" );
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Ends the refresh loop after its current two-second sleep; the thread is not interrupted.
        running = false;
    }

    /**
     * Returns the whole of LatestBridgeStationInfo.json from the app's external files directory as
     * a string. It returns "" when the file is absent, empty or fails to read, and callers treat
     * "" as no bridge record.
     */
    private String readBridgeStationInfo() {
        File dir = getApplicationContext().getExternalFilesDir(null);
        File file = new File(dir,"LatestBridgeStationInfo.json");
        if ((file.exists()) && (file.length()>0)) {
            try {
                // Sized from the file length cast to int and filled by a single read call into
                // that buffer.
                byte[] bytes = new byte[(int)file.length()];
                FileInputStream fis = new FileInputStream(file);
                fis.read(bytes);
                fis.close();
                // Decoded with the platform default charset.
                String info = new String(bytes);
                return info;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return "";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Sends one upgrade command to the bridge at ip: a JSON body with OperationCode 10 plus the
     * given CompanyID and BridgeVersion, posted to Bridge.cgi on port 1280. The first toast always
     * shows the three arguments, even when ip is empty and nothing is sent.
     */
    private void upgradeFirmware(String ip, String companyID, String bridgeVersion) {
        Toast.makeText(this, ip + ", " + companyID + ", " + bridgeVersion, Toast.LENGTH_LONG).show();

        try{
            if(!ip.equals("")){
                String urlOfBridge= "http://"+ ip + ":1280/Bridge.cgi";
                // Built by string joining, so for companyID "998" and bridgeVersion "X" the body
                // is {"OperationCode":10,"CompanyID":"998","BridgeVersion":"X"}; it is parsed back
                // into a JSONObject below before sending.
                String bridgeParam = "{\"OperationCode\":10,"
                        + "\"CompanyID\":\"" + companyID + "\","
                        + "\"BridgeVersion\":\"" + bridgeVersion + "\"}";
                Log.d("DEV-UPLOAD","In firmware upgrade post.");
                Toast.makeText(this, "Bridge: " + ip + " firmware upgrading...", Toast.LENGTH_SHORT).show();
                // use volley
                RequestQueue requestQueue = Volley.newRequestQueue(this);
                JSONObject postRequest = new JSONObject(bridgeParam);
                // Without a method argument this Volley constructor uses POST when the body is
                // non-null. The success listener ignores the reply, and failures are only logged
                // with the Volley error text.
                JsonObjectRequest jsonObjectRequest =
                        new JsonObjectRequest(urlOfBridge,
                                postRequest,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {

                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.d("Dev","There is a volley error when firmware upgrade --> " + error.toString());
                                    }
                                }

                        ){
                        };

                // set timeout to 20 seconds, no retry
                jsonObjectRequest.setShouldCache(false);
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                        20000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(jsonObjectRequest);
            }
        }catch(final JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Downloads the firmware list with a GET and keeps its Image array in imageList; it runs on
     * its worker thread. A companyId of 1 selects the first address and any other value the
     * second. Any IOException or JSONException is logged and the buttons stay hidden.
     */
    private void fetchFirmwareInfo() {
        String temp = "";
        String url = "";

        if (companyId == 1){
            url = "https://qa-bucket.example/Image/BridgeFirmwareInfo.json";
        }else{
            url = "https://prod-bucket.example/Image/BridgeFirmwareInfo.json";
        }

        try {
            URL url0 = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) url0.openConnection();
            conn.setRequestMethod("GET");
            InputStream inputStream = conn.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = "";


            // readLine strips line endings, so each line is re-joined with "\n"; the trailing
            // newline is whitespace the JSON parser accepts.
            while ((line = bufferedReader.readLine()) != null){
                temp = temp + line;
                temp = temp + "\n";
            }
            inputStream.close();
            firmwareInfo = new JSONObject(temp);

            // getJSONArray throws JSONException if Image is missing or not an array; the catch
            // below then leaves imageList null and the buttons hidden.
            imageList = firmwareInfo.getJSONArray("Image");
            // Revealing the buttons only after imageList is set keeps the click handlers from
            // scanning a list that is not there yet.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    firmwareButton1.setVisibility(View.VISIBLE);
                    firmwareButton2.setVisibility(View.VISIBLE);
                }
            });

        }catch (final JSONException e){
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one text line per entry in the PS800Macs array of ps800Macs.json: an address, the
     * FoundTime if present (else " - "), and a model type in parentheses. It returns "" when the
     * file is absent or empty; after an exception it returns the lines built up to that point.
     */
    private String readPs800Macs() {
        String joinString = "";
        File dir = getApplicationContext().getExternalFilesDir(null);
        File file = new File(dir,"ps800Macs.json");

        if ((file.exists()) && (file.length()>0)) {

            byte[] flash = new byte[(int) file.length()];
            try {
                FileInputStream fis = new FileInputStream(file);
                fis.read(flash);
                fis.close();
                // get the time when looking for PS800 MAC

                String ps800Info = new String(flash);
                JSONObject info = new JSONObject(ps800Info);
                JSONArray macAry = info.getJSONArray("PS800Macs");

                // Declared outside the loop, so an entry without ModelType shows the value from
                // the last entry that had one, or "---" if none has yet.
                String modelType = "---";

                for (int i = 0; i < macAry.length(); i++){
                    String ps800Mac = macAry.getJSONObject(i).getString("PS800Mac");
                    String lookTime = " - ";
                    if (macAry.getJSONObject(i).has("FoundTime")){
                        lookTime = macAry.getJSONObject(i).getString("FoundTime");
                    }
                    if (macAry.getJSONObject(i).has("ModelType")){
                        modelType = macAry.getJSONObject(i).getString("ModelType");
                    }
                    // Characters 1 to 6 of the value become three dash-separated pairs after a
                    // fixed three-pair prefix chosen by whether the first character is 'G'. For
                    // example, "G1A2B3C" found at time T with model M gives "40-51-6C-1A-2B-3C: T
                    // (M)". The value needs at least seven characters.
                    if (ps800Mac.charAt(0) == 'G'){
                        joinString = joinString + "40-51-6C-" + ps800Mac.substring(1,3) +
                                "-" + ps800Mac.substring(3,5) +
                                "-" + ps800Mac.substring(5,7) + ": " + lookTime + " (" + modelType + ")" + "\n";
                    }else {
                        joinString = joinString + "00-00-00-" + ps800Mac.substring(1,3) +
                                "-" + ps800Mac.substring(3,5) +
                                "-" + ps800Mac.substring(5,7) + ": " + lookTime + " (" + modelType + ")" + "\n";
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return joinString;
    }

    // get phone type
    private String getPhoneType() {
        // Compared without case, so the maker is not repeated when the model already starts with
        // it. Maker "vendor" with model "Vendor Z5" gives "Vendor Z5", and with model "Z5" gives
        // "Vendor Z5".
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    // get phone OS version
    private String getOsVersion() {
        String version = Build.VERSION.RELEASE;
        int intVersion = Build.VERSION.SDK_INT;
        return "Android SDK: " + intVersion + " (" + version + ")";
    }

    /**
     * Upper-cases only the first character; null or empty input gives "", and a string that
     * already starts upper-case is returned unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    // get network type
    private int getNetworkType(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo nwi = cm.getActiveNetworkInfo();
        // -1 means there is no active network at all, which is different from 0, a connected
        // network of some other type.
        if (nwi == null){
            return -1;
        }
        // 1=wifi, 2=data, 0=not sure
        if (nwi.getType() == ConnectivityManager.TYPE_WIFI){
            return 1;
        }else if (nwi.getType() == ConnectivityManager.TYPE_MOBILE){
            return 2;
        }else {
            return 0;
        }
    }
}
