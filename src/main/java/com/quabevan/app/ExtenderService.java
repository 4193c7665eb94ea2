/*
 * Runs a long-lived Android service that listens for Bluetooth beacon packets from temperature
 * probes, decodes them, and turns them into per-recipe JSON files under the app's external files
 * directory. onCreate builds the web server and the peer announcer, binds the beacon manager, and
 * starts everything. Once the beacon service connects, onBeaconServiceConnect starts monitoring
 * two regions, and entering a region switches on ranging. Each ranged packet is matched to a
 * recipe through Recipe_all.json, filtered, written to RecipeDetail.json and RecipeVersion.json,
 * broadcast, and, on a synced master, posted to a remote API. onDestroy reverses the setup and
 * deletes the shared startup files.
 */
package com.quabevan.app;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.HashSet;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BeaconConsumer so the beacon manager can call back onBeaconServiceConnect once the
 * bind in onCreate completes.
 */
public class ExtenderService extends Service implements BeaconConsumer{

    /**
     * Returned from onBind; it adds no methods, so a bound client only gets a connection handle.
     */
    public class LocalBinder extends Binder {
    }


    /**
     * Order matters: webServer and announcer must exist before startServices starts them, and
     * preferences must be set before any ranged packet reaches recordTemperature.
     */
    @Override
    public void onCreate() {
        // Create the Web Server
        webServer = new RecipeWebServer(port, getApplicationContext());
        // The IPv4 address reported here is the one passed to the peer announcer.
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        // getIpAddress packs the address little-endian, so the lowest byte is the first octet.
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        String ipString = String.format(
                "%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
        // Gets this device's Wi-Fi address string plus this service as its context.
        announcer = new PeerBroadcastReceiver(ipString, this);
        // Private preferences file; recordTemperature reads its "isMaster" flag to decide whether
        // to post to the cloud.
        preferences = this.getSharedPreferences("sharedVariables", MODE_PRIVATE);

        // A single application-wide manager; the parser added below decides which packet layouts
        // are recognised.
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // To detect proprietary beacons, you must add a line like below corresponding to your beacon
        // type.  Do a web search for "setBeaconLayout" to get the proper expression.
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

        Log.d("Robin", "beaconManager.bind !!");
        // Binding is asynchronous; monitoring only starts later, in onBeaconServiceConnect, when
        // the manager calls back.
        beaconManager.bind(this);

        // Start the Web Server and Peer Discovery

        startServices();
    }

    /**
     * Does no work per start request; all setup happens once in onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after it has been killed, which
        // runs onCreate again.
        return START_STICKY;
    }

    /**
     * Releases the web server, announcer and beacon binding before the base class tears down the
     * service.
     */
    @Override
    public void onDestroy() {

        stopServices();
        super.onDestroy();
    }

    /**
     * Every client gets the same binder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Called by the beacon manager after bind succeeds; it registers both notifiers before
     * monitoring starts, so no region event can arrive without a handler.
     */
    @Override
    public void onBeaconServiceConnect() {
        // The regions match on the first identifier only (the other two are null); their unique
        // ids are reused in stopServices to stop ranging.
        Region region1 = new Region("myBeaons", Identifier.parse("11223344-5566-7788-9900-112233445566"), null, null);
        Region region2 = new Region("myBeaons2", Identifier.parse("66554433-2211-0099-8877-665544332211"), null, null);
        Log.d("Robin", "onBeaconServiceConnect +++++++++++++++++++++");

        // Monitoring only reports entry and exit; the temperature data comes from ranging, which
        // this notifier switches on and off.
        beaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                try {
                    Log.d("Robin", "didEnterRegion");
                    // Ranging is started only for the region just entered, so packets are decoded
                    // only while the region is in range.
                    beaconManager.startRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void didExitRegion(Region region) {
                try {
                    Log.d("Robin", "didExitRegion");
                    // Tells listeners that the probe signal was lost before ranging is stopped for
                    // that region.
                    sendBroadcast(new Intent(noSignalAction));
                    beaconManager.stopRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void didDetermineStateForRegion(int i, Region region) {

            }
        });

        // Runs once per ranging cycle with every beacon seen in the region; each beacon goes
        // through the guard-signal branch or the temperature branch.
        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
                // Rebuilt from scratch on each cycle, so it only describes the beacons from the
                // latest callback.
                beaconInfo = "";
                for (Beacon beacon : collection) {
                    beaconInfo += "distance: "+ String.format("%.3f", beacon.getDistance()) + " / ID=" + beacon.getId2() + " \n\n";
                    Log.d("Robin", "distance: " + String.format("%.3f", beacon.getDistance()) + " id:" + beacon.getId1() + "/" + beacon.getId2() + "/" + beacon.getId3());
                    String appendedStr = "distance: " + String.format("%.3f", beacon.getDistance()) + " id:" + beacon.getId1() + "/" + beacon.getId2() + "/" + beacon.getId3();
                    // Every ranged beacon is logged to ReceiveLog.txt, whether or not it later
                    // matches a recipe.
                    appendReceiveLog(appendedStr);

                    // Decode the temperature from beacon packet
                    if (beacon.getId1().toString().contains("66554433")) {
                        // This branch handles beacons whose first identifier holds the second
                        // region's UUID fragment, which carry a guard signal instead of
                        // temperatures.
                        Log.d("ROBIN-1","Guard Signal Get!");
                        // The second identifier packs two bytes: high byte hostid, low byte udid,
                        // so 0x0305 gives hostid 3 and udid 5.
                        int hostid = (beacon.getId2().toInt() >> 8) &0xff;
                        int udid = (beacon.getId2().toInt()      ) &0xff;
                        int batt_info = beacon.getId3().toInt();
                        // The voltage falls as the third identifier's raw value grows; a raw value
                        // of 0 gives Infinity from the double division.
                        double batv = 5070.561678 / batt_info;
                        Log.d("ROBIN-1", "Guard Signal hostid: " + hostid + ", udid: " + udid + ", batt_info: " + batt_info + ", battery voltage: " + batv + "V.");
                        // Parse out which recipe it should write to

                        // If this udid is not in Recipe_all.json, don't record this message
                        final String key = findRecipeKey(hostid, udid);
                        // Seconds since a fixed base instant: Unix seconds minus a constant, the
                        // same time base used for every TimeStamp in this class.
                        final int secFromBasetime = (int)((System.currentTimeMillis() / 1000) - 1483228800);

                        // First, write to TempRecordSource.json, with 0 == bluetooth
                        new Thread() {
                            @Override
                            public void run() {

                                // Runs on its own thread so the file write does not block the
                                // ranging callback; slot 0 is the bluetooth entry.
                                writeTempRecordSource(key, 0, secFromBasetime );

                            }
                        }.start();

                        // The source file is written before this check, so it is updated even when
                        // no active recipe matches; only the broadcast is skipped.
                        if(key.equals("")){
                            continue;
                        }
                        else{
                            // inChargeFlag is always 1 here; the receiver gets the recipe key, the
                            // computed voltage and the signal strength.
                            sendBroadcast(new Intent(guardSignalAction).putExtra("RecipeKey", key).putExtra("voltage", batv).putExtra("rssi", beacon.getRssi()).putExtra("inChargeFlag", 1));
                        }
                    }else{
                        // Rebuilds one 32-bit word from two 16-bit identifiers: id2 is the high
                        // half and id3 the low half.
                        int beaconTemp = (beacon.getId2().toInt()) << 16 | (beacon.getId3().toInt());
                        // Bit layout of the word, high to low: 7 bits hostid (31–25), 5 bits udid
                        // (24–20), 10 bits internal reading (19–10), 10 bits air reading (9–0).
                        int hostid = 0x7f & (beaconTemp >> 25);
                        // Example: hostid 2, udid 3, internal 300, air 250 packs as
                        // (2<<25)|(3<<20)|(300<<10)|250, and these shifts and masks recover 2 and
                        // 3.
                        int udid = 0x1f & (beaconTemp >> 20);

                        // If this udid is not in Recipe_all.json, don't record this message
                        final String key = findRecipeKey(hostid, udid);
                        // Taken on the ranging thread, before the writer thread starts, so the
                        // recorded source time is the time the packet arrived.
                        final int secFromBasetime = (int)((System.currentTimeMillis() / 1000) - 1483228800);

                        // First, write to TempRecordSource.json, with 0 == bluetooth
                        new Thread() {
                            @Override
                            public void run() {

                                writeTempRecordSource(key, 0, secFromBasetime );

                            }
                        }.start();

                        // An empty key means no unfinished recipe in Recipe_all.json has this
                        // hostid and udid, so the packet is dropped after its source time is
                        // written.
                        if(key.equals("")){
                            continue;
                        }else{

                        }

                        // Check out the temperature formatting file
                        File myWriteDir = getApplicationContext().getExternalFilesDir(key);
                        // The per-recipe settings file sits in the external files subdirectory
                        // named after the recipe key.
                        File myFile = new File(myWriteDir, "RecipeSetting.json");
                        // Defaults used when the settings file is missing or fails to parse: unit
                        // 1 (the "subtract 58" scale) and an empty meat name.
                        int TemperatureUnit = 1;
                        String meatName = "";
                        if (myFile.exists()) {
                            byte[] buffer = new byte[(int) myFile.length()];
                            String rawFileString = "";
                            FileInputStream AtTargetTempChecker = null;
                            try {
                                AtTargetTempChecker = new FileInputStream(myFile);
                                AtTargetTempChecker.read(buffer);
                                AtTargetTempChecker.close();
                                rawFileString = new String(buffer);
                                JSONObject rfo = new JSONObject(rawFileString);
                                meatName = rfo.optString("MeatName");
                                // MeatName is read with optString before this getInt, so a missing
                                // TemperatureUnit keeps the meat name but leaves the unit at 1.
                                TemperatureUnit = rfo.getInt("TemperatureUnit");


                            } catch (JSONException e) {
                                e.printStackTrace();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // A probe with a damaged internal sensor reports the full scale, 1023.
                        if (((beaconTemp >> 10) & 0x3ff) == 0x3ff) {
                            // add returns false for a key already seen, so the broadcast and
                            // warning screen appear once per recipe for the life of this service
                            // instance, while every damaged packet is still skipped.
                            if (damagedKeys.add(key)) {
                                sendBroadcast(new Intent(damageAction));
                                startActivity(new Intent(ExtenderService.this, DamageWarningActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        .putExtra("completerecipe", "The meat stick in " + meatName + " is damaged!"));
                            }
                            continue;
                        }
                        // Both raw readings are 10-bit values in 0–1023; 1023 has already been
                        // filtered out above.
                        double InternalTemperature = (beaconTemp >> 10) & 0x3ff;
                        double AirTemperature = beaconTemp & 0x3ff;
                        // Unit 0 maps raw r to (r − 100) / 2, so raw 300 gives 100.0 and raw 250
                        // gives 75.0; any other unit uses r − 58, giving 242 and 192.
                        if(TemperatureUnit == 0){
                            InternalTemperature -= 100;
                            InternalTemperature /= 2.0;
                            AirTemperature -= 100;
                            AirTemperature /= 2.0;
                        }else{
                            InternalTemperature -= 58;
                            AirTemperature -= 58;
                        }

                        // Don't record the temperature if it is very similar to the previous one
                        if (shouldRecordTemperature(key, InternalTemperature, AirTemperature) == false) {
                            // Skips a reading that nearly repeats one recorded within the last 10
                            // seconds, which keeps RecipeDetail.json from growing on every ranging
                            // cycle.
                            continue;
                        }else{

                        }

                        // Appends the reading, refreshes the version file, broadcasts it, and may
                        // post it to the cloud.
                        recordTemperature(key, InternalTemperature, AirTemperature);
                        // Called after the reading is stored, with the recipe key and the
                        // converted internal temperature.
                        EarlyWarningMsgActivity.showIfReached(ExtenderService.this, key, InternalTemperature);

                    }
                }
            }
        });

        // Starts monitoring both regions; entering either one triggers didEnterRegion, which
        // starts ranging.
        try {
            Log.d("Robin", "startMonitoringBeaconsInRegion +++++++++++++++++++++");
            beaconManager.startMonitoringBeaconsInRegion(region1);
            beaconManager.startMonitoringBeaconsInRegion(region2);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps TempRecordSource.json in the recipe's directory as three integer slots (bluetooth,
     * wifi, cloud), and stores tempRecord in the slot picked by dataType 0, 1 or 2. A new or empty
     * file gets zeros in the other two slots; an existing file keeps its other two values. Any
     * other dataType only logs, and on an existing non-empty file it rewrites the same values.
     */
    private void writeTempRecordSource(String key, int dataType, int tempRecord) {
        File myWriteDir = getApplicationContext().getExternalFilesDir(key);
        File myFile = new File(myWriteDir, "TempRecordSource.json");
        JSONObject json_object = null;
        // A missing file and a zero-length file (below) are both written from scratch, because an
        // empty file cannot be parsed as JSON.
        if (!myFile.exists()) {
            if(dataType == 0) {

                try {
                    FileOutputStream fOut = new FileOutputStream(myFile);
                    String tmp = "{\n\t\"bluetooth\":" + tempRecord + ",\n\t\"wifi\":" + "0" + ",\n\t\"cloud\":" + "0" + "\n}";
                    fOut.write(tmp.getBytes());
                    fOut.close();
                } catch (IOException e) {
                    Log.d("ROBIN-1", "write data source failed.");
                }
            }else if(dataType == 1){

                try {
                    FileOutputStream fOut = new FileOutputStream(myFile);
                    String tmp = "{\n\t\"bluetooth\":" + "0" + ",\n\t\"wifi\":" + tempRecord + ",\n\t\"cloud\":" + "0" + "\n}";
                    fOut.write(tmp.getBytes());
                    fOut.close();
                } catch (IOException e) {
                    Log.d("ROBIN-1", "write data source failed.");
                }
            }else if(dataType == 2){
                try {
                    FileOutputStream fOut = new FileOutputStream(myFile);
                    String tmp = "{\n\t\"bluetooth\":" + "0" + ",\n\t\"wifi\":" + "0" + ",\n\t\"cloud\":" + tempRecord + "\n}";
                    fOut.write(tmp.getBytes());
                    fOut.close();
                    } catch (IOException e) {

                    Log.d("ROBIN-1", "write data source failed.");

                }
            }else{

                Log.d("ROBIN-1", "Should not go to here.");

            }
        }
        else{
            // File already exist. Read the file and modify the content.
            if(myFile.length() == 0){
                // Same three templates as the missing-file case: only the chosen slot holds
                // tempRecord.
                if(dataType == 0) {

                    try {
                        FileOutputStream fOut = new FileOutputStream(myFile);
                        String tmp = "{\n\t\"bluetooth\":" + tempRecord + ",\n\t\"wifi\":" + "0" + ",\n\t\"cloud\":" + "0" + "\n}";
                        fOut.write(tmp.getBytes());
                        fOut.close();
                    } catch (IOException e) {
                        Log.d("ROBIN-1", "write data source failed.");
                    }
                }else if(dataType == 1){

                    try {
                        FileOutputStream fOut = new FileOutputStream(myFile);
                        String tmp = "{\n\t\"bluetooth\":" + "0" + ",\n\t\"wifi\":" + tempRecord + ",\n\t\"cloud\":" + "0" + "\n}";
                        fOut.write(tmp.getBytes());
                        fOut.close();
                    } catch (IOException e) {
                        Log.d("ROBIN-1", "write data source failed.");
                    }
                }else if(dataType == 2){
                    try {
                        FileOutputStream fOut = new FileOutputStream(myFile);
                        String tmp = "{\n\t\"bluetooth\":" + "0" + ",\n\t\"wifi\":" + "0" + ",\n\t\"cloud\":" + tempRecord + "\n}";
                        fOut.write(tmp.getBytes());
                        fOut.close();
                    } catch (IOException e) {

                        Log.d("ROBIN-1", "write data source failed.");

                    }
                }else{

                    Log.d("ROBIN-1", "Should not go to here.");

                }
            }else {
                // Read-modify-write: the other two slots are copied from the parsed file, so a
                // missing "wifi" or "cloud" key throws JSONException and leaves the file as it
                // was.
                byte[] buffer = new byte[(int) myFile.length()];
                String rawFileString = "";
                FileInputStream fin = null;
                try {
                    fin = new FileInputStream(myFile);
                    fin.read(buffer);
                    fin.close();
                    rawFileString = new String(buffer);
                    json_object = new JSONObject(rawFileString);

                    String outString = "";
                    // Example: with the file holding bluetooth 10, wifi 20, cloud 30, dataType 0
                    // and tempRecord 99 produce bluetooth 99, wifi 20, cloud 30.
                    if(dataType == 0){
                        outString = "{\n\t\"bluetooth\":" + tempRecord+ ",\n\t\"wifi\":" + json_object.getInt("wifi") + ",\n\t\"cloud\":" + json_object.getInt("cloud") +"\n}";
                    }else if(dataType == 1){
                        outString = "{\n\t\"bluetooth\":" + json_object.getInt("bluetooth") + ",\n\t\"wifi\":" + tempRecord + ",\n\t\"cloud\":" + json_object.getInt("cloud") +"\n}";
                    }else if(dataType ==2){
                        outString = "{\n\t\"bluetooth\":" + json_object.getInt("bluetooth") + ",\n\t\"wifi\":" + json_object.getInt("wifi") + ",\n\t\"cloud\":" + tempRecord +"\n}";
                    }else{
                        // For an unknown dataType all three stored values are copied back
                        // unchanged.
                        Log.d("ROBIN-1", "should not go to here.");
                        outString = "{\n\t\"bluetooth\":" + json_object.getInt("bluetooth") + ",\n\t\"wifi\":" + json_object.getInt("wifi") + ",\n\t\"cloud\":" + json_object.getInt("cloud") +"\n}";
                    }
                    // Opening without append truncates the file, so its whole content becomes
                    // outString.
                    FileOutputStream fOut = new FileOutputStream(myFile);
                    fOut.write(outString.getBytes());
                    fOut.close();


                    
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends one line to ReceiveLog.txt in the app's external files root; the file is never
     * truncated here, so it grows with every ranged beacon.
     */
    private void appendReceiveLog(String str) {
        File myWriteDir = getApplicationContext().getExternalFilesDir(null);
        File myFile = new File(myWriteDir, "ReceiveLog.txt");
        FileOutputStream fOut = null;
        OutputStreamWriter myOutWriter = null;
        String dataLine = str + "\n";
        try {
            // The true flag opens in append mode; without it each call would wipe the earlier
            // lines.
            fOut = new FileOutputStream(myFile, true);
            myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(dataLine);
            myOutWriter.flush();
            myOutWriter.close();
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the startup files before starting the web server, so they already exist when the
     * server starts; a server start failure is only logged, and the announcer is started anyway.
     */
    private void startServices() {
        // StationInfo.json is rewritten on every start, while the recipe and notify files below
        // are created only if missing.
        writeStationInfo();
        createEmptyRecipeFile();
        createEmptyNotifyFile();
        try {
            // Listens on port 1280 from the port field.
            webServer.start();
        } catch (IOException e) {
            Log.d("Robin", "Start Web Server Error!");
            e.printStackTrace();
        }
        // Starts peer announcement with the Wi-Fi address captured in onCreate.
        announcer.start();
    }

    /**
     * Deletes the startup files first, including Recipe_all.json, so any recipe list is removed
     * when the service stops and recreated empty on the next start.
     */
    private void stopServices() {
        deleteStationInfo();
        deleteRecipeFile();
        deleteNotifyFile();
        // The null checks and resets let a second stop call skip the server and announcer.
        if (webServer != null) {
            webServer.stop();
            webServer = null;
        }

        if (announcer != null) {
            announcer.stop();
            announcer = null;
        }

        try {
            // Builds regions with the same unique ids used in onBeaconServiceConnect, but null
            // identifiers, to stop ranging in each.
            beaconManager.stopRangingBeaconsInRegion(new Region("myBeaons", null, null, null));
            beaconManager.stopRangingBeaconsInRegion(new Region("myBeaons2", null, null, null));
        } catch (RemoteException e) {
            Log.i("Robin", "RemoteException = " + e.toString());
        }
        Log.d("Robin", "beaconManager.unbind !!");
        // Releases the binding made in onCreate.
        beaconManager.unbind(this);
    }

    /**
     * Port for the web server built in onCreate; a change here only takes effect when the service
     * is created again.
     */
    int port = 1280;
    private RecipeWebServer webServer;
    private PeerBroadcastReceiver announcer;
    /**
     * Static, so isRunning can be queried without a service instance; this class only reads and
     * writes it through the two accessors below.
     */
    private static boolean running = false;
    private WifiManager wifiManager;
    /**
     * Written as ExtenderVersion into StationInfo.json.
     */
    private final String version = "2.1.10";
    private static final Object lock = new Object();
    private BeaconManager beaconManager;

    /**
     * Returns whatever was last passed to setRunning; it is false until setRunning(true) is
     * called.
     */
    public static boolean isRunning() {
        return running;
    }

    public static void setRunning(boolean isRunning) {
        running = isRunning;
    }

    /**
     * Overwrites StationInfo.json in the external files root with the model type, company id and
     * the version field; a write failure is only logged.
     */
    private void writeStationInfo() {
        File myWriteDir = getApplicationContext().getExternalFilesDir(null);
        File createStationInfo = new File(myWriteDir, "StationInfo.json");

        try {
            FileOutputStream fOut = new FileOutputStream(createStationInfo);
            String tmp = "{\n" +
                    "\"ModelType\":1,\n" +
                    "\"CompanyID\":\"002\",\n" +
                    "\"ExtenderVersion\":\"" + version + "\"\n}";
            fOut.write(tmp.getBytes());
            fOut.close();
        } catch (IOException e) {
            Log.d("STATION_INFO", "Error creating StationInfo.json");
        }
    }


    /**
     * Creates Recipe_all.json with an empty "Recipe" array only when the file is missing, so an
     * existing recipe list is kept; findRecipeKey and recordTemperature read this file.
     */
    private void createEmptyRecipeFile() {
        File myWriteDir = getApplicationContext().getExternalFilesDir(null);
        File recipe_all = new File(myWriteDir, "Recipe_all.json");
        // Checks existence first so that a list written while the service was running is not
        // emptied.
        if (!recipe_all.exists()) {
            try {
                FileOutputStream fOut = new FileOutputStream(recipe_all);
                String tmp = "{\n" +
                        "\t\"Recipe\":[\n" +
                        "\t]\n" +
                        "}";
                fOut.write(tmp.getBytes());
                fOut.close();
            } catch (IOException e) {
                Log.d("Robin", "Error creating empty Recipe_all.json");
            }
        }
    }

    /**
     * Same pattern as the recipe file, but in the "Mobile" subdirectory with an empty "Mobile"
     * array.
     */
    private void createEmptyNotifyFile() {
        File myWriteDir = getApplicationContext().getExternalFilesDir("Mobile");
        File notify = new File(myWriteDir, "Notify.json");
        if (!notify.exists()) {
            try {
                FileOutputStream fOut = new FileOutputStream(notify);
                String tmp = "{\n" +
                        "\t\"Mobile\":[\n" +
                        "\t]\n" +
                        "}";
                fOut.write(tmp.getBytes());
                fOut.close();
            } catch (IOException e) {
                Log.d("Robin", "Error creating empty Notify.json");
            }
        }
    }

    /**
     * Removes StationInfo.json on shutdown; the delete result is ignored.
     */
    private void deleteStationInfo() {
        File myWriteDir = getApplicationContext().getExternalFilesDir(null);
        File stationInfo = new File(myWriteDir, "StationInfo.json");
        if (stationInfo.exists())
            stationInfo.delete();
    }

    /**
     * Deleting this file on shutdown is what lets createEmptyRecipeFile start the next run with an
     * empty list.
     */
    private void deleteRecipeFile() {
        File myWriteDir = getApplicationContext().getExternalFilesDir(null);
        File recipe_all = new File(myWriteDir, "Recipe_all.json");
        if (recipe_all.exists())
            recipe_all.delete();
    }

    /**
     * Removes Notify.json from the "Mobile" subdirectory.
     */
    private void deleteNotifyFile() {
        File myWriteDir = getApplicationContext().getExternalFilesDir("Mobile");
        File notify = new File(myWriteDir, "Notify.json");
        if (notify.exists())
            notify.delete();
    }

    /**
     * Action strings used as Intent actions: GetNowCooking and needtosendtempBr come from
     * recordTemperature, and the guard, damage and no-signal actions come from the beacon
     * callbacks.
     */
    private final String getNowCookingAction = "GetNowCooking";
    private final String sendTempAction = "needtosendtempBr";
    private final String guardSignalAction = "notifygetguardsignalBr";
    private final String damageAction = "DamageMeatStick";
    private final String noSignalAction = "noSignalBr";
    /**
     * Recipe keys already reported as damaged; it is cleared only when the service instance is
     * recreated.
     */
    private final HashSet<String> damagedKeys = new HashSet<>();

    LocalBinder binder = new LocalBinder();
    String beaconInfo = "";
    String lastMessage = "";
    Handler handler = new Handler();
    private final String modifySettingAction = "ModifySetting";
    private SharedPreferences preferences;

    /**
     * Scans Recipe_all.json in order and returns the RecipeKey of the first entry whose HostID and
     * UDID match and whose EndOfCooking is 0. It returns "" when none matches, when the file is
     * missing or unreadable, or when any entry before a match lacks a required key.
     */
    private String findRecipeKey(int hostid, int udid) {
        String ret = "";
        File myWriteDir = getApplicationContext().getExternalFilesDir(null);
        File recipeAll = new File(myWriteDir, "Recipe_all.json");
        // The buffer is sized from the file length; a missing file gives length 0, and opening the
        // stream then throws FileNotFoundException, which yields "".
        byte[] buffer = new byte[(int) recipeAll.length()];
        String rawFileString = "";
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(recipeAll);
            fin.read(buffer);
            fin.close();
            rawFileString = new String(buffer);
            JSONObject rfo = new JSONObject(rawFileString);
            JSONArray recipeArray = rfo.getJSONArray("Recipe");
            for (int j = 0; j < recipeArray.length(); j++) {
                JSONObject recipe = recipeArray.getJSONObject(j);
                String key = recipe.getString("RecipeKey");
                int inUse = recipe.getInt("HostID");
                int isMaster = recipe.getInt("UDID");
                int endOrNot = recipe.getInt("EndOfCooking");
                // Finished recipes (EndOfCooking not 0) are skipped, so a probe id can be reused
                // by a newer recipe in the list.
                if (inUse == hostid && isMaster == udid && endOrNot == 0) {
                    ret = key;
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            Log.d("Robin", "File Not Found: Recipe_all.json");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("Robin", "IOException when reading Recipe_all.json");
            e.printStackTrace();
        } catch (JSONException e) {
            Log.d("Robin", "Json Exception when parsing Recipe_all.json");
            e.printStackTrace();
        }
        // Callers treat "" as "no active recipe" and skip recording.
        return ret;
    }

    /**
     * Returns false, meaning "skip", only when some entry in RecipeDetail.json has a TimeStamp
     * less than 10 seconds old and both temperatures within 0.1 of the new ones. A missing, empty
     * or unparsable file returns true.
     */
    private boolean shouldRecordTemperature(String RecipeKey, double InternalTemp, double AirTemp) {
        File myWriteDir = getApplicationContext().getExternalFilesDir(RecipeKey);
        File myFile = new File(myWriteDir, "RecipeDetail.json");
        // Same time base as the TimeStamp values stored by recordTemperature, so the two can be
        // subtracted directly.
        int now_timestamp = (int) ((System.currentTimeMillis() / 1000) - 1483228800);

        if (myFile.exists() && (myFile.length() > 0)) {
            byte[] buffer = new byte[(int) myFile.length()];
            String rawFileString = "";
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(myFile);
                fin.read(buffer);
                fin.close();
                rawFileString = new String(buffer);
                JSONObject rfo = new JSONObject(rawFileString);
                JSONArray detailInfo = rfo.getJSONArray("RecipeDetailInfo");
                for (int j = 0; j < detailInfo.length(); j++) {
                    int timeStamp = detailInfo.getJSONObject(j).getInt("TimeStamp");
                    if ((now_timestamp - timeStamp) < 10) { // See if there is any record in past 10 seconds
                        double latest_itemp = Double.parseDouble(detailInfo.getJSONObject(j).getString("InternalTemperature"));
                        double latest_atemp = Double.parseDouble(detailInfo.getJSONObject(j).getString("AirTemperature"));
                        double diff_itemp = InternalTemp - latest_itemp;
                        double diff_atemp = AirTemp - latest_atemp;
                        // The bounds are strict: with a stored 100.0 and a new 100.05 the
                        // difference 0.05 skips the reading, while 100.1 falls outside the range
                        // and is recorded.
                        if (diff_itemp < 0.1 && diff_itemp > -0.1 && diff_atemp < 0.1 && diff_atemp > -0.1) {
                            return false;
                        }
                    }
                }
            } catch (JSONException e) {
            } catch (IOException e) {
            }
        }
        // Parse errors are swallowed, so a corrupt file never blocks recording.
        return true;
    }

    /**
     * Cloud updates not yet confirmed, one object per recipe key, each holding its detail entries;
     * it is replaced with an empty array only when the server answers Result 1.
     */
    private JSONArray pendingDetailUpdates = new JSONArray();

    /**
     * Records one reading in four steps, and the order matters: first RecipeDetail.json is
     * rewritten with the new entry appended, then RecipeVersion.json is rebuilt (its target
     * estimate reads the just-updated detail file), then two broadcasts go out, and last a synced
     * master posts the pending updates.
     */
    private void recordTemperature(String RecipeKey, double InternalTemp, double AirTemp) {
        File myWriteDir = getApplicationContext().getExternalFilesDir(RecipeKey);
        File myFile = new File(myWriteDir, "RecipeDetail.json");
        File myVersionFile = new File(myWriteDir, "RecipeVersion.json");
        int recipeVersion = 0;
        // The same seconds-since-base value is kept as a string for the JSON text and as an int
        // for the bundle and the cloud payload.
        Long now_timestamp = (System.currentTimeMillis() / 1000) - 1483228800;
        String now_timestamp_string = now_timestamp.toString();
        int iNow_timestamp = Integer.parseInt(now_timestamp_string);
        int initialTimeStamp = 0;
        int targetTimeStamp = 0;
        // Only an existing detail file is appended to; if it is missing, no detail entry is
        // written, although the version file and broadcasts still follow.
        if (myFile.exists()) {
            byte[] buffer = new byte[(int) myFile.length()];
            String rawFileString = "";
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(myFile);
                fin.read(buffer);
                fin.close();
                rawFileString = new String(buffer);
                JSONObject rfo = new JSONObject(rawFileString);
                JSONArray detailInfo = rfo.getJSONArray("RecipeDetailInfo");
                StringBuilder sb_out = new StringBuilder();
                sb_out.append("{\n\t\"RecipeDetailInfo\":[\n");
                // Re-serialises each existing entry by hand, so any field other than TimeStamp and
                // the two temperature strings is dropped on rewrite.
                for (int j = 0; j < detailInfo.length(); j++) {
                    JSONObject curInfo = detailInfo.getJSONObject(j);
                    int timeStamp = curInfo.getInt("TimeStamp");
                    String ati = curInfo.getString("AirTemperature");
                    String iti = curInfo.getString("InternalTemperature");
                    sb_out.append("\t\t{\n\t\t\t\"TimeStamp\":" + timeStamp + ",\n\t\t\t\"AirTemperature\":\"" + ati + "\",\n\t\t\t\"InternalTemperature\":\"" + iti + "\"\n\t\t},\n");
                }
                // Temperatures are stored as quoted strings of the full double; readers parse them
                // back with Double.parseDouble.
                sb_out.append("\t\t{\n\t\t\t\"TimeStamp\":" + now_timestamp_string + ",\n\t\t\t\"AirTemperature\":\"" + AirTemp + "\",\n\t\t\t\"InternalTemperature\":\"" + InternalTemp + "\"\n\t\t}\n");
                sb_out.append("\t]\n}");
                // Truncates and rewrites the whole file; a parse failure above skips the write and
                // keeps the old content.
                FileOutputStream fOut = new FileOutputStream(myFile);
                fOut.write(sb_out.toString().getBytes());
                fOut.close();
                Log.d("Robin", "Record logged! Timestamp: " + now_timestamp_string);
                Intent sendIntent = new Intent();
            } catch (JSONException e) {
            } catch (IOException e) {
            }
        }
        // The version file is only updated when it already exists; after this step it holds just
        // the newest reading, not the full history.
        if (myVersionFile.exists()) {
            byte[] buffer = new byte[(int) myVersionFile.length()];
            String rawFileString = "";
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(myVersionFile);
                fin.read(buffer);
                fin.close();
                rawFileString = new String(buffer);
                JSONObject rfo = new JSONObject(rawFileString);

                // A missing RecipeVersion, InitialTimeStamp or TargetTimeStamp throws here and the
                // version file keeps its old content.
                recipeVersion = rfo.getInt("RecipeVersion");
                initialTimeStamp = rfo.getInt("InitialTimeStamp");
                targetTimeStamp = rfo.getInt("TargetTimeStamp");

                // Returns the AtTarget temperature when enough progress has been made, otherwise
                // −1.
                int returnTargetReached = checkTargetReached(RecipeKey);
                // Without enough progress the target time is InitialTimeStamp plus the TimeToCook
                // read from RecipeSetting.json; for example 1000 plus 3600 gives 4600.
                if(returnTargetReached < 0){
                    // did not reach target, use TimeToCook to be the targetTimeStamp.
                    File myFileS = new File(myWriteDir, "RecipeSetting.json");
                    byte[] bufferS = new byte[(int) myFileS.length()];
                    FileInputStream finS = null;
                    finS = new FileInputStream(myFileS);
                    finS.read(bufferS);
                    finS.close();
                    String rawFileStringS = new String(bufferS);
                    JSONObject settingInfoS = new JSONObject(rawFileStringS);
                    targetTimeStamp = settingInfoS.getInt("TimeToCook") + initialTimeStamp;
                }else{
                    // The target temperature from checkTargetReached goes in, and seconds until it
                    // is reached come out, or −1 (or 0) when no usable rise is found.
                    int estimatedTime = estimateTimeToTarget(RecipeKey, returnTargetReached); // returnTargetReached is the targetTemp
                    if(estimatedTime > 0){
                        // found valid prediction, use it as the targetTimeStamp
                        int now_timestamp2 = (int)((System.currentTimeMillis() / 1000) - 1483228800);
                        // Example: now 50000 with an estimate of 500 seconds gives TargetTimeStamp
                        // 50500.
                        targetTimeStamp = now_timestamp2 + estimatedTime;
                    }else{
                        // use TimeToCook as the targetTimeStamp
                        File myFileS = new File(myWriteDir, "RecipeSetting.json");
                        byte[] bufferS = new byte[(int) myFileS.length()];
                        FileInputStream finS = null;
                        finS = new FileInputStream(myFileS);
                        finS.read(bufferS);
                        finS.close();
                        String rawFileStringS = new String(bufferS);
                        JSONObject settingInfoS = new JSONObject(rawFileStringS);
                        // With a progress reading but no usable estimate, the code falls back to
                        // the same TimeToCook rule.
                        targetTimeStamp = settingInfoS.getInt("TimeToCook") + initialTimeStamp;
                    }
                }

                // Written after every successful reading, so RecipeVersion goes up by one per
                // recorded sample.
                FileOutputStream fOut = new FileOutputStream(myVersionFile);
                String tmp = "{\n" +
                        "\t\"RecipeVersion\":" + (recipeVersion + 1) + ",\n" +
                        "\t\"InitialTimeStamp\":" + initialTimeStamp + ",\n" +
                        "\t\"TargetTimeStamp\":" + targetTimeStamp + ",\n" +
                        "\t\"RecipeDetailInfo\":[\n" +
                        "\t\t{\n" +
                        "\t\t\t\"TimeStamp\":" + now_timestamp_string + ",\n" +
                        "\t\t\t\"AirTemperature\":\"" + AirTemp + "\",\n" +
                        "\t\t\t\"InternalTemperature\":\"" + InternalTemp + "\"\n" +
                        "\t\t}\n" +
                        "\t]\n}";
                fOut.write(tmp.getBytes());
                fOut.close();
            } catch (JSONException e) {
                Log.d("Robin", "Parsing json file error.");
            } catch (IOException e) {
            }
        }
        // GetNowCooking carries no extras; the temperature broadcast below carries the key,
        // timestamp and both temperatures.
        sendBroadcast(new Intent(getNowCookingAction));
        Intent sendIntent = new Intent(sendTempAction);
        Bundle bundle = new Bundle();
        bundle.putString("RecipeKey", RecipeKey);
        bundle.putInt("TimeStamp", iNow_timestamp);
        bundle.putDouble("AirTemperature", AirTemp);
        bundle.putDouble("InternalTemperature", InternalTemp);
        sendIntent.putExtras(bundle);
        sendBroadcast(sendIntent);

        // Sync is true only when the recipe's entry in Recipe_all.json has Sync equal to 1; a
        // missing file or a parse error leaves it false.
        boolean sync = false;
        File myWriteDirX = getApplicationContext().getExternalFilesDir(null);
        File recipe_all = new File(myWriteDirX, "Recipe_all.json");
        if (recipe_all.exists()) {
            byte[] buffer = new byte[(int) recipe_all.length()];
            String rawFileString = "";
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(recipe_all);
                fin.read(buffer);
                fin.close();
                rawFileString = new String(buffer);
                JSONObject rfo = new JSONObject(rawFileString);
                JSONArray RecipeArray = rfo.getJSONArray("Recipe");
                for (int i = 0; i < RecipeArray.length(); i++) {
                    Log.d("Robin", "RecipeKey is " + RecipeArray.getJSONObject(i).getString("RecipeKey") + ", and Sync is " + RecipeArray.getJSONObject(i).getInt("Sync"));
                    // Later entries with the same key can also set sync; once true, it stays true.
                    if (RecipeArray.getJSONObject(i).getString("RecipeKey").equals(RecipeKey) && RecipeArray.getJSONObject(i).getInt("Sync") == 1)
                        sync = true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        Log.d("Robin", "Sync is --> " + sync);

        // Only a device flagged as master in preferences uploads; other devices just record
        // locally.
        boolean isMaster = preferences.getBoolean("isMaster", false);

        // Merges the reading into pendingDetailUpdates (appending to that recipe's entry or adding
        // a new one), then posts the whole pending array, so readings from earlier failed posts
        // are sent again.
        if (sync && isMaster) {
            JSONObject updateDetailObject = new JSONObject();
            boolean alreadyExistInPendingUpdates = false;
            // At most one pending object per recipe key, because the loop stops at the first
            // match.
            for (int i = 0; i < pendingDetailUpdates.length(); i++) {

                try {
                    if (pendingDetailUpdates.getJSONObject(i).getString("RecipeKey").equals(RecipeKey)) {
                        JSONArray pendingRecipeDetailInfo = pendingDetailUpdates.getJSONObject(i).getJSONArray("RecipeDetailInfo");
                        JSONObject newInfo = new JSONObject();

                        // The pending object's version is moved to the one just written to the
                        // version file.
                        pendingDetailUpdates.getJSONObject(i).put("RecipeVersion", recipeVersion + 1);

                        newInfo.put("TimeStamp", Integer.parseInt(now_timestamp_string));
                        newInfo.put("AirTemperature", String.format("%.1f", AirTemp));
                        newInfo.put("InternalTemperature", String.format("%.1f", InternalTemp));
                        pendingRecipeDetailInfo.put(newInfo);
                        updateDetailObject.put("UpdateRecipeDetailInfo", pendingDetailUpdates);
                        Log.d("ROBIN", "UPDATE_DETAIL: " + updateDetailObject.toString());
                        alreadyExistInPendingUpdates = true;
                        break;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The first pending reading for a key carries the version, initial and target
            // timestamps; later merges update only the version.
            if (!alreadyExistInPendingUpdates) {
                try {


                    JSONObject detailInfoObject = new JSONObject();
                    detailInfoObject.put("TimeStamp", Integer.parseInt(now_timestamp_string));
                    detailInfoObject.put("AirTemperature", String.format("%.1f", AirTemp));
                    detailInfoObject.put("InternalTemperature", String.format("%.1f", InternalTemp));
                    JSONArray RecipeDetailInfo = new JSONArray();
                    RecipeDetailInfo.put(detailInfoObject);
                    JSONObject recipeDetailUpdate = new JSONObject();
                    recipeDetailUpdate.put("RecipeKey", RecipeKey);
                    recipeDetailUpdate.put("RecipeVersion", recipeVersion + 1);
                    recipeDetailUpdate.put("InitialTimeStamp", initialTimeStamp);
                    recipeDetailUpdate.put("TargetTimeStamp", targetTimeStamp);
                    recipeDetailUpdate.put("RecipeDetailInfo", RecipeDetailInfo);

                    // The cloud payload rounds temperatures to one decimal as strings, unlike the
                    // full-precision local file.
                    pendingDetailUpdates.put(recipeDetailUpdate);
                    updateDetailObject.put("UpdateRecipeDetailInfo", pendingDetailUpdates);
                    Log.d("ROBIN", "UPDATE_DETAIL: " + updateDetailObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Uses a shared request queue taken from VolleyQueueHolder with this service as the
            // context.
            RequestQueue queue = VolleyQueueHolder.getInstance(this).getRequestQueue();
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                    "https://recipe-api.example/UpdateRecipeDetailInfo",
                    updateDetailObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("Robin", "Volley response --> " + response.toString());
                            try {
                                int r = response.getInt("Result");
                                if (r == 1) {
                                    Log.d("Robin", "Temperatures update to cloud success.");
                                    // Clears the whole queue only on Result 1; any other result or
                                    // a network error keeps the readings for the next post.
                                    pendingDetailUpdates = new JSONArray();
                                } else {
                                    Log.d("Robin", "Temperatures update to cloud failed.");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("Robin", "There is a volley error --> " + error.toString());
                        }
                    }
            ) {

            };

            jsObjRequest.setShouldCache(false);
            // 20-second timeout with no retries; the next recorded reading re-sends the pending
            // data instead.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
            queue.add(jsObjRequest);
            Log.d("Robin", "Volley post --> " + updateDetailObject.toString());
        }
    }

    /**
     * Returns RecipeSetting.json's AtTarget temperature when the latest internal temperature has
     * risen far enough from the first one, and −1 otherwise. It needs at least 6 detail entries
     * and a non-empty settings file. How far is far enough depends on CookingType.
     */
    private int checkTargetReached(String RecipeKey) {
        File myWriteDir = getApplicationContext().getExternalFilesDir(RecipeKey);
        File myFile = new File(myWriteDir, "RecipeDetail.json");
        File myFileSetting = new File(myWriteDir, "RecipeSetting.json");
        File myFileMinusOne = new File(myWriteDir, "ReturnMinusOne.txt");

        // Stays −1 on any failure; the caller treats −1 as "use TimeToCook".
        int retTarget = -1; // -1 means invalid
        double EndTempAvg = 0;
        double FirstTempAvg = 0;
        if ((myFile.exists()) && (myFile.length() > 0)) {
            byte[] buffer = new byte[(int) myFile.length()];
            String rawFileString = "";
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(myFile);
                fin.read(buffer);
                fin.close();
                rawFileString = new String(buffer);
                JSONObject rfo = new JSONObject(rawFileString);
                JSONArray detailInfo = rfo.getJSONArray("RecipeDetailInfo");
                // Fewer than 6 readings count as too early to judge progress.
                if (detailInfo.length() < 6)
                    return -1;
                else {
                    // Compares the newest entry with the oldest entry; despite the names, no
                    // averaging takes place.
                    EndTempAvg = Double.parseDouble(detailInfo.getJSONObject(detailInfo.length() - 1).getString("InternalTemperature"));
                    FirstTempAvg = Double.parseDouble(detailInfo.getJSONObject(0).getString("InternalTemperature"));

                }
            } catch (JSONException e) {
                e.printStackTrace();
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        } else {

            return -1;
        }

        if ((myFileSetting.exists()) && (myFileSetting.length() > 0)) {
            byte[] buffer = new byte[(int) myFileSetting.length()];
            String rawFileString = "";
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(myFileSetting);
                fin.read(buffer);
                fin.close();
                rawFileString = new String(buffer);
                JSONObject rfo = new JSONObject(rawFileString);

                // A settings file without CookingType throws after AtTarget is read, and the catch
                // then resets the result to −1.
                retTarget = rfo.getInt("AtTarget");
                int cookingType = rfo.getInt("CookingType");

                // The required progress towards the target depends on the cooking type
                if (cookingType == 0) {
                    // Type 0 needs the halfway point: with first 20 and target 60, the last
                    // reading must be at least 40.
                    if (EndTempAvg * 2 < retTarget + FirstTempAvg) {
                        retTarget = -1;
                    }

                } else if (cookingType == 1) {
                    // Type 1 needs one third of the rise: with first 20 and target 60, at least
                    // 33.33.
                    if (EndTempAvg < FirstTempAvg + (retTarget - FirstTempAvg) / 3f) {
                        retTarget = -1;
                    }

                } else if (cookingType == 2) {
                    // Type 2 needs two thirds of the rise: with first 20 and target 60, at least
                    // 46.67.
                    if (EndTempAvg < FirstTempAvg + ((double) retTarget - FirstTempAvg) * 2.0 / 3.0) {
                        retTarget = -1;
                    }
                } else {
                    // any other cooking type
                    if (EndTempAvg * 2 < retTarget + FirstTempAvg) {
                        retTarget = -1;
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
                retTarget = -1;
            } catch (IOException e) {
                e.printStackTrace();
                retTarget = -1;
            }
        } else {

            return -1;

        }
        // AtTarget is passed through unchanged when the progress test passes.
        return retTarget;
    }



    /**
     * Estimates the seconds needed for the internal temperature to reach retTarget from a smoothed
     * recent slope in RecipeDetail.json. It returns −1 when retTarget is −1 or the slope is
     * negative, and −1 on parse errors.
     */
    private int estimateTimeToTarget(String RecipeKey, int retTarget){
        File myWriteDir = getApplicationContext().getExternalFilesDir(RecipeKey);
        File myFile = new File(myWriteDir, "RecipeDetail.json");
        int retTime = -1; // -1 means invalid

        if (myFile.exists()) {
            byte[] buffer = new byte[(int) myFile.length()];
            String rawFileString = "";
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(myFile);
                fin.read(buffer);
                fin.close();
                rawFileString = new String(buffer);
                JSONObject rfo = new JSONObject(rawFileString);
                JSONArray detailInfo = rfo.getJSONArray("RecipeDetailInfo");
                // Six anchors: anchors[0] is the newest distinct temperature, with older ones
                // after it.
                double anchors[] = new double[6];
                int anchor_times[] = new int[6];
                for(int i = 0; i < 6; i ++){
                    anchors[i] = 0;
                }

                int anchorPoint = 0;
                // Walks from the newest entry to the oldest; a run of readings within 0.1 of the
                // current anchor merges into it, and the anchor's time moves back to the oldest
                // reading in the run.
                for(int j = detailInfo.length() - 1; j >= 0 ; j--){
                    if(j == (detailInfo.length() - 1)){
                        anchors[anchorPoint] = Double.parseDouble(detailInfo.getJSONObject(j).getString("InternalTemperature"));
                        anchor_times[anchorPoint] = detailInfo.getJSONObject(j).getInt("TimeStamp");
                    }else{
                        double temptemp = Double.parseDouble(detailInfo.getJSONObject(j).getString("InternalTemperature"));
                        if(temptemp - anchors[anchorPoint] < 0.1 && temptemp - anchors[anchorPoint] > -0.1 ){
                            // do nothing, as this point is close enough to the anchor.
                            anchor_times[anchorPoint] = detailInfo.getJSONObject(j).getInt("TimeStamp");
                        }else{
                            // move on to next anchor point
                            anchorPoint++;
                            // Stops after six anchors, so only the most recent history feeds the
                            // slope.
                            if(anchorPoint >= 6)
                                break;
                            anchors[anchorPoint] = Double.parseDouble(detailInfo.getJSONObject(j).getString("InternalTemperature"));
                            anchor_times[anchorPoint] = detailInfo.getJSONObject(j).getInt("TimeStamp");
                        }
                    }
                }

                Log.d("TEMP_DEBUG", "Temperatures: " + anchors[0]+", " + anchors[1]+", " + anchors[2]+", " + anchors[3]+", " + anchors[4]+", " + anchors[5]);
                Log.d("TEMP_DEBUG", "Timestamps: " + anchor_times[0]+", " + anchor_times[1]+", " + anchor_times[2]+", " + anchor_times[3]+", " + anchor_times[4]+", " + anchor_times[5]);

                // Each slope is the change in temperature per second between neighbouring anchors,
                // newer minus older.
                double slope0 = (anchors[0] - anchors[1]) / (anchor_times[0] - anchor_times[1]);
                double slope1 = (anchors[1] - anchors[2]) / (anchor_times[1] - anchor_times[2]);
                double slope2 = (anchors[2] - anchors[3]) / (anchor_times[2] - anchor_times[3]);
                double slope3 = (anchors[3] - anchors[4]) / (anchor_times[3] - anchor_times[4]);
                double slope4 = (anchors[4] - anchors[5]) / (anchor_times[4] - anchor_times[5]);
                // The bracketed differences telescope to slope4 − slope0, so finalSlope = slope0 −
                // (slope4 − slope0)/4. For example, anchors 50, 48, 46, 44, 42, 40 at times 1000,
                // 900, …, 500 give every slope 0.02 and a finalSlope of 0.02.
                double finalSlope = slope0 - ((slope4 - slope3) + ((slope2 - slope1) + (slope1 - slope0) + (slope3 - slope2))) / 4.0;

                // Checked after the file is parsed, so a −1 target still reads the file but never
                // produces an estimate.
                if(retTarget == -1)
                    return -1;

                if(finalSlope < 0){
                    return -1;
                }else{
                    // Seconds to go: (target − newest temperature) / slope; with target 60 and the
                    // example above, (60 − 50) / 0.02 = 500. The result truncates toward zero.
                    retTime = (int)(((double)retTarget - (double)anchors[0]) / finalSlope);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // Still −1 when the detail file is missing.
        return retTime;
    }
}
