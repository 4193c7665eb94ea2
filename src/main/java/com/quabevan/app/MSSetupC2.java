/*
 * Runs the bridge-discovery step of setup: when the scan button is pressed with Wi-Fi enabled, it
 * reads the cached Wi-Fi scan results, turns the 2.4 GHz non-bridge access points into a JSON
 * list, and looks for a bridge SSID that matches the stored companyId. A match opens
 * BridgeSettingActivity_n1 with that JSON and the Bluetooth device received in this activity's own
 * intent. Otherwise it starts a new scan and posts a 10-second timeout, and WifiScanReceiver
 * judges the fresh results. The receiver is registered in onResume and unregistered in onPause,
 * and it acts only while scanning is true. The shared bridgeFound flag is set by the first of the
 * button check, the receiver or the timeout to reach an outcome, and the later ones then skip
 * their UI action.
 */
package com.quabevan.app;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSSetupC2 extends AppCompatActivity {
    /**
     * Shared by the click handler and WifiScanReceiver, which both read scan results through it.
     */
    WifiManager wifiManager;
    WifiScanReceiver wifiScanReceiver;
    /**
     * Set true by the first scan button press and cleared in onResume; WifiScanReceiver ignores
     * scan broadcasts while it is false.
     */
    boolean scanning;
    private Button scanButton;
    ProgressDialog progressDialog;
    /**
     * Latch for one scan attempt: the path that first sees it false shows the toast or dialog and
     * sets it true, so a later receiver call or the timeout does nothing. It is reset on each
     * button press and in onResume.
     */
    boolean bridgeFound;
    /**
     * Taken from the incoming "br600bt" extra and passed under the same key to the next activity;
     * it stays null when no extras were supplied.
     */
    private BluetoothDevice bluetoothDevice;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    /**
     * Created on the main thread, so the delayed timeout runnable runs on the UI thread and can
     * show a dialog directly; onDestroy clears its queue.
     */
    Handler handler = new Handler();
    private SharedPreferences sharedPreferences;
    private boolean keepScreenOn;
    /**
     * Read from the "CompanyIden" preference with default 1; 1 accepts only bridge type 2 and 0
     * only bridge type 1. Any other value matches no bridge, so every attempt ends in the
     * not-found dialog and the title keeps its layout text.
     */
    int companyId;
    /**
     * Latest AP list as JSON, overwritten on every scan evaluation and forwarded under the key
     * "apListJson".
     */
    String apListJson;

    //Sets up the activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mssetup_c2);

        //Sets up variables
        sharedPreferences = getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
        scanButton = (Button)findViewById(R.id.button_actmssetup_c2_1);
        toolbar = (Toolbar) findViewById(R.id.toolbar_actmssetup_c2_1);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_actmssetup_c2_1_title);
        // Gives the field a valid empty list before any scan has run.
        apListJson = "{\"AP\":[]}";

        //Sets up toolbar
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar; the home arrow
        // then arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setElevation(20);

        //Checks if the screen should be kept on
        keepScreenOn = sharedPreferences.getBoolean("screenOnDuringCook", true);
        // The preference defaults to true when it was never saved; the else branch clears the flag
        // in case the window already carries it.
        if(keepScreenOn)
        {
            //Keep the screen on during the activity
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            //Allow the screen to turn off during the activity
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        //Sets the title bar
        companyId = sharedPreferences.getInt("CompanyIden", 1);
        if(companyId == 1){
            toolbarTitle.setText("MeatProbe Bridge Setup");
        }else if(companyId == 0){
            toolbarTitle.setText("MeatStick Bridge Setup");
        }

        bridgeFound = false;
        wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        wifiScanReceiver = new WifiScanReceiver();
        bluetoothDevice = null;
        // Guards the extras lookup so launching without extras leaves bluetoothDevice null instead
        // of throwing.
        if(getIntent().getExtras()!=null){
            bluetoothDevice = getIntent().getExtras().getParcelable("br600bt");
        }

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Checks if Wi-Fi is on
                if(wifiManager.isWifiEnabled()){
                    //Wi-Fi is on
                    bridgeFound = false;
                    // Enables WifiScanReceiver for this and later attempts.
                    scanning = true;

                    //Shows progress
                    progressDialog = ProgressDialog.show(MSSetupC2.this, "Please Wait.", "Scanning for Bridge.", true);
                    // Back dismisses the progress dialog, but the pending timeout and the receiver
                    // still run afterwards.
                    progressDialog.setCancelable(true);

                    //Gets a list of all the available Wi-Fi hotspots
                    List<ScanResult> resultList = wifiManager.getScanResults();
                    //Builds AP list JSON data
                    apListJson = buildApListJson(resultList);
                    Log.d("WILLIE-111", "AP List: " + apListJson);
                    //Loops through the list of Wi-Fi hotspots
                    int resultListSize = resultList.size();
                    // 0 means no bridge, 1 and 2 the two bridge SSID substrings. Each match
                    // overwrites the value, so when both kinds are present the one later in the
                    // list wins: a type-1 SSID at index 0 and a type-2 SSID at index 2 give 2.
                    int bridgeDetected = 0;
                    for (int i = 0; i < resultListSize; i++)
                    {
                        Log.d("WILLIE-1", "SSID: " + resultList.get(i).SSID + ", Cap: " + resultList.get(i).capabilities + ", Strength: " + resultList.get(i).level + ", Channel freq: " + resultList.get(i).frequency);
                        if(resultList.get(i).SSID.contains("MeatStickBridge")){
                            bridgeDetected = 1;
                        }else if(resultList.get(i).SSID.contains("MeatProbeBridge")){
                            bridgeDetected = 2;
                        }
                    }

                    //Checks if a bridge is found
                    if(bridgeDetected == 1 && companyId == 0){
                        //Found bridge
                        if(!bridgeFound){
                            //Wasn't found before
                            //Show toast message
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MSSetupC2.this, "MeatStick Bridge found!", Toast.LENGTH_SHORT).show();
                                }
                            });
                            //Set to found
                            bridgeFound = true;
                            //Dismisses the dialog
                            if(progressDialog != null && progressDialog.isShowing()){
                                // Dismissed before startActivity so the dialog does not stay
                                // attached to this window while it is in the background.
                                progressDialog.dismiss();
                            }
                            //Go to next page
                            Bundle listBundle = new Bundle();
                            listBundle.putString("apListJson", apListJson);
                            listBundle.putParcelable("br600bt", bluetoothDevice);
                            Intent goToNext = new Intent();
                            goToNext.setClass(MSSetupC2.this, BridgeSettingActivity_n1.class);
                            goToNext.putExtras(listBundle);
                            // This activity is not finished, so returning from the next screen
                            // triggers onResume, which resets bridgeFound for a new attempt.
                            startActivity(goToNext);
                        }
                    }else if(bridgeDetected == 2 && companyId == 1){
                        //Found bridge
                        if(!bridgeFound){
                            //Wasn't found before
                            //Show toast message
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MSSetupC2.this, "MeatProbe Bridge found!", Toast.LENGTH_SHORT).show();
                                }
                            });
                            //Set to found
                            bridgeFound = true;
                            //Dismisses the dialog
                            if(progressDialog != null && progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                            //Go to next page
                            Bundle listBundle = new Bundle();
                            listBundle.putString("apListJson", apListJson);
                            listBundle.putParcelable("br600bt", bluetoothDevice);
                            Intent goToNext = new Intent();
                            goToNext.setClass(MSSetupC2.this, BridgeSettingActivity_n1.class);
                            goToNext.putExtras(listBundle);
                            startActivity(goToNext);
                        }
                    }else{
                        //Bridge wasn't found
                        wifiManager.startScan();
                        //Starts a 10 second timer for timeout
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //Checks if it was found before
                                if(!bridgeFound){
                                    //Not found before
                                    bridgeFound = true;
                                    //Dismisses the dialog
                                    if(progressDialog != null && progressDialog.isShowing()){
                                        progressDialog.dismiss();
                                    }
                                    //Shows not found message
                                    new AlertDialog.Builder(MSSetupC2.this)
                                            .setTitle("Bridge not found")
                                            .setMessage("Please make sure your bridge is ready.")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                // The OK button only closes the dialog; the user
                                                // stays on this screen and can press scan again.
                                                public void onClick(DialogInterface dialog, int which) {
                                                    //Does nothing special
                                                }
                                            }).show();
                                }
                            }
                        }, 10000);
                    }
                }else{
                    //Wi-Fi is off
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(MSSetupC2.this)
                                    .setTitle("Wi-Fi not enabled")
                                    .setMessage("Please enable Wi-Fi before setting up bridge.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // With Wi-Fi off the setup screen is closed after the
                                            // user confirms.
                                            finish();
                                        }
                                    }).show();
                        }
                    });
                }
            }
        });
    }

    //Defines the back button behavior
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow closes this screen, the same as the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //Sets up resume operations
    @Override
    public void onResume(){
        super.onResume();
        // Clears the latch and the scanning flag on every return to the foreground, including
        // after coming back from BridgeSettingActivity_n1.
        bridgeFound = false;
        scanning = false;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The receiver listens only while the activity is in the foreground; scan results
        // delivered while it is paused are not seen.
        registerReceiver(wifiScanReceiver, intentFilter);
    }

    //Some necessary cleanup during pause
    @Override
    public void onPause(){
        super.onPause();
        // Paired with the registration in onResume so that each registration has exactly one
        // unregister.
        unregisterReceiver(wifiScanReceiver);
    }

    //Removes the pending timeout when the activity is destroyed
    @Override
    protected void onDestroy(){
        // Drops any pending 10-second timeout so it cannot show a dialog on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //Builds the JSON data for the AP list
    private String buildApListJson(List<ScanResult> scannedApList){
        JSONArray apList = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try{
            for(int i=0;i<scannedApList.size();i++){
                //Removes bridges and 5GHZ Wi-Fi networks
                if(!scannedApList.get(i).SSID.contains("MeatStickBridge") &&
                        !scannedApList.get(i).SSID.contains("MeatProbeBridge") &&
                        scannedApList.get(i).frequency >= 2412 && scannedApList.get(i).frequency <= 2484){
                    //Only handle networks in 2.4 GHz band that aren't bridges
                    ArrayList<String> parsed = parseCapabilities(scannedApList.get(i).capabilities);
                    JSONObject apInfo = new JSONObject();
                    apInfo.put("SSID", scannedApList.get(i).SSID);
                    apInfo.put("Channel", channelFromFrequency(scannedApList.get(i).frequency));
                    apInfo.put("Authentication", parsed.get(0));
                    apInfo.put("Encryption", parsed.get(1));
                    apInfo.put("Strength", signalToPercent(scannedApList.get(i).level));
                    apList.put(apInfo);
                }
            }
            jsonObject.put("AP", apList);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    //Parses the capabilities of an AP
    private ArrayList<String> parseCapabilities(String capabilities){
        // Callers read index 0 and 1 without checking the size, so the catch below falls back to
        // an open network entry.
        ArrayList<String> cap = new ArrayList<>();
        // Reads only the first bracketed group: "[WPA2-PSK-CCMP][ESS]" gives "WPA2-PSK-CCMP",
        // split into "WPA2", "PSK" and "CCMP", which yields WPA2PSK and AES.
        try {
            //Extracts the first substring
            String firstCap = capabilities.substring(1, capabilities.indexOf("]"));
            //Separates by "-"
            String[] parsedCap = firstCap.split("-");
            String parsedCap1 = "";
            String parsedCap2 = "";
            String parsedCap3 = "";
            // Parts the string does not have stay empty, and any part after the third is ignored,
            // so the contains checks below simply fail on missing parts.
            if(parsedCap.length == 1){
                parsedCap1 = parsedCap[0];
            }else if(parsedCap.length == 2){
                parsedCap1 = parsedCap[0];
                parsedCap2 = parsedCap[1];
            }else if(parsedCap.length >= 3){
                parsedCap1 = parsedCap[0];
                parsedCap2 = parsedCap[1];
                parsedCap3 = parsedCap[2];
            }

            Log.d("WILLIE-1", "First Cap: " + firstCap + ", auth: " + parsedCap1 + ", keyMgmt: " + parsedCap2 + ", cipher: " + parsedCap3);

            //Determines authentication
            if(parsedCap1.contains("WPA2")){
                //WPA2 or WPA2PSK
                if(parsedCap2.contains("PSK")){
                    cap.add("WPA2PSK");
                }else if(parsedCap2.contains("EAP")){
                    // EAP and every key-management value other than PSK both give the plain name
                    // without the PSK suffix.
                    cap.add("WPA2");
                }else{
                    cap.add("WPA2");
                }
                //Determines encryption
                if(parsedCap3.contains("TKIP")){
                    cap.add("TKIP");
                }else if(parsedCap3.contains("CCMP")){
                    cap.add("AES");
                }else{
                    cap.add("NONE");
                }
            }else if(parsedCap1.contains("WPA")){
                //WPA or WPAPSK
                if(parsedCap2.contains("PSK")){
                    cap.add("WPAPSK");
                }else if(parsedCap2.contains("EAP")){
                    cap.add("WPA");
                }else{
                    cap.add("WPA");
                }
                //Determines encryption
                if(parsedCap3.contains("TKIP")){
                    cap.add("TKIP");
                }else if(parsedCap3.contains("CCMP")){
                    cap.add("AES");
                }else{
                    cap.add("NONE");
                }
            }else{
                //Open connection
                cap.add("OPEN");
                cap.add("NONE");
            }
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
            // Resets the list so the result always holds exactly two entries, authentication then
            // encryption.
            cap.clear();
            cap.add("OPEN");
            cap.add("NONE");
        }
        return cap;
    }

    //Converts the frequency to Wi-Fi channel
    private int channelFromFrequency(int freq){
        int channel = 1;
        if(freq == 2412){
            channel = 1;
        }else if(freq == 2417){
            channel = 2;
        }else if(freq == 2422){
            channel = 3;
        }else if(freq == 2427){
           channel = 4;
        }else if(freq == 2432){
            channel = 5;
        }else if(freq == 2437){
            channel = 6;
        }else if(freq == 2442){
            channel = 7;
        }else if(freq == 2447){
            channel = 8;
        }else if(freq == 2452){
            channel = 9;
        }else if(freq == 2457){
            channel = 10;
        }else if(freq == 2462){
            channel = 11;
        }else if(freq == 2467){
            channel = 12;
        }else if(freq == 2472){
            channel = 13;
        }else if(freq == 2484){
            channel = 14;
        }
        return channel;
    }

    //Converts the signal level to percent
    private int signalToPercent(int signalLevel){
        int strength = 100;
        if(signalLevel>=-35){
            strength = 100;
        }else if(signalLevel<=-90){
            strength = 0;
        }else{
            strength = (signalLevel+90)*100/65;
        }
        return strength;
    }

    /**
     * Inner class that reads and writes the outer activity's fields. It is registered without a
     * handler, so onReceive runs on the main thread and can show dialogs directly.
     */
    class WifiScanReceiver extends BroadcastReceiver{
        int scanAttempts = 0;
        public void onReceive(Context c, Intent intent){
            if(intent.getAction().equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
                //Scan result is available
                if(scanning){
                    //Gets scan results
                    List<ScanResult> resultList = wifiManager.getScanResults();
                    //Builds AP list JSON data
                    apListJson = buildApListJson(resultList);
                    Log.d("WILLIE-1", "AP List: "+apListJson);
                    //Loops through the list of Wi-Fi hotspots
                    int resultListSize = resultList.size();
                    int bridgeDetected = 0;
                    for (int i = 0; i < resultListSize; i++)
                    {
                        Log.d("WILLIE-1", "SSID: " + resultList.get(i).SSID + ", Cap: " + resultList.get(i).capabilities + ", Strength: " + resultList.get(i).level + ", Channel freq: " + resultList.get(i).frequency);
                        if(resultList.get(i).SSID.contains("MeatStickBridge")){
                            bridgeDetected = 1;
                        }else if(resultList.get(i).SSID.contains("MeatProbeBridge")){
                            bridgeDetected = 2;
                        }
                    }

                    //Checks if a bridge is found
                    if(bridgeDetected == 1 && companyId == 0){
                        //Found bridge
                        if(!bridgeFound){
                            //Wasn't found before
                            //Show toast message
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MSSetupC2.this, "MeatStick Bridge found!", Toast.LENGTH_SHORT).show();
                                }
                            });
                            //Set to found
                            bridgeFound = true;
                            //Dismisses the dialog
                            if(progressDialog != null && progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                            //Go to next page
                            Bundle listBundle = new Bundle();
                            listBundle.putString("apListJson", apListJson);
                            listBundle.putParcelable("br600bt", bluetoothDevice);
                            Intent goToNext = new Intent();
                            goToNext.setClass(MSSetupC2.this, BridgeSettingActivity_n1.class);
                            goToNext.putExtras(listBundle);
                            startActivity(goToNext);
                        }
                    }else if(bridgeDetected == 2 && companyId == 1){
                        //Found bridge
                        if(!bridgeFound){
                            //Wasn't found before
                            //Show toast message
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MSSetupC2.this, "MeatProbe Bridge found!", Toast.LENGTH_SHORT).show();
                                }
                            });
                            //Set to found
                            bridgeFound = true;
                            //Dismisses the dialog
                            if(progressDialog != null && progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                            //Go to next page
                            Bundle listBundle = new Bundle();
                            listBundle.putString("apListJson", apListJson);
                            listBundle.putParcelable("br600bt", bluetoothDevice);
                            Intent goToNext = new Intent();
                            goToNext.setClass(MSSetupC2.this, BridgeSettingActivity_n1.class);
                            goToNext.putExtras(listBundle);
                            startActivity(goToNext);
                        }
                    }else{
                        //Bridge wasn't found
                        //Checks if it was found before
                        if(!bridgeFound){
                            //Not found before
                            bridgeFound = true;
                            //Dismisses the dialog
                            if(progressDialog != null && progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                            //Shows not found message
                            new AlertDialog.Builder(MSSetupC2.this)
                                    .setTitle("Bridge not found!")
                                    .setMessage("Please make sure your bridge is ready.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            //Does nothing special
                                        }
                                    }).show();
                        }
                    }
                }
            }
        }
    }
}
