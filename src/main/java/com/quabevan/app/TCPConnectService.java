/*
 * Runs as a background Android service that links this device over TCP port 1281 with peer devices
 * whose IPv4 addresses share its first three octets, relays local temperature and guard-signal
 * broadcasts to them, and stores the temperature records they send into per-recipe JSON files.
 * onCreate reads the Wi-Fi address and sizes per-host arrays indexed by the peer's last octet,
 * then starts a server listener, a discovery scan, block scanners and repeating subnet scanners.
 * Each connection gets a ClientHandler thread that cuts the byte stream into brace-balanced JSON
 * messages and passes them to handleMessage. Master election state lives in SharedPreferences keys
 * "masterhost" and "isMaster", and a heartbeat thread probes silent peers every 5 seconds. Writes
 * to Recipe_all.json wait on and then set ExtenderService's running flag.
 */
package com.quabevan.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.Formatter;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state is reached from the main thread (receivers, handler runnables), the heartbeat
 * thread, scanner threads and one reader thread per peer, all through plain unsynchronized fields
 * and arrays.
 */
public class TCPConnectService extends Service {
    /**
     * Indexed by the peer's last IPv4 octet, 0 to 254; a non-null entry means a live connection
     * and is what broadcastConnections and determineNewMaster look at. Entries are set by the
     * ClientHandler constructor and cleared by closeClient, ClientHandler cleanup, failed connects
     * and onDestroy.
     */
    private static Socket[] sockets;
    /**
     * Dotted parts of the local IPv4 address; parts 0 to 2 form the subnet prefix for scans and
     * HTTP downloads, and part 3 is this device's own index. Without Wi-Fi, onCreate fills it with
     * four "1" strings so code that reads it still parses.
     */
    private static  String[] localIpParts;
    /**
     * Indexed like sockets and created in the ClientHandler constructor; a non-null writer is the
     * test every sender loop uses to decide whether a host is connected.
     */
    private  PrintWriter[] writers; // output streams for each client
    boolean serverRunning; // keeps the server socket accept loop running
    boolean running; // keeps the heartbeat thread running
    private String localIp = null;
    boolean serviceActive; // keeps the subnet scanner threads running
    /**
     * Both the listening ServerSocket and every outgoing connect use this port, so all peers must
     * listen on the same number; recipe files are fetched over HTTP on port 1280 instead.
     */
    private int port = 1281;
    /**
     * Set to true before the slow connect or on accept, so scanners, HostConnector and
     * ServerListener skip an index that is already linked or being linked; cleared again on
     * connect failure, closeClient and ClientHandler cleanup.
     */
    boolean[] hostConnecting; // boolean array for host connection status.
    private boolean wifiEnabled;
    /**
     * Becomes true only after all 26 block scanner threads have been joined; broadcastRecipeInfo
     * polls it before sending code 103 so the message reaches the hosts found by the first scan.
     */
    private boolean scanComplete;
    private WifiManager wifiManager; // system service for WiFi radio control
    private ServerSocket serverSocket;
    private ArrayList<Socket> clientSockets = new ArrayList<>();
    int[] timeoutCounts; // array of integer to indicate failure times of bi-directional synchronous communication.
    boolean[] hostResponded; // use to determine if one host is still connected
    /**
     * -1 until the first welcome message from that host is handled; handleMessage uses -1 to tell
     * a first welcome, which may change the master, from a repeated one, which only gets a
     * heartbeat probe.
     */
    private int[] hostModelTypes; // represent host model type in int format
    /**
     * Holds "masterhost" (the master's last octet, or -1 when none is known) and "isMaster"; read
     * and written by many threads and read by other components via the same "sharedVariables"
     * file.
     */
    private SharedPreferences prefs;
    private boolean ready;
    /**
     * Created by the field initializer, so it binds to the Looper of the thread that constructs
     * the service (the main thread); runnables posted to it run there.
     */
    Handler handler = new Handler();
    NetworkScanner discovery;
    BroadcastReceiver temperatureReceiver;
    BroadcastReceiver guardSignalReceiver;
    Thread listenerThread;
    Thread[] connectionThreads;
    Thread[] scanThreads;
    Thread[] subnetThreads;
    /**
     * Cloud upload batch grouped per recipe: each entry holds a RecipeKey, version, timestamps and
     * a growing RecipeDetailInfo array; the whole batch is posted on every synced record and
     * replaced by an empty array only after a reply with Result 1.
     */
    private JSONArray pendingTemperatures = new JSONArray();
    /**
     * Broadcast after each recorded temperature and whenever this device becomes master.
     */
    private final String nowCookingAction = "GetNowCooking";
    /**
     * Incoming broadcast whose extras carry one temperature record to forward as operation code
     * 100.
     */
    private final String sendTempAction = "needtosendtempBr";
    /**
     * Incoming broadcast whose extras carry a recipe key and battery voltage to forward as
     * operation code 105.
     */
    private final String guardSignalAction = "notifygetguardsignalBr";
    /**
     * Outgoing broadcast carrying the human-readable connection list in the "connections" extra.
     */
    private final String connectionsAction = "connectionsBr";


    /**
     * Resets master state, registers both relay receivers, then either starts the whole network
     * stack (Wi-Fi on) or marks this device as master with no peers (Wi-Fi off). Network objects
     * exist only on the Wi-Fi path, which is why later code checks writers and hostConnecting for
     * null.
     */
    @Override
    public void onCreate() {
        // get SharedPreference
        prefs = this.getSharedPreferences("sharedVariables", MODE_PRIVATE);
        // Clearing masterhost at creation matters because determineInitialMaster treats -1 as "no
        // master known yet"; a value left from an earlier run would make this device stay a slave
        // of a host that may no longer exist.
        prefs.edit().putInt("masterhost", -1).apply();
        prefs.edit().putBoolean("isMaster", false).apply();
        serviceActive = true; // set service active to true at creation.
        ready = false;
        // forwards temperature records to every connected host
        temperatureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(sendTempAction)) {
                    // Extras are read by key; a missing double or int extra yields 0 from the
                    // Bundle getters, and the record is still sent.
                    String recipekey = intent.getExtras().getString("RecipeKey");
                    int timestamp = intent.getExtras().getInt("TimeStamp");
                    double air = intent.getExtras().getDouble("AirTemperature");
                    double internal = intent.getExtras().getDouble("InternalTemperature");
                    // The JSON text is assembled by hand in the same shape handleMessage parses
                    // for code 100; temperatures are sent as strings with one decimal, e.g. an air
                    // value of 72.46 goes out as "72.5".
                    final String msg = "{\n" +
                            "\t\"OperationCode\":100,\n" +
                            "\t\"UpdateRecipeDetailInfo\":[\n" +
                            "\t\t{\n" +
                            "\t\t\t\"RecipeKey\":\"" + recipekey + "\",\n" +
                            "\t\t\t\"RecipeDetailInfo\":[\n" +
                            "\t\t\t\t{\n" +
                            "\t\t\t\t\t\"TimeStamp\":" + timestamp + ",\n" +
                            "\t\t\t\t\t\"AirTemperature\":\"" + String.format("%.1f", air) + "\",\n" +
                            "\t\t\t\t\t\"InternalTemperature\":\"" + String.format("%.1f", internal) + "\"\n" +
                            "\t\t\t\t}\n" +
                            "\t\t\t]\n" +
                            "\t\t}\n" +
                            "\t]\n" +
                            "}";
                    Log.d("RELAY-1", "Temp data send by TCP: " + msg);
                    // Sending happens on a new thread because onReceive runs on the main thread,
                    // where Android refuses network writes; each broadcast gets its own
                    // short-lived thread.
                    new Thread() {
                        public void run() {
                            // The writers null check in the loop condition ends the loop at once
                            // when Wi-Fi was off at creation and the arrays were never allocated;
                            // index 0 is included here although other sender loops start at 1.
                            for (int i = 0; writers != null && i < 255; i++) {
                                if (writers[i] != null) {
                                    writers[i].print(msg);
                                    writers[i].flush();
                                    Log.d("RELAY-1", "TCP temp send to: " + i);
                                }
                            }
                        }
                    }.start();
                }
            }
        };
        // forwards guard signal notifications to every connected host
        guardSignalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(guardSignalAction)) {
                    // Code 105 message with the voltage formatted to three decimals, e.g. 3.7
                    // becomes "3.700"; the receiving handleMessage only uses the RecipeKey from
                    // it.
                    final String msg = "{\n" +
                            "\t\"OperationCode\":105,\n" +
                            "\t\"GuardSignalInfo\":[\n" +
                            "\t\t{\n" +
                            "\t\t\t\"RecipeKey\":\"" + intent.getExtras().getString("RecipeKey") + "\",\n" +
                            "\t\t\t\"BatteryVoltage\":\"" + String.format("%.3f", intent.getExtras().getDouble("voltage")) + "\"\n" +
                            "\t\t}\n" +
                            "\t]\n" +
                            "}";
                    Log.d("RELAY-1", "Send get guard signal notify: " + msg);
                    new Thread() {
                        public void run() {
                            for (int i = 0; writers != null && i < 255; i++) {
                                if (writers[i] != null) {
                                    writers[i].print(msg);
                                    writers[i].flush();
                                    Log.d("RELAY-1", "Get guard signal notify send to: " + i);
                                }
                            }
                        }
                    }.start();
                }
            }
        };
        // Registered for the lifetime of the service and removed in onDestroy.
        registerReceiver(temperatureReceiver , new IntentFilter(sendTempAction));
        registerReceiver(guardSignalReceiver , new IntentFilter(guardSignalAction));

        wifiEnabled = false;
            // The Wi-Fi branch below sets up all per-host arrays, so every method that indexes
            // them relies on Wi-Fi having been on when the service was created.
            wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                localIp = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
                wifiEnabled = true;
                localIpParts = localIp.split("\\.");
                // Every per-host array has 255 slots so an octet 0 to 254 can be used directly as
                // an index.
                hostConnecting = new boolean[255];
                hostResponded = new boolean[255];
                running = true;
                scanComplete = false;
                scanThreads = new Thread[255];
                connectionThreads = new Thread[255];
                subnetThreads = new Thread[4];
                sockets = new Socket[255];
                writers = new PrintWriter[255];
                timeoutCounts = new int[255];
                hostModelTypes = new int[255];

                // Mostly the Java defaults restated; the one real difference is hostModelTypes set
                // to -1, meaning no welcome message seen yet.
                for(int i = 0; i < 255; i++){
                    scanThreads[i] = null;
                    connectionThreads[i] = null;
                    sockets[i] = null;
                    writers[i] = null;
                    timeoutCounts[i] = 0;
                    hostConnecting[i] = false;
                    hostResponded[i] = false;
                    hostModelTypes[i] = -1;
                }
                for(int j = 0; j < 4; j++){
                    subnetThreads[j] = null;
                }
                // After 100 ms on the main thread, the server listener thread is started and
                // discovery runs; the later scan phase runs from the scan result callback, not
                // from here.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        serverRunning = true;
                        listenerThread = new Thread(new ServerListener());
                        listenerThread.start();
                        // Hosts reported by the scanner are expected as dotted address strings,
                        // since HostConnector takes the fourth dotted part as the host index.
                        discovery = new NetworkScanner(TCPConnectService.this.getApplicationContext());
                        discovery.setScanResultListener(new ScanResultListener() {
                            @Override
                            public void onScanComplete(ArrayList<String> hosts, ArrayList<String> modelTypes, boolean isCanceled) {
                                // A canceled scan does nothing further, so in that case no block
                                // scan, no scanComplete and no initial master decision happen.
                                if (!isCanceled) {
                                    if (hosts.size() > 0) {
                                        // Each discovered host gets its own HostConnector thread
                                        // so the slow connects run in parallel ahead of the block
                                        // scan.
                                        for (int i = 0; i < hosts.size(); i++) {
                                            Log.d("RELAY-1", "Find by broadcast: " + hosts.get(i));
                                            HostConnector connect = new HostConnector(hosts.get(i));
                                            connect.start();
                                        }
                                        // 500 ms later a background thread runs the block scan,
                                        // waits for it, marks scanComplete, decides the initial
                                        // master, and then starts the three repeating subnet
                                        // scanners; the delay gives the HostConnectors a head
                                        // start so their hosts are already marked as connecting.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                new Thread() {
                                                    public void run() {
                                                        // 26 blocks of ten cover candidate indices 0 to 259;
                                                        // BlockScanner itself drops 0 and anything from 255
                                                        // up, so block 25 tries only 250 to 254.
                                                        for (int i = 0; i < 26; i++) {
                                                            Log.d("RELAY-1", "Starting thread: " + i);
                                                            BlockScanner mScanner = new BlockScanner(i, true);
                                                            scanThreads[i] = new Thread(mScanner);
                                                            scanThreads[i].start();
                                                        }
                                                        Log.d("RELAY-1", "Finish starting thread.");
                                                        // Each block tries its ten addresses one after
                                                        // another with a 15 second connect timeout, so in
                                                        // the worst case a block and therefore this join
                                                        // phase can take about 150 seconds.
                                                        for (int i = 0; i < 26; i++) {
                                                            Log.d("RELAY-1", "Joining thread: " + i);
                                                            try {
                                                                if (scanThreads[i] != null)
                                                                    scanThreads[i].join();
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                                Log.d("RELAY-1", "Interrupted when waiting for join.");
                                                            }catch(NullPointerException n) {
                                                                n.printStackTrace();
                                                                Log.d("RELAY-1", "null pointer exception for: " + i);
                                                            }
                                                        }
                                                        Log.d("RELAY-1", "all hosts are tested for connection.");
                                                        scanComplete = true;
                                                        // Runs only after every block scanner has finished,
                                                        // so the writers array it inspects reflects all
                                                        // hosts reachable during the first scan.
                                                        determineInitialMaster();

                                                        // Only the references are cleared; the scanner
                                                        // threads have already finished because they were
                                                        // joined above.
                                                        for (int i = 0; i < 26; i++) {
                                                            scanThreads[i] = null;
                                                        }
                                                        // Starting at 1 leaves subnetThreads[0] unused;
                                                        // groups 1, 2 and 3 map to the three address ranges
                                                        // handled in SubnetScanner.
                                                        for (int j = 1; j < 4; j++) {
                                                            Thread ts = new Thread(new SubnetScanner(j, true));
                                                            subnetThreads[j] = ts;
                                                            subnetThreads[j].start();
                                                        }
                                                    }
                                                }.start();
                                            }
                                        }, 500);
                                    } else
                                    {
                                        // Same scan, election and rescan sequence as the branch
                                        // above, used when discovery reported no hosts.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                new Thread() {
                                                    public void run() {
                                                        for (int i = 0; i < 26; i++) {
                                                            Log.d("RELAY-1", "Starting thread: " + i);
                                                            BlockScanner mScanner = new BlockScanner(i, true);
                                                            scanThreads[i] = new Thread(mScanner);
                                                            scanThreads[i].start();
                                                        }
                                                        Log.d("RELAY-1", "Finish starting thread.");
                                                        for (int i = 0; i < 26; i++) {
                                                            Log.d("RELAY-1", "Joining thread: " + i);
                                                            try {
                                                                if (scanThreads[i] != null)
                                                                    scanThreads[i].join();
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                                Log.d("RELAY-1", "Interrupted when waiting for join.");
                                                            }catch(NullPointerException n) {
                                                                n.printStackTrace();
                                                                Log.d("RELAY-1", "null pointer exception for: " + i);
                                                            }
                                                        }
                                                        Log.d("RELAY-1", "all hosts are tested for connection.");
                                                        scanComplete = true;
                                                        determineInitialMaster();

                                                        for (int i = 0; i < 26; i++) {
                                                            scanThreads[i] = null;
                                                        }
                                                        for (int j = 1; j < 4; j++) {
                                                            Thread ts = new Thread(new SubnetScanner(j, true));
                                                            subnetThreads[j] = ts;
                                                            subnetThreads[j].start();
                                                        }
                                                    }
                                                }.start();
                                            }
                                        }, 500);
                                    }
                                }
                            }
                        });
                        // Started after the listener is set so the result callback is in place
                        // before any result arrives.
                        discovery.startScan();

                    }
                }, 100);

                // The heartbeat starts right away on the Wi-Fi path; until connections exist every
                // writer slot is null and each round does nothing.
                HeartbeatThread heartBeat = new HeartbeatThread();
                heartBeat.start();

                // At this point no socket exists yet, so the broadcast lists only this device.
                broadcastConnections();
            }else{
                // Without Wi-Fi the device marks itself as master while masterhost stays -1, and
                // the per-host arrays stay null.
                Log.d("RELAY-1", "WiFi is not enabled.");
                prefs.edit().putInt("masterhost", -1).apply();
                prefs.edit().putBoolean("isMaster", true).apply();
                // Placeholder parts keep broadcastConnections and other readers of localIpParts
                // from failing; the device then reports itself as index 1.
                localIpParts = new String[4];
                localIpParts[0] = "1";
                localIpParts[1] = "1";
                localIpParts[2] = "1";
                localIpParts[3] = "1";
                broadcastConnections();
            }

    }

    /**
     * START_STICKY asks Android to recreate the service after the process is killed; the intent
     * and start id are not used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    /**
     * Clearing the three loop flags stops the heartbeat, the accept loop and the subnet scanners;
     * closing the server socket makes a blocked accept() throw, so ServerListener wakes up and
     * sees serverRunning is false.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        serverRunning = false;
        running = false;
        serviceActive = false;
        if (serverSocket != null){
            try {
                serverSocket.close();
                serverSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // the connection arrays only exist when WiFi was enabled at creation
        for (int i = 1; hostConnecting != null && i < 255; i++){
            try {
                // Index 0 is left untouched. Closing a socket makes its ClientHandler's blocked
                // read fail, so that handler's own cleanup also runs; an IOException from any
                // close ends this loop early and leaves higher indices as they are.
                if(hostConnecting != null) hostConnecting[i] = false;
                if(sockets[i] != null){
                    sockets[i].close();
                    sockets[i] = null;
                }
                // Thread references are only dropped, not interrupted; subnet scanners end through
                // serviceActive and readers end when their sockets close.
                if(scanThreads[i] != null) scanThreads[i] = null;
                if(connectionThreads[i] != null) connectionThreads[i] = null;
                if(writers[i] != null) {
                    writers[i].close();
                    writers[i] = null;
                }
                hostModelTypes[i] = -1;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which is the case caught here; if the first call throws, the second is
        // skipped.
        try {
            unregisterReceiver(temperatureReceiver);
            unregisterReceiver(guardSignalReceiver);
        }catch(IllegalArgumentException illegal) {
            Log.d("Relay", "The receiver has been unregistered. It is unregistered again and therefore throws exception here.");
            illegal.printStackTrace();
        }
        // Master keys are reset so the next creation and any other reader of these preferences
        // start with no master.
        prefs.edit().putInt("masterhost", -1).apply();
        prefs.edit().putBoolean("isMaster", false).apply();

    }

    /**
     * Binding is not supported; a bind request reaches this throw, so the service can only be used
     * through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Called on a peer's ClientHandler thread once per complete message. Any message first counts
     * as a heartbeat reply; then OperationCode selects the action: 102 makes the sender master,
     * 104 is a heartbeat probe, 101 asks for model info, 100 carries temperatures, 105 a guard
     * signal, 103 recipe info. Messages without OperationCode are welcome messages or Result
     * replies and are handled in the catch block.
     */
    private void handleMessage(String jsonString, final int hostIndex) {
        // ************************************************************
        // Heartbeat handler implementation
        // ************************************************************
        broadcastConnections();
        // Marking the host as having responded makes the next heartbeat round skip probing it, and
        // resetting its count restarts the nine-round grace before closeClient.
        hostResponded[hostIndex] = true;
        timeoutCounts[hostIndex] = 0;
        // ************************************************************
        // receive temperature package and save them in local json file.
        // ************************************************************
        if(jsonString.length() != 0) {
            JSONObject json = null;
            Log.d("RELAY-1", "JSON GET: " + jsonString);
            try {
                json = new JSONObject(jsonString);
                // getInt throws JSONException when OperationCode is absent, which is how welcome
                // and Result messages reach the catch block below with json already parsed.
                int code = json.getInt("OperationCode");
                // if got code 102, that means I am now slave
                if(code == 102) {
                    Log.d("RELAY-1", "=== I'm now Slave! ===");
                    // The sender's index becomes the master index, so if that host later
                    // disconnects, its ClientHandler cleanup starts a new election.
                    prefs.edit().putInt("masterhost", hostIndex).apply();
                    prefs.edit().putBoolean("isMaster", false).apply();
                    // A Result 1 reply is what the sender's own catch path counts as an answer,
                    // resetting its timeout count for this device.
                    writers[hostIndex].print("{\"Result\":1}");
                    writers[hostIndex].flush();
                    broadcastConnections();
                }else if(code == 104) {
                    writers[hostIndex].print("{\"Result\":1}");
                    writers[hostIndex].flush();
                }else if (code == 101) { // get code 101 will reply your model and system role
                    // Fixed model description; it does not depend on the current role.
                    writers[hostIndex].print("{\n" +
                            "\t\"ModelType\":1,\n" +
                            "\t\"StableLevel\":10,\n" +
                            "\t\"MeatStickCount\":1,\n" +
                            "\t\"BeaconCount\":50\n" +
                            "}");
                    writers[hostIndex].flush();
                }else if(code == 100){
                    // For each recipe in the batch: skip keys that resolve outside the external
                    // files dir, stamp the Wi-Fi record source, then store each record that is not
                    // a near-duplicate of one stored in the last 10 seconds.
                    JSONArray recipeDetailings = json.getJSONArray("UpdateRecipeDetailInfo");
                    for(int i = 0; i < recipeDetailings.length(); i++){
                        JSONObject oneRecipe = recipeDetailings.getJSONObject(i);
                        String recipeKey = oneRecipe.getString("RecipeKey");
                        if (!isWithinFilesDir(recipeKey)) continue;
                        JSONArray details = oneRecipe.getJSONArray("RecipeDetailInfo");
                        // Current time in seconds minus the fixed offset used for every timestamp
                        // here; the TimeStamp values inside the incoming records are not used, as
                        // recordTemperature stamps records with local time.
                        int currentTimeStamp = (int) (System.currentTimeMillis() / 1000 - 1483228800);
                        writeTempRecordSource(recipeKey, 1, currentTimeStamp);
                        for(int j = 0; j < details.length(); j++) {
                            // Temperatures arrive as strings; a value Double.parseDouble rejects
                            // throws NumberFormatException, which is not caught here and ends this
                            // host's read loop in ClientHandler.
                            double internalTemp = Double.parseDouble(details.getJSONObject(j).getString("InternalTemperature"));
                            double airTemp = Double.parseDouble(details.getJSONObject(j).getString("AirTemperature"));
                            // check if this group of temperature has been recorded.
                            if(isNewTemperature(recipeKey, internalTemp, airTemp)) {
                                recordTemperature(recipeKey, internalTemp, airTemp);
                                EarlyWarningMsgActivity.showIfReached(this, recipeKey, internalTemp);
                            }
                        }
                    }
                    // One Result reply is sent for the whole batch, after all records are
                    // processed.
                    writers[hostIndex].print("{\"Result\":1}");
                    writers[hostIndex].flush();
                }else if(code == 105) {
                    // Only the Wi-Fi source time is recorded for each listed recipe; the battery
                    // voltage in the message is not read here.
                    JSONArray guardSignalInfo = json.getJSONArray("GuardSignalInfo");
                    for(int i = 0; i < guardSignalInfo.length(); i++) {
                        JSONObject temp = guardSignalInfo.getJSONObject(i);
                        String recipeKey = temp.getString("RecipeKey");
                        if (!isWithinFilesDir(recipeKey)) continue;
                        int timestamp = (int) (System.currentTimeMillis() / 1000 - 1483228800);
                        writeTempRecordSource(recipeKey, 1, timestamp);
                    }
                    writers[hostIndex].print("{\"Result\":1}");
                    writers[hostIndex].flush();
                }else if(code == 103) {
                    // No Result reply is sent for code 103, and the merge runs on this reader
                    // thread, so reading from this host pauses while the busy flag is awaited and
                    // the file is rewritten.
                    JSONArray newRecipes = json.getJSONArray("RecipeInfo");
                    putRecipesIntoJson(newRecipes, hostIndex);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // no operation code: handle welcome messages and result replies
                if (json != null){
                    try {
                        // getString throws when "Message" is absent, sending control to the inner
                        // catch that looks for a Result reply; a Message without "stick" in it is
                        // ignored.
                        if (json.getString("Message").contains("stick")) {
                            // First welcome since this connection began: record the model type and
                            // act on the sender's role; a repeat welcome only gets a code 104
                            // probe.
                            if (hostModelTypes[hostIndex] == -1 ) {
                                hostModelTypes[hostIndex] = json.getInt("ModelType");
                                // SystemRole 1 means the sender claims to be master: this device
                                // adopts it, pulls the master's recipe catalog over HTTP on this
                                // same thread (up to 10 attempts), then answers with its own
                                // welcome as role 0.
                                if(json.getInt("SystemRole") == 1) {
                                    Log.d("RELAY-TIMELOG", "Get Welcome Message! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                                    prefs.edit().putInt("masterhost", hostIndex).apply();
                                    prefs.edit().putBoolean("isMaster", false).apply();
                                    pullRemoteRecipes(hostIndex);
                                    broadcastConnections();
                                    writers[hostIndex].print("{\n" +
                                            "\t\"Message\": \"Hello, I am meat stick system\",\n" +
                                            "\t\"ModelType\":1,\n" +
                                            "\t\"SystemRole\":0\n" +
                                            "}");
                                    writers[hostIndex].flush();
                                }else {
                                    Log.d("RELAY-TIMELOG", "Get Welcome Message! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                                    // The sender is not master, so the reply advertises this
                                    // device's own role as stored in isMaster.
                                    if (prefs.getBoolean("isMaster", false)) {
                                        writers[hostIndex].print("{\n" +
                                                "\t\"Message\": \"Hello, I am meat stick system\",\n" +
                                                "\t\"ModelType\":1,\n" +
                                                "\t\"SystemRole\":1\n" +
                                                "}");
                                        writers[hostIndex].flush();
                                    }else {
                                        writers[hostIndex].print("{\n" +
                                                "\t\"Message\": \"Hello, I am meat stick system\",\n" +
                                                "\t\"ModelType\":1,\n" +
                                                "\t\"SystemRole\":0\n" +
                                                "}");
                                        writers[hostIndex].flush();
                                    }
                                }
                            } else {
                                // A repeated welcome is answered with a heartbeat probe, which the
                                // peer acknowledges with Result 1.
                                writers[hostIndex].print("{\n" +
                                        "\t\"OperationCode\":104\n" +
                                        "}");
                                writers[hostIndex].flush();
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        try {
                            // A Result 1 reply resets the timeout count; any other value or a
                            // missing key is only logged.
                            if (json.getInt("Result") == 1){
                                timeoutCounts[hostIndex] = 0;
                            }
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
            Log.d("RELAY-GetJson", jsonString + "\n");
        }
    }

    /**
     * Merges recipe entries received with code 103 into Recipe_all.json, then downloads each newly
     * added recipe's files from the sending host. Recipes already present by RecipeKey are left
     * unchanged.
     */
    private void putRecipesIntoJson(JSONArray newRecipes, final int hostIndex){
        ArrayList<String> entries = new ArrayList<>();
        // Polls every 300 ms until ExtenderService.isRunning() is false, then sets it, so other
        // code using the same flag stays off Recipe_all.json until it is cleared after the write.
        while (ExtenderService.isRunning()) {
            Log.d("RELAY-1", "Recipe.json busy. Waiting in Sync from master.");
            Log.d("RELAY-TIMELOG", "Recipe.json busy. Waiting in putTheseRecipesIntoJson. TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d("RELAY-1", "Is going to lock recipe.json: putTheseRecipesIntoJson");
        ExtenderService.setRunning(true);
        File myDir;
        Log.d("RELAY-TIMELOG", "Start reading Recipe.json! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
        myDir = getApplicationContext().getExternalFilesDir(null);
        File file = new File(myDir, "Recipe_all.json");
        String fileContent;
        // When the catalog file is missing or empty nothing is merged, entries stays empty and no
        // downloads start; the busy flag is still released below.
        if (file.exists() && file.length() > 0) {
            // The whole file is read with a single read() into a buffer sized from file.length().
            byte[] bytes = new byte[(int) file.length()];
            try {
                FileInputStream fis = new FileInputStream(file);
                fis.read(bytes);
                fis.close();
                fileContent = new String(bytes);

                JSONObject oldCatalog = new JSONObject(fileContent);
                JSONArray newCatalog = oldCatalog.getJSONArray("Recipe");

                for(int i = 0; i < newRecipes.length(); i++) {
                    boolean recipeExisted = false;
                    JSONObject r = newRecipes.getJSONObject(i);
                    // Keys that resolve outside the external files dir are neither added to the
                    // catalog nor fetched.
                    if (!isWithinFilesDir(r.getString("RecipeKey"))) continue;
                    for(int j = 0; j < newCatalog.length(); j++) {
                        if (r.getString("RecipeKey").equals(newCatalog.getJSONObject(j).getString("RecipeKey")))
                            recipeExisted = true;
                    }
                    if(!recipeExisted) {
                        // New entries are stored as not ended (EndOfCooking 0), the state
                        // pullRemoteRecipes treats as still cooking.
                        r.put("EndOfCooking", 0);
                        newCatalog.put(r);
                        entries.add(r.getString("RecipeKey"));
                    }
                }

                // The catalog is rewritten by hand with six fields per entry; any other field is
                // dropped, and an entry missing one of them throws JSONException before the output
                // file is opened, leaving the old file as it was.
                StringBuilder recipeBuilder = new StringBuilder();
                recipeBuilder.append("{\n" +
                        "\t\"Recipe\":[\n");
                for(int i = 0; i < newCatalog.length(); i++){
                    JSONObject r = newCatalog.getJSONObject(i);
                    // Only the last entry omits the trailing comma so the array stays valid JSON.
                    if(i == newCatalog.length() - 1) {
                        recipeBuilder.append("\t\t{\n" +
                                "\t\t\t\"Identify\":\"" + r.getString("Identify") + "\",\n" +
                                "\t\t\t\"RecipeKey\":\"" + r.getString("RecipeKey") + "\",\n" +
                                "\t\t\t\"HostID\":" + r.getInt("HostID") + ",\n" +
                                "\t\t\t\"UDID\":" + r.getInt("UDID") + ",\n" +
                                "\t\t\t\"Sync\":" + r.getInt("Sync") + ",\n" +
                                "\t\t\t\"EndOfCooking\":" + r.getInt("EndOfCooking") + "\n" +
                                "\t\t}\n");
                    }else {
                        recipeBuilder.append("\t\t{\n" +
                                "\t\t\t\"Identify\":\"" + r.getString("Identify") + "\",\n" +
                                "\t\t\t\"RecipeKey\":\"" + r.getString("RecipeKey") + "\",\n" +
                                "\t\t\t\"HostID\":" + r.getInt("HostID") + ",\n" +
                                "\t\t\t\"UDID\":" + r.getInt("UDID") + ",\n" +
                                "\t\t\t\"Sync\":" + r.getInt("Sync") + ",\n" +
                                "\t\t\t\"EndOfCooking\":" + r.getInt("EndOfCooking") + "\n" +
                                "\t\t},\n");
                    }
                }
                recipeBuilder.append("\t]\n" +
                        "}");
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(recipeBuilder.toString().getBytes());
                fos.close();

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on every path because both exception types are caught above, so the busy flag is
        // never left set by this method.
        ExtenderService.setRunning(false);
        Log.d("RELAY-1", "Release lock recipe.json: putTheseRecipesIntoJson");

        String hostAddress = localIpParts[0] + "." + localIpParts[1] + "." + localIpParts[2] + "." + hostIndex;
        for(int i = 0; i < entries.size(); i++) {
            fetchRecipeFiles(hostAddress, entries.get(i));
        }
    }

    /**
     * Syncs with a master: fetches the master's Recipe.json over HTTP, merges it with the local
     * Recipe_all.json under the busy flag, sends local-only cooking recipes to all peers as code
     * 103, writes the merged catalog, then downloads files for every still-cooking recipe. Up to
     * 10 attempts; an attempt ends the loop once the file is written.
     */
    private void pullRemoteRecipes(final int hostIndex) {
        boolean pending = true;
        boolean locked = false;
        HttpURLConnection conn = null;
        Log.d("RELAY-TIMELOG", "In sync process. Thread is created! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
        int limit = 0;
        // JSONException and IOException both lead to another attempt; each connect waits at most 3
        // seconds, and no read timeout is set.
        while(pending && limit < 10) {
            try {
                String hostAddress = localIpParts[0] + "." + localIpParts[1] + "." +
                        localIpParts[2] + "." + hostIndex;
                String serverAddress = "http://" + hostAddress + ":1280/Recipe/Recipe.json";
                URL conUrl = new URL(serverAddress);
                Log.d("RELAY-TIMELOG", "Try to connect to WEB Server! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                conn = (HttpURLConnection) conUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(3000);
                conn.connect();
                Log.d("RELAY-TIMELOG", "Connect to WEB Server!! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                // Lines are joined without newlines, which JSON parsing does not need.
                String catalog = "";
                while ((line = reader.readLine()) != null) {
                    catalog += line;
                }
                Log.d("Relay", "Periodical sync4: " + catalog);
                in.close();
                conn.disconnect();
                Log.d("RELAY-TIMELOG", "Get Remote Recipe.json! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));

                // Same 300 ms busy-wait on ExtenderService's flag as in putRecipesIntoJson.
                while (ExtenderService.isRunning()) {
                    Log.d("RELAY-1", "Recipe.json busy. Waiting in Sync from master.");
                    Log.d("RELAY-TIMELOG", "Recipe.json busy. Waiting in Sync from master. TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d("RELAY-1", "Is going to lock recipe.json: 3");
                ExtenderService.setRunning(true);
                // locked records whether this attempt holds the busy flag, so the catch blocks
                // release it only when it was taken.
                locked = true;
                File myDir;
                String fileContent;
                Log.d("RELAY-TIMELOG", "Start reading Recipe.json! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                myDir = getApplicationContext().getExternalFilesDir(null);
                File file = new File(myDir, "Recipe_all.json");
                // A missing, empty or unreadable local catalog is treated as an empty Recipe
                // array, so the merge then copies every cooking recipe from the master.
                if (!file.exists() || file.length() <= 0) {
                    fileContent = "{\n" +
                            "\t\"Recipe\":[\n" +
                            "\t]\n" +
                            "}";
                } else {
                    byte[] bytes = new byte[(int) file.length()];
                    try {
                        FileInputStream fis = new FileInputStream(file);
                        fis.read(bytes);
                        fis.close();
                        fileContent = new String(bytes);
                    } catch (IOException e) {
                        e.printStackTrace();
                        fileContent = "{\n" +
                                "\t\"Recipe\":[\n" +
                                "\t]\n" +
                                "}";
                    }
                }
                // The remote text is parsed after the flag is taken; malformed remote JSON
                // therefore lands in the catch below, which releases the flag before the next
                // attempt.
                final JSONObject newJD = new JSONObject(catalog);
                JSONObject oldJD = new JSONObject(fileContent);
                final JSONArray newCatalog = newJD.getJSONArray("Recipe");
                JSONArray oldCatalog = oldJD.getJSONArray("Recipe");
                JSONArray increments = new JSONArray();
                Log.d("RELAY-TIMELOG", "Start Compare two Recipe.json files! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));

                // collect local recipes still cooking that the remote host does not have
                JSONArray onlySlave = new JSONArray();
                for (int i = 0; i < oldCatalog.length(); i++) {
                    if (oldCatalog.getJSONObject(i).getInt("EndOfCooking") == 0) {
                        boolean recipeExisted = false;
                        for (int k = 0; k < newCatalog.length(); k++) {
                            if (oldCatalog.getJSONObject(i).getString("RecipeKey").equals(newCatalog.getJSONObject(k).getString("RecipeKey")))
                                recipeExisted = true;
                        }
                        if (!recipeExisted) {
                            onlySlave.put(oldCatalog.getJSONObject(i));
                        }
                    }
                }
                final JSONArray newRecipes = onlySlave;
                // Sent on its own thread because broadcastRecipeInfo waits for scanComplete in 500
                // ms steps, and this method can run before the first scan ends.
                new Thread() {
                    public void run() {
                        if (newRecipes.length() > 0)
                            broadcastRecipeInfo(newRecipes);
                    }
                }.start();

                // Remote recipes still cooking are merged into the local list: an existing key
                // takes the remote UDID and HostID unless the remote UDID is 255, and a missing
                // key is appended. Example: local UDID 3/HostID 7 against remote 5/9 becomes 5/9;
                // against remote 255/9 it stays 3/7.
                for (int i = 0; i < newCatalog.length(); i++) {
                    if (newCatalog.getJSONObject(i).getInt("EndOfCooking") == 0) {
                        boolean recipeExisted = false;
                        for (int k = 0; k < oldCatalog.length(); k++) {
                            if (newCatalog.getJSONObject(i).getString("RecipeKey").equals(oldCatalog.getJSONObject(k).getString("RecipeKey"))) {
                                recipeExisted = true;
                                if (newCatalog.getJSONObject(i).getInt("UDID") != 255) {
                                    oldCatalog.getJSONObject(k).put("UDID", newCatalog.getJSONObject(i).getInt("UDID"));
                                    oldCatalog.getJSONObject(k).put("HostID", newCatalog.getJSONObject(i).getInt("HostID"));
                                }
                            }
                        }
                        if (!recipeExisted) {
                            Log.d("RELAY-TIMELOG", "Find a now cooking recipe need to be synced! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                            oldCatalog.put(newCatalog.getJSONObject(i));
                            increments.put(newCatalog.getJSONObject(i));
                        }
                    }
                }
                Log.d("RELAY-TIMELOG", "Write processed recipes into Recipe.json. TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                StringBuilder recipeBuilder = new StringBuilder();
                recipeBuilder.append("{\n" +
                        "\t\"Recipe\":[\n");
                // Same hand-built six-field format as putRecipesIntoJson, built fully before the
                // output stream is opened.
                for(int i = 0; i < oldCatalog.length(); i++) {
                    JSONObject r = oldCatalog.getJSONObject(i);
                    if(i == oldCatalog.length() - 1) {
                        recipeBuilder.append("\t\t{\n" +
                                "\t\t\t\"Identify\":\"" + r.getString("Identify") + "\",\n" +
                                "\t\t\t\"RecipeKey\":\"" + r.getString("RecipeKey") + "\",\n" +
                                "\t\t\t\"HostID\":" + r.getInt("HostID") + ",\n" +
                                "\t\t\t\"UDID\":" + r.getInt("UDID") + ",\n" +
                                "\t\t\t\"Sync\":" + r.getInt("Sync") + ",\n" +
                                "\t\t\t\"EndOfCooking\":" + r.getInt("EndOfCooking") + "\n" +
                                "\t\t}\n");
                    }else {
                        recipeBuilder.append("\t\t{\n" +
                                "\t\t\t\"Identify\":\"" + r.getString("Identify") + "\",\n" +
                                "\t\t\t\"RecipeKey\":\"" + r.getString("RecipeKey") + "\",\n" +
                                "\t\t\t\"HostID\":" + r.getInt("HostID") + ",\n" +
                                "\t\t\t\"UDID\":" + r.getInt("UDID") + ",\n" +
                                "\t\t\t\"Sync\":" + r.getInt("Sync") + ",\n" +
                                "\t\t\t\"EndOfCooking\":" + r.getInt("EndOfCooking") + "\n" +
                                "\t\t},\n");
                    }
                }
                recipeBuilder.append("\t]\n" +
                        "}");
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(recipeBuilder.toString().getBytes());
                fos.close();
                // pending is cleared as soon as the file is written, so a JSONException raised by
                // the download loop below ends the method without another attempt.
                pending = false;
                // The flag is released before downloads because fetchRecipeFiles writes only
                // per-recipe files, not the catalog.
                ExtenderService.setRunning(false);
                locked = false;
                Log.d("RELAY-1", "Release lock recipe.json: 3");

                // Files are requested for every still-cooking entry in the merged list, including
                // local-only ones, and every request goes to the master's address.
                for(int i = 0; i < oldCatalog.length(); i++) {
                    if(oldCatalog.getJSONObject(i).getInt("EndOfCooking") == 0){
                        fetchRecipeFiles(hostAddress, oldCatalog.getJSONObject(i).getString("RecipeKey"));
                    }
                }
                Log.d("RELAY-1", "Whole Recipe json: " + recipeBuilder.toString());
                Log.d("RELAY-TIMELOG", "Write processed recipes into Recipe.json DONE! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                pending = false;
            } catch (JSONException e) {
                e.printStackTrace();
                if (locked){
                    ExtenderService.setRunning(false);
                    locked = false;
                    Log.d("RELAY-1", "Release lock recipe.json: 3");
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (locked){
                    ExtenderService.setRunning(false);
                    locked = false;
                    Log.d("RELAY-1", "Release lock recipe.json: 3");
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            limit++;
        }

    }

    /**
     * Builds one code 103 message listing RecipeKey, Identify, HostID, UDID and Sync of each
     * recipe, then writes it to every connected host from index 1 up. An entry missing a field is
     * sent as an empty object so the array stays well formed.
     */
    private void broadcastRecipeInfo(JSONArray recipeInfo) {
        StringBuilder infoString = new StringBuilder();
        infoString.append("{\n" +
                "\t\"OperationCode\":103,\n" +
                "\t\"RecipeInfo\":[\n");
        for (int i = 0; i < recipeInfo.length(); i++){
            if(i == recipeInfo.length() - 1){
                try {
                    infoString.append("\t\t{\n" +
                            "\t\t\t\"RecipeKey\":\"" + recipeInfo.getJSONObject(i).getString("RecipeKey") + "\",\n" +
                            "\t\t\t\"Identify\":\"" + recipeInfo.getJSONObject(i).getString("Identify") + "\",\n" +
                            "\t\t\t\"HostID\":" + recipeInfo.getJSONObject(i).getInt("HostID") + ",\n" +
                            "\t\t\t\"UDID\":" + recipeInfo.getJSONObject(i).getInt("UDID") + ",\n" +
                            "\t\t\t\"Sync\":" + recipeInfo.getJSONObject(i).getInt("Sync") + "\n" +
                            "\t\t}\n");
                }catch(JSONException e){
                    e.printStackTrace();
                    infoString.append("\t\t{\n" +
                            "\t\t}\n");
                }
            }else {
                try {
                    infoString.append("\t\t{\n" +
                            "\t\t\t\"RecipeKey\":\"" + recipeInfo.getJSONObject(i).getString("RecipeKey") + "\",\n" +
                            "\t\t\t\"Identify\":\"" + recipeInfo.getJSONObject(i).getString("Identify") + "\",\n" +
                            "\t\t\t\"HostID\":" + recipeInfo.getJSONObject(i).getInt("HostID") + ",\n" +
                            "\t\t\t\"UDID\":" + recipeInfo.getJSONObject(i).getInt("UDID") + ",\n" +
                            "\t\t\t\"Sync\":" + recipeInfo.getJSONObject(i).getInt("Sync") + "\n" +
                            "\t\t},\n");
                }catch(JSONException e){
                    e.printStackTrace();
                    infoString.append("\t\t{\n" +
                            "\t\t},\n");
                }
            }
        }
        infoString.append("\t]\n" +
                "}");
        final String recipeString = infoString.toString();
        Log.d("RELAY-1", "IS GOING TO SEND 103 after 40 seconds: " + recipeString);
        // scanComplete is set only by the scan thread started after a non-canceled discovery
        // result, so until then this thread keeps sleeping here.
        while(!scanComplete){
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        for(int i = 1; i < 255; i++){
            if(writers[i] != null) {
                writers[i].print(recipeString);
                writers[i].flush();
            }
        }

    }

    /**
     * Downloads RecipeSetting.json, RecipeDetail.json and RecipeVersion.json for one recipe from
     * the host's HTTP server on port 1280 into that recipe's external files dir, one after another
     * on a single new thread, then derives trigger inputs from them and calls updateTriggerInfo.
     */
    private void fetchRecipeFiles(String hostAddress, String recipeKey) {
        // Checked before any URL or directory is built, so a key resolving outside the external
        // files dir causes no request and no directory.
        if (!isWithinFilesDir(recipeKey)) return;
        try {
            final URL settingUrl = new URL("http://" + hostAddress + ":1280/Recipe/" + recipeKey + "/RecipeSetting.json");
            final URL detailUrl = new URL("http://" + hostAddress + ":1280/Recipe/" + recipeKey + "/RecipeDetail.json");
            final URL versionUrl = new URL("http://" + hostAddress + ":1280/Recipe/" + recipeKey + "/RecipeVersion.json");
            // getExternalFilesDir with the key as its type argument gives a subdirectory named
            // after the recipe key under the app's external files dir.
            final File recipeDir = getApplicationContext().getExternalFilesDir(recipeKey);
            final String key = recipeKey;
            Thread get = new Thread() {
                @Override
                public void run() {
                    boolean pending = true;
                    HttpURLConnection conn = null;
                    int limit = 0;
                    // -1 marks "not known"; updateTriggerInfo skips each comparison whose
                    // threshold or maximum is still -1, e.g. when every settings download fails.
                    int canTriggerEarlyWarning = -1;
                    int canTriggerAtTarget = -1;
                    int canTriggerAirAbove = -1;
                    int canTriggerAirBelow = -1;
                    double maxInternal = -1;
                    double maxAir = -1;
                    // Starts at 0 so any positive record timestamp replaces it.
                    int latestTimestamp = 0;
                    double latestInternal = -1;
                    double latestAir = -1;
                    while (pending && limit < 10) {
                        try {
                            Log.d("RELAY-TIMELOG", "Start getting RecipeSetting.json! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                            conn = (HttpURLConnection) settingUrl.openConnection();
                            conn.setRequestMethod("GET");
                            conn.setConnectTimeout(3000);
                            conn.connect();
                            File settingDir = new File(recipeDir, "RecipeSetting.json");
                            InputStream in = conn.getInputStream();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                            String line;
                            String setting = "";
                            while ((line = reader.readLine()) != null) {
                                setting += line;
                            }
                            Log.d("Relay", "Get RecipeSetting: " + setting);
                            Log.d("RELAY-TIMELOG", "Get RecipeSetting.json done! Try to write into file. TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                            // Bodies of length 0 or 1 are not written, keeping whatever file
                            // already exists.
                            if (setting.length() > 1) {
                                FileOutputStream fos = new FileOutputStream(settingDir);
                                fos.write(setting.getBytes());
                                fos.close();
                            }
                            conn.disconnect();
                            // pending is cleared before parsing, so only an IOException causes a
                            // retry; a JSONException from a bad body ends the attempts for this
                            // file.
                            pending = false;
                            Log.d("RELAY-TIMELOG", "Write file done! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                            JSONObject json = new JSONObject(setting);
                            // The four thresholds are read as ints; if any key is missing, later
                            // values keep their -1 default.
                            canTriggerEarlyWarning = json.getInt("EarlyWarning");
                            canTriggerAtTarget = json.getInt("AtTarget");
                            canTriggerAirAbove = json.getInt("AirTemperatureAbove");
                            canTriggerAirBelow = json.getInt("AirTemperatureBelow");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (conn != null) {
                                conn.disconnect();
                            }
                            Log.d("RELAY-TIMELOG", "RecipeSetting RETRY. TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                        }
                        limit++;
                    }
                    boolean pending1 = true;
                    HttpURLConnection conn1 = null;
                    int limit1 = 0;
                    // Second download: the recipe's record list, used only to find the highest
                    // internal and air temperatures.
                    while (pending1 && limit1 < 10) {
                        try {
                            Log.d("RELAY-TIMELOG", "Start getting RecipeDetail.json! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                            conn1 = (HttpURLConnection) detailUrl.openConnection();
                            conn1.setRequestMethod("GET");
                            conn1.setConnectTimeout(3000);
                            conn1.connect();
                            File detailDir = new File(recipeDir, "RecipeDetail.json");
                            InputStream in1 = conn1.getInputStream();
                            BufferedReader r = new BufferedReader(new InputStreamReader(in1, "UTF-8"));
                            String l;
                            String detail = "";
                            while ((l = r.readLine()) != null) {
                                detail += l;
                            }
                            Log.d("Relay", "Get RecipeDetail: " + detail);
                            Log.d("RELAY-TIMELOG", "Get RecipeDetail.json done! Try to write into file. TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                            if (detail.length() > 1) {
                                FileOutputStream fos1 = new FileOutputStream(detailDir);
                                fos1.write(detail.getBytes());
                                fos1.close();
                            }
                            conn1.disconnect();
                            pending1 = false;
                            Log.d("RELAY-TIMELOG", "Write file done. TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                            JSONObject jsonDetailInfo = new JSONObject(detail);
                            JSONArray detailInfo = jsonDetailInfo.getJSONArray("RecipeDetailInfo");
                            // Tracks the maxima over all records; with no records both stay -1.
                            for (int i = 0; i < detailInfo.length(); i++){
                                double internalT = Double.parseDouble(detailInfo.getJSONObject(i).getString("InternalTemperature"));
                                double airT = Double.parseDouble(detailInfo.getJSONObject(i).getString("AirTemperature"));
                                if(internalT > maxInternal) maxInternal = internalT;
                                if(airT > maxAir) maxAir = airT;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (conn1 != null) {
                                conn1.disconnect();
                            }
                            Log.d("RELAY-TIMELOG", "RecipeDetail RETRY. TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                        }
                        limit1++;
                    }
                    boolean pending2 = true;
                    HttpURLConnection conn2 = null;
                    int limit2 = 0;
                    // Third download: the version file, whose record with the highest TimeStamp
                    // gives the latest temperatures.
                    while (pending2 && limit2 < 10) {
                        try {
                            Log.d("RELAY-TIMELOG", "Start getting RecipeVersion.json! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                            conn2 = (HttpURLConnection) versionUrl.openConnection();
                            conn2.setRequestMethod("GET");
                            conn2.setConnectTimeout(3000);
                            conn2.connect();
                            File versionDir = new File(recipeDir, "RecipeVersion.json");
                            InputStream in2 = conn2.getInputStream();
                            BufferedReader r2 = new BufferedReader(new InputStreamReader(in2, "UTF-8"));
                            String l2;
                            String detail2 = "";
                            while ((l2 = r2.readLine()) != null)
                                detail2 += l2;
                            Log.d("Relay", "Get RecipeVersion: " + detail2);
                            Log.d("RELAY-TIMELOG", "Get RecipeVersion.json done! Try to write into file. TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                            if (detail2.length() > 1) {
                                FileOutputStream fos2 = new FileOutputStream(versionDir);
                                fos2.write(detail2.getBytes());
                                fos2.close();
                            }
                            conn2.disconnect();
                            pending2 = false;
                            Log.d("RELAY-TIMELOG", "Write file done. TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                            JSONObject jsonDetailInfo = new JSONObject(detail2);
                            JSONArray detailInfo = jsonDetailInfo.getJSONArray("RecipeDetailInfo");
                            for (int i = 0; i < detailInfo.length(); i++){
                                // Strictly greater comparison keeps the first record among equal
                                // timestamps.
                                if(detailInfo.getJSONObject(i).getInt("TimeStamp") > latestTimestamp){
                                    latestTimestamp = detailInfo.getJSONObject(i).getInt("TimeStamp");
                                    latestInternal = Double.parseDouble(detailInfo.getJSONObject(i).getString("InternalTemperature"));
                                    latestAir = Double.parseDouble(detailInfo.getJSONObject(i).getString("AirTemperature"));
                                }
                            }
                            pending2 = false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (conn2 != null) {
                                conn2.disconnect();
                            }
                            Log.d("RELAY-TIMELOG", "RecipeVersion RETRY. TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                        }
                        limit2++;
                    }
                    // Runs even when some downloads failed, in which case the matching arguments
                    // are still -1.
                    updateTriggerInfo(key, canTriggerEarlyWarning, canTriggerAtTarget, maxInternal, maxAir, latestInternal, latestAir, canTriggerAirBelow, canTriggerAirAbove);
                }
            };
            get.start();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the key, resolved as a path under the external files dir, stays
     * inside it. Canonical paths resolve ".." and symlinks: "abc" gives base/abc and passes,
     * "../x" leaves the dir and fails, "." equals the base and passes. Appending the separator
     * keeps a sibling such as ".../files2" from matching ".../files". A null dir (external storage
     * unavailable), a null key or an IOException returns false.
     */
    private boolean isWithinFilesDir(String key) {
        File base = getApplicationContext().getExternalFilesDir(null);
        if (base == null || key == null) return false;
        try {
            String basePath = base.getCanonicalPath();
            String target = new File(base, key).getCanonicalPath();
            return target.equals(basePath) || target.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maintains TriggerInfo.json for one recipe. An existing non-empty file only gets its Achieved
     * flags raised to 1 once the maximum internal temperature reaches a threshold; a missing or
     * empty file is created with default flags adjusted by the same checks and an air check.
     */
    private void updateTriggerInfo(String key, int ew, int at, double max_internal, double max_air, double latest_internal, double latest_air, int air_below, int air_above) {
        File triggerDir = getApplicationContext().getExternalFilesDir(key);
        File trigger = new File(triggerDir, "TriggerInfo.json");
        String oldTrig;

        // if old trigger info exist and length > 0
        if (trigger.exists() && trigger.length() > 0) {
            byte[] b = new byte[(int) trigger.length()];
            try {
                FileInputStream fis = new FileInputStream(trigger);
                fis.read(b);
                fis.close();
                // trigger file content readed into string oldTrig
                oldTrig = new String(b);
                // start to deal with trigger info
                JSONObject trig = new JSONObject(oldTrig);
                // if any updates detected
                boolean updated = false;
                // Example: ew 60, at 70 and max_internal 65 set EarlyWarningAchieved to 1 and
                // leave AtTargetAchieved as it was.
                if(max_internal != -1) {
                    if(ew != -1) {
                        if(max_internal >= ew) {
                            // getInt throws if the key is missing, which skips the rest of the
                            // update and leaves the file unchanged.
                            if(trig.getInt("EarlyWarningAchieved") == 0) {
                                trig.put("EarlyWarningAchieved", 1);
                                updated = true;
                            }
                        }
                    }
                    if(at != -1) {
                        if(max_internal >= at) {
                            if(trig.getInt("AtTargetAchieved") == 0) {
                                trig.put("AtTargetAchieved", 1);
                                updated = true;
                            }
                        }
                    }
                }

                // The file is rewritten only when a flag actually changed from 0 to 1.
                if(updated){
                    byte[] content = trig.toString().getBytes();
                    FileOutputStream fos = new FileOutputStream(trigger);
                    fos.write(content);
                    fos.close();
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }catch (FileNotFoundException e1){
                e1.printStackTrace();
            }catch (IOException ie) {
                ie.printStackTrace();
            }
        }else {
            try{
                // Defaults for a new file: air triggers off, early-warning and at-target triggers
                // on, nothing achieved yet.
                int canTriggerM = 0;
                int canTriggerP = 0;
                int canTriggerEarlyWarning = 1;
                int canTriggerAtTarget = 1;
                JSONObject trig = new JSONObject();
                trig.put("CanTriggerAirAbove", canTriggerP);
                trig.put("CanTriggerAirBelow", canTriggerM);
                trig.put("CanTriggerEarlyWarning", canTriggerEarlyWarning);
                trig.put("CanTriggerAtTarget", canTriggerAtTarget);
                trig.put("EarlyWarningAchieved", 0);
                trig.put("AtTargetAchieved", 0);
                if(max_internal != -1){
                    if(ew!= -1)
                        if(max_internal >= ew) trig.put("EarlyWarningAchieved", 1);
                    if(at != -1)
                        if(max_internal >= at) trig.put("AtTargetAchieved", 1);
                }
                // Both air trigger flags turn on when the highest air temperature is above
                // air_below; e.g. 110 against 100 turns them on, 95 leaves them at 0.
                if(max_air != -1 && air_below != -1){
                    if(max_air > air_below) {
                        trig.put("CanTriggerAirAbove", 1);
                        trig.put("CanTriggerAirBelow", 1);
                    }
                }

                byte[] content = trig.toString().getBytes();
                FileOutputStream fos = new FileOutputStream(trigger);
                fos.write(content);
                fos.close();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e1){
                e1.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
    }

    /**
     * Re-election after the master disconnects. It asks every peer for its model with code 101,
     * then becomes master only if no connected socket has an index below its own; otherwise it
     * waits for that lower peer to announce itself. Example: own index 30 with peers 12 and 45
     * waits; with only 45 it takes over.
     */
    private void determineNewMaster() {
        Log.d("RELAY-1", "=== Determine new master... ===");
        int currentHost = Integer.parseInt(localIpParts[3]);
        boolean isRecognized = false;
        int temp = 1000;
        // Ask for master model type and system role
        for (int i = 1; i < 255; i++) {
            if(writers[i] != null){
                writers[i].print("{\n" +
                        "\t\"OperationCode\":101\n" +
                        "}");
                writers[i].flush();
            }
        }
        // Any live socket below the own index marks a lower-addressed peer, so under this rule the
        // lowest connected index ends up as master.
        for(int i = 1; i < currentHost; i++){
            if (sockets[i] != null) {
                if(temp > i){
                    temp = i;
                    isRecognized = true;
                }else {
                    isRecognized = true;
                }
            }
        }
        if (!isRecognized) {
            Log.d("RELAY-1", "=== I'm now Master! ===");
            prefs.edit().putInt("masterhost", currentHost).apply();
            prefs.edit().putBoolean("isMaster", true).apply();
            Intent startGet = new Intent(nowCookingAction);
            sendBroadcast(startGet);
            // Code 102 tells every connected peer that this device is now master.
            announceMaster();
        }else {
            Log.d("RELAY-1", "=== Waiting for Master Message! ===");
        }
        broadcastConnections();

    }

    // with a lower-addressed host connected, give it 10 seconds to announce itself as master
    private void determineInitialMaster() {
        // Decides the first master after the initial scan. If any peer below the own index is
        // connected, that peer gets 10 seconds to announce itself; otherwise this device becomes
        // master at once unless a master was already learned during the scan.
        boolean ifManager = false;
        Log.d("RELAY-1", "=== First determine new master... ===");
        int localhost = Integer.parseInt(localIpParts[3]);
        // Example: own index 30 and a writer at index 12 mean a wait; only writers above 30 mean
        // no wait.
        for (int i = 0; i < localhost; i++) {
            if(writers[i] != null) {
                ifManager = true;
                break;
            }
        }
        if (ifManager){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // During the wait, a code 102 or a welcome with SystemRole 1 sets masterhost;
                    // if it is still -1 afterwards, this device takes the role.
                    if (prefs.getInt("masterhost", -1) == -1) {
                        Log.d("RELAY-1", "=== I'm now Master! ===");
                        prefs.edit().putInt("masterhost", localhost).apply();
                        prefs.edit().putBoolean("isMaster", true).apply();
                        Intent startGet = new Intent(nowCookingAction);
                        sendBroadcast(startGet);
                        announceMaster();
                    }else {
                        Log.d("RELAY-1", "=== I'm now Slave! ===");
                    }
                }
            }, 10000);
        }else if(prefs.getInt("masterhost", -1) == -1) {
            Log.d("RELAY-1", "=== I'm now Master! ===");
            prefs.edit().putInt("masterhost", localhost).apply();
            prefs.edit().putBoolean("isMaster", true).apply();
            Intent startGet = new Intent(nowCookingAction);
            sendBroadcast(startGet);
            announceMaster();
        }else {
            Log.d("RELAY-1", "=== I'm now Slave! ===");
        }
        broadcastConnections();
    }

    private void broadcastConnections() {
        int master = prefs.getInt("masterhost", -1);
        StringBuilder connectionBuilder = new StringBuilder();
        connectionBuilder.append("I'm " + localIpParts[3] + ".\n");
        connectionBuilder.append("Now connected:\n");
        for(int i = 1; i < 255; i++){
            // The sockets null check covers the no-Wi-Fi path, where the per-host arrays are never
            // allocated.
            if(sockets != null && sockets[i] != null) {
                if(i == master) {
                    connectionBuilder.append(i + "(M)\n");
                }else {
                    connectionBuilder.append(i + "\n");
                }
            }
        }
        Intent intent = new Intent(connectionsAction);
        Bundle bundle = new Bundle();
        bundle.putString("connections", connectionBuilder.toString());
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    /**
     * Sends code 102 to every connected peer from index 1 up; each peer's handleMessage records
     * this device as master and replies with Result 1.
     */
    private void announceMaster() {
        for (int i = 1; i < 255; i++){
            if(writers[i] != null){
                writers[i].print("{\"OperationCode\":102,\"ModelType\":1,\"SystemRole\":1}");
                writers[i].flush();
            }
        }
    }

    /**
     * Used by the heartbeat for hosts that stopped answering. Closing the socket makes the blocked
     * read in that host's ClientHandler fail, and that handler's cleanup then closes the writer,
     * resets the model type and starts a re-election if the host was master.
     */
    private void closeClient(int hostIndex) {
        hostConnecting[hostIndex] = false;
        Log.d("RELAY-CloseCommThread", "Close: " + hostIndex);
        if(sockets[hostIndex] != null){
            try {
                sockets[hostIndex].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            sockets[hostIndex] = null;
        }
    }

    /**
     * Returns false only when the local RecipeDetail.json holds a record from the last 10 seconds
     * whose internal and air temperatures are both within 0.1 of the new pair. Example: a stored
     * 70.0/100.0 stamped 4 s ago makes 70.05/100.0 a duplicate; stamped 12 s ago it is ignored and
     * the pair counts as new. A missing, empty or unparsable file counts as new.
     */
    private boolean isNewTemperature(String key, double internal, double air){
        File recipeDir = getApplicationContext().getExternalFilesDir(key);
        File detailFile = new File(recipeDir, "RecipeDetail.json");
        // Despite the name this is the current time on the same offset-seconds scale as stored
        // TimeStamps.
        int timeDif = (int) (System.currentTimeMillis() / 1000 - 1483228800);
        if(!detailFile.exists() || detailFile.length() <= 0) {
            return true;
        }else {
            byte[] detailBin = new byte[(int) detailFile.length()];
            try {
                FileInputStream fis = new FileInputStream(detailFile);
                fis.read(detailBin);
                fis.close();
                String detailString = new String(detailBin);
                JSONObject detailObject = new JSONObject(detailString);
                JSONArray info = detailObject.getJSONArray("RecipeDetailInfo");
                for(int i = 0; i < info.length(); i++){
                    // only compare against records from the last 10 seconds
                    if (timeDif - info.getJSONObject(i).getInt("TimeStamp") < 10){
                        double internalTemp = Double.parseDouble(info.getJSONObject(i).getString("InternalTemperature"));
                        double airTemp = Double.parseDouble(info.getJSONObject(i).getString("AirTemperature"));
                        if((internal - internalTemp < 0.1 && internal - internalTemp > -.1) && (air - airTemp < 0.1 && air - airTemp > -0.1))
                            return false;
                    }
                }
                return true;
            } catch (JSONException e) {
                return true;
            } catch (IOException e1) {
                return true;
            }
        }
    }

    /**
     * Stores one record: appends it to RecipeDetail.json, rewrites RecipeVersion.json with the
     * next version, a recomputed TargetTimeStamp and only this record, broadcasts
     * nowCookingAction, and when the recipe has Sync 1 in Recipe_all.json adds the record to the
     * cloud batch and posts the whole batch.
     */
    private void recordTemperature(String key, double internal, double air) {
        File recipeDir = getApplicationContext().getExternalFilesDir(key);
        File detailFile = new File(recipeDir, "RecipeDetail.json");
        File versionFile = new File(recipeDir, "RecipeVersion.json");
        int version = 0;
        String nowTimeString = Long.valueOf((System.currentTimeMillis() / 1000) - 1483228800).toString();
        int initialTimeStamp = 0;
        int targetTimeStamp = 0;
        // Both file updates happen only for files that already exist, and their errors are
        // swallowed, so a failed or skipped write still reaches the broadcast and the cloud step.
        if(detailFile.exists()){
            byte[] bytes = new byte[(int) detailFile.length()];
            try {
                FileInputStream fis = new FileInputStream(detailFile);
                fis.read(bytes);
                fis.close();
                String oldDetailString = new String(bytes);
                JSONObject oldDetails = new JSONObject(oldDetailString);
                JSONArray details = oldDetails.getJSONArray("RecipeDetailInfo");
                StringBuilder detailBuilder = new StringBuilder();
                detailBuilder.append("{\n" +
                        "\t\"RecipeDetailInfo\":[\n");
                for(int j = 0; j < details.length(); j++) {
                    JSONObject r = details.getJSONObject(j);
                    // Existing records are copied with their temperature strings unchanged, while
                    // the new record uses Java's double formatting, e.g. 70.25 is stored as
                    // "70.25" and 70 as "70.0".
                    detailBuilder.append("\t\t{\n" +
                            "\t\t\t\"TimeStamp\":" + r.getInt("TimeStamp") + ",\n" +
                            "\t\t\t\"AirTemperature\":\"" + r.getString("AirTemperature") + "\",\n" +
                            "\t\t\t\"InternalTemperature\":\"" + r.getString("InternalTemperature") + "\"\n" +
                            "\t\t},\n");
                }
                detailBuilder.append("\t\t{\n" +
                        "\t\t\t\"TimeStamp\":" + nowTimeString + ",\n" +
                        "\t\t\t\"AirTemperature\":\"" + air + "\",\n" +
                        "\t\t\t\"InternalTemperature\":\"" + internal + "\"\n" +
                        "\t\t}\n");
                detailBuilder.append("\t]\n" +
                        "}");
                String append = detailBuilder.toString();
                FileOutputStream fos = new FileOutputStream(detailFile);
                fos.write(append.getBytes());
                fos.close();
                Log.d("Relay", "Record logged! Timestamp: " + nowTimeString);
            } catch (JSONException e) {
            } catch (IOException ie) {
            }
        }
        if(versionFile.exists()){
            byte[] bytes = new byte[(int) versionFile.length()];
            try {
                FileInputStream fis = new FileInputStream(versionFile);
                fis.read(bytes);
                fis.close();
                String oldVersionString = new String(bytes);
                JSONObject oldVersion = new JSONObject(oldVersionString);
                version = oldVersion.getInt("RecipeVersion");
                initialTimeStamp = oldVersion.getInt("InitialTimeStamp");
                targetTimeStamp = oldVersion.getInt("TargetTimeStamp");
                // getTargetTemperature returns the AtTarget value only once the cooking curve has
                // passed its threshold point; before that it returns -1 and the setting's
                // TimeToCook decides the target time.
                int targetTemperature = getTargetTemperature(key);
                int timeToTarget = -100;
                int timeToCook = -100;
                int timestamp = (int) (System.currentTimeMillis() / 1000 - 1483228800);
                if(targetTemperature >= 0) {
                    // The estimate comes from temperature differences divided by slopes per
                    // timestamp second, so it is in seconds and can be added directly to the
                    // current timestamp.
                    timeToTarget = estimateMinutesToTarget(key, targetTemperature);
                    if(timeToTarget > 0) {
                        targetTimeStamp = timestamp + timeToTarget;
                    }else {
                        File settingFile = new File(recipeDir, "RecipeSetting.json");
                        bytes = new byte[(int) settingFile.length()];
                        fis = new FileInputStream(settingFile);
                        fis.read(bytes);
                        fis.close();
                        String settingString = new String(bytes);
                        JSONObject setting = new JSONObject(settingString);
                        timeToCook = setting.getInt("TimeToCook");
                        targetTimeStamp = initialTimeStamp + timeToCook;
                    }
                }else {
                    File settingFile = new File(recipeDir, "RecipeSetting.json");
                    bytes = new byte[(int) settingFile.length()];
                    fis = new FileInputStream(settingFile);
                    fis.read(bytes);
                    fis.close();
                    String settingString = new String(bytes);
                    JSONObject setting = new JSONObject(settingString);
                    timeToCook = setting.getInt("TimeToCook");
                    targetTimeStamp = initialTimeStamp + timeToCook;
                }
                // A negative target time is only logged; it is still written below.
                if(targetTimeStamp < 0){
                    Log.d("RELAY-1", "NEGATIVE TIME!!! Calculate: " + timeToTarget
                                        + ", timeToCook: " + timeToCook
                                        + ", InitialTS: " + initialTimeStamp
                                        + ", CurrentTS: " + timestamp);
                }
                FileOutputStream fos = new FileOutputStream(versionFile);
                // The version file is replaced with a single-record list carrying the version plus
                // one.
                fos.write(("{\n" +
                        "\t\"RecipeVersion\":" + (version + 1) + ",\n" +
                        "\t\"InitialTimeStamp\":" + initialTimeStamp + ",\n" +
                        "\t\"TargetTimeStamp\":" + targetTimeStamp + ",\n" +
                        "\t\"RecipeDetailInfo\":[\n" +
                        "\t\t{\n" +
                        "\t\t\t\"TimeStamp\":" + nowTimeString + ",\n" +
                        "\t\t\t\"AirTemperature\":\"" + air + "\",\n" +
                        "\t\t\t\"InternalTemperature\":\"" + internal + "\"\n" +
                        "\t\t}\n" +
                        "\t]\n" +
                        "}").getBytes());
                fos.close();
            } catch (JSONException e) {
                Log.d("Relay", "Parsing json file error.");
            } catch (IOException e2) {
            }
        }
        // Sent after every call, whether or not the file updates succeeded.
        final Intent temperatureChange = new Intent(nowCookingAction);
        sendBroadcast(temperatureChange);

        // This is synchronization with cloud
        File root = getApplicationContext().getExternalFilesDir(null);
        File recipeFile = new File(root, "Recipe_all.json");
        boolean syncOn = false;
        if(recipeFile.exists()) {
            byte[] bytes = new byte[(int) recipeFile.length()];
            try {
                FileInputStream fis = new FileInputStream(recipeFile);
                fis.read(bytes);
                fis.close();
                String allString = new String(bytes);
                JSONObject all = new JSONObject(allString);
                JSONArray recipes = all.getJSONArray("Recipe");
                for(int i = 0; i < recipes.length(); i++) {
                    Log.d("Relay", "RecipeKey is " + recipes.getJSONObject(i).getString("RecipeKey") + ", and Sync is " + recipes.getJSONObject(i).getInt("Sync"));
                    // Sync is looked up by RecipeKey in the catalog; a missing or unreadable
                    // catalog leaves syncOn false and nothing is posted.
                    if(recipes.getJSONObject(i).getString("RecipeKey").equals(key) && recipes.getJSONObject(i).getInt("Sync") == 1)
                        syncOn = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        Log.d("Relay", "Sync is --> " + syncOn);
        if(syncOn) {
            boolean newRecipe = false;
            JSONObject postObject = new JSONObject();
            // If the batch already has an entry for this recipe, the record is appended there and
            // its version updated; otherwise a new entry is created below. Either way the whole
            // batch, including earlier unsent records for other recipes, is posted.
            for(int i = 0; i < pendingTemperatures.length(); i++) {
                try {
                    if(pendingTemperatures.getJSONObject(i).getString("RecipeKey").equals(key)) {
                        JSONArray detailInfo = pendingTemperatures.getJSONObject(i).getJSONArray("RecipeDetailInfo");
                        JSONObject u = new JSONObject();
                        pendingTemperatures.getJSONObject(i).put("RecipeVersion", version + 1);
                        u.put("TimeStamp", Integer.parseInt(nowTimeString));
                        u.put("AirTemperature", String.format("%.1f", air));
                        u.put("InternalTemperature", String.format("%.1f", internal));
                        detailInfo.put(u);
                        postObject.put("UpdateRecipeDetailInfo", pendingTemperatures);
                        Log.d("RELAY", "UPDATE_DETAIL: " + postObject.toString());
                        newRecipe = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(!newRecipe) {
                try {
                    JSONObject u = new JSONObject();
                    u.put("TimeStamp", Integer.parseInt(nowTimeString));
                    u.put("AirTemperature", String.format("%.1f", air));
                    u.put("InternalTemperature", String.format("%.1f", internal));
                    JSONArray detailInfo = new JSONArray();
                    detailInfo.put(u);
                    JSONObject newRecipeObject = new JSONObject();
                    newRecipeObject.put("RecipeKey", key);
                    version = version + 1;
                    newRecipeObject.put("RecipeVersion", version);
                    newRecipeObject.put("InitialTimeStamp", initialTimeStamp);
                    newRecipeObject.put("TargetTimeStamp", targetTimeStamp);
                    newRecipeObject.put("RecipeDetailInfo", detailInfo);
                    pendingTemperatures.put(newRecipeObject);
                    postObject.put("UpdateRecipeDetailInfo", pendingTemperatures);
                    Log.d("RELAY", "UPDATE_DETAIL: " + postObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Requests go through one shared Volley queue rather than a new queue per record.
            RequestQueue queue = VolleyQueueHolder.getInstance(this).getRequestQueue();

            // With a non-null body this JsonObjectRequest is sent as a POST of the whole batch;
            // the listeners run on the main thread, where Volley delivers responses.
            JsonObjectRequest mJsonRequest = new JsonObjectRequest("https://recipe-cloud.example/UpdateRecipeDetailInfo",
                    postObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("Relay", "Volley response --> " + response.toString());
                    try {
                        if(response.getInt("Result") == 1) {
                            Log.d("Relay", "Temperatures update to cloud success.");
                            // Only a Result of 1 empties the batch; a failure or error keeps the
                            // records so the next post sends them again.
                            pendingTemperatures = new JSONArray();
                        }else {
                            Log.d("Relay", "Temperatures update to cloud failed.");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Relay", "There is a volley error --> " + error.toString());
                }
            }){};
            mJsonRequest.setShouldCache(false);
            // 20 second timeout, zero retries and a backoff multiplier of 1.0 mean a single
            // attempt per post.
            mJsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    1.0f));

            queue.add(mJsonRequest);
            Log.d("Relay", "Volley post --> " + postObject.toString());
        }

    }

    // Returns the AtTarget temperature once the internal temperature has passed the
    // threshold of the recipe's cooking type, otherwise -1.
    private int getTargetTemperature(String key) {
        // Needs at least six records. The latest internal temperature is compared with a point
        // between the first temperature and the AtTarget value chosen by CookingType: halfway for
        // type 0 and unknown types, one third for 1, two thirds for 2. Example: first 20, target
        // 80, type 0 gives 50, so 49 returns -1 and 50 returns 80; type 1 gives 40.
        int atTargetTemperature = -1;
        File recipeDir = getApplicationContext().getExternalFilesDir(key);
        File detailFile = new File(recipeDir, "RecipeDetail.json");
        File settingFile = new File(recipeDir, "RecipeSetting.json");
        File sameLock = new File(recipeDir, "ReturnMinusOne.txt");
        if(detailFile.exists()){
            double lastTemperature;
            double firstTemperature;
            byte[] bytes = new byte[(int) detailFile.length()];
            try {
                FileInputStream fis = new FileInputStream(detailFile);
                fis.read(bytes);
                fis.close();
                String detailString = new String(bytes);
                JSONObject detail = new JSONObject(detailString);
                JSONArray details = detail.getJSONArray("RecipeDetailInfo");
                // Fewer than six records return -1 before the setting file is read.
                if(details.length() < 6) return atTargetTemperature;
                lastTemperature = Double.parseDouble(details.getJSONObject(details.length() - 1).getString("InternalTemperature"));
                firstTemperature = Double.parseDouble(details.getJSONObject(0).getString("InternalTemperature"));
            } catch (JSONException e) {
                e.printStackTrace();
                return atTargetTemperature;
            } catch (IOException e0) {
                e0.printStackTrace();
                return atTargetTemperature;
            }

            if(settingFile.exists()) {
                byte[] bytes1 = new byte[(int) settingFile.length()];
                try {
                    FileInputStream fis1 = new FileInputStream(settingFile);
                    fis1.read(bytes1);
                    fis1.close();
                    String detailString = new String(bytes1);
                    JSONObject setting = new JSONObject(detailString);
                    int target = setting.getInt("AtTarget");
                    int cookingType = setting.getInt("CookingType");
                    boolean halfPoint;
                    switch (cookingType) {
                        case 0:
                            halfPoint = 2 * lastTemperature < (double) target + firstTemperature;
                            break;
                        case 1:
                            halfPoint = lastTemperature < ((double) target - firstTemperature) / 3 + firstTemperature;
                            break;
                        case 2:
                            halfPoint = lastTemperature < 2 * ((double) target - firstTemperature) / 3 + firstTemperature;
                            break;
                        default:
                            halfPoint = 2 * lastTemperature < (double) target + firstTemperature;
                            break;
                    }
                    if (!halfPoint)
                        atTargetTemperature = target;
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } catch(IOException e2){
                    e2.printStackTrace();
                }
            }
        }
        return atTargetTemperature;
    }

    /**
     * Estimates time to reach the target from up to six distinct temperature levels, newest first.
     * The five slopes between neighbouring levels are degrees per second; the four slope
     * differences add up to slopes[4] minus slopes[0], so the correction is a quarter of that.
     * Example: levels 50, 48, 46, 44, 42, 40 at 600, 500, 400, 300, 200, 100 give slopes of 0.02,
     * no correction, and (80 - 50) / 0.02 = 1500 for target 80.
     */
    private int estimateMinutesToTarget(String key, int atTargetTemperature){
        int result = -1;
        File recipeDir = getApplicationContext().getExternalFilesDir(key);
        File detailFile = new File(recipeDir, "RecipeDetail.json");
        if(detailFile.exists()){
            int[] timestamps = new int[6];
            double[] temps = new double[6];
            double[] slopes = new double[5];
            byte[] bytes = new byte[(int) detailFile.length()];
            try {
                FileInputStream fis = new FileInputStream(detailFile);
                fis.read(bytes);
                fis.close();
                String detailString = new String(bytes);
                JSONObject detail = new JSONObject(detailString);
                JSONArray details = detail.getJSONArray("RecipeDetailInfo");

                // walk back from the newest record, keeping up to six temperature levels that differ
                // by at least 0.1 and the earliest timestamp of each level

                for(int s = 0; s < 6; s++) temps[s] = 0;
                int pivot = 0;

                // Walking from newest to oldest, a record within 0.1 of the current level extends
                // it and replaces its timestamp with the older one, so each level carries the
                // earliest time of its run; a different value opens the next level, and the walk
                // stops after six.
                for(int k = details.length() - 1; k >= 0; k--) {
                    if(k == details.length() - 1) {
                        temps[pivot] = Double.parseDouble(details.getJSONObject(k).getString("InternalTemperature"));
                        timestamps[pivot] = details.getJSONObject(k).getInt("TimeStamp");
                    }else {
                        double currentTemperature = Double.parseDouble(details.getJSONObject(k).getString("InternalTemperature"));
                        if(currentTemperature - temps[pivot] < 0.1 && currentTemperature - temps[pivot] > -0.1 ) {
                            timestamps[pivot] = details.getJSONObject(k).getInt("TimeStamp");
                        }else {
                            pivot++;
                            if(pivot >= 6) break;
                            temps[pivot] = Double.parseDouble(details.getJSONObject(k).getString("InternalTemperature"));
                            timestamps[pivot] = details.getJSONObject(k).getInt("TimeStamp");
                        }
                    }
                }
                Log.d("TEMP_DEBUG", "Temperatures: " + temps[0] + ", " + temps[1] + ", " + temps[2] + ", " + temps[3] + ", " + temps[4] + ", " + temps[5]);
                Log.d("TEMP_DEBUG", "Timestamps: " + timestamps[0] + ", " + timestamps[1] + ", " + timestamps[2] + ", " + timestamps[3] + ", " + timestamps[4] + ", " + timestamps[5]);
                // If fewer than six levels were found, the unused slots keep 0 for both
                // temperature and timestamp and take part in these formulas as they are.
                slopes[0] = (temps[0] - temps[1]) / (timestamps[0] - timestamps[1]);
                slopes[1] = (temps[1] - temps[2]) / (timestamps[1] - timestamps[2]);
                slopes[2] = (temps[2] - temps[3]) / (timestamps[2] - timestamps[3]);
                slopes[3] = (temps[3] - temps[4]) / (timestamps[3] - timestamps[4]);
                slopes[4] = (temps[4] - temps[5]) / (timestamps[4] - timestamps[5]);

                // correct the latest slope by the average change between consecutive slopes
                double acc = 0;
                acc += slopes[4] - slopes[3];
                acc += (slopes[2] - slopes[1]) + (slopes[1] - slopes[0]) + (slopes[3] - slopes[2]);
                acc /= 4;
                double predictedSlope = slopes[0] - acc;
                // A target of -1 gives -1; otherwise the int cast drops the fraction, and a
                // falling or flat slope yields zero or a negative value, which recordTemperature
                // treats as no estimate.
                if(atTargetTemperature == -1) return -1;
                else result = (int) ((atTargetTemperature - temps[0]) / predictedSlope);
            } catch (JSONException e) {
                e.printStackTrace();
            }catch (IOException e1){
                e1.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Keeps in TempRecordSource.json the last time a recipe's data came from each source: mode 0
     * writes the bluetooth field, 1 the wifi field, 2 the cloud field. A missing or empty file is
     * written fresh with only that field set; an existing file keeps the other two fields.
     * Example: {bluetooth 500, wifi 0, cloud 0} with mode 1 at 900 becomes {500, 900, 0}. Calls in
     * this class pass mode 1.
     */
    private void writeTempRecordSource(String key, int mode, int timestamp) {
        File recipeDir = getApplicationContext().getExternalFilesDir(key);
        File source = new File(recipeDir, "TempRecordSource.json");
        if (!source.exists()) {
            if (mode == 0) {
                try {
                    FileOutputStream fos = new FileOutputStream(source);
                    fos.write(("{\n" +
                            "\t\"bluetooth\":" + timestamp + ",\n" +
                            "\t\"wifi\":0,\n" +
                            "\t\"cloud\":0\n" +
                            "}").getBytes());
                    fos.close();
                } catch (IOException e1) {
                    Log.d("RELAY-1", "write data source failed.");
                }
            } else if (mode == 1) {
                try {
                    FileOutputStream fos = new FileOutputStream(source);
                    fos.write(("{\n" +
                            "\t\"bluetooth\":0,\n" +
                            "\t\"wifi\":" + timestamp + ",\n" +
                            "\t\"cloud\":0\n" +
                            "}").getBytes());
                    fos.close();
                } catch (IOException e1) {
                    Log.d("RELAY-1", "write data source failed.");
                }
            } else if (mode == 2) {
                try {
                    FileOutputStream fos = new FileOutputStream(source);
                    fos.write(("{\n" +
                            "\t\"bluetooth\":0,\n" +
                            "\t\"wifi\":0,\n" +
                            "\t\"cloud\":" + timestamp + "\n" +
                            "}").getBytes());
                    fos.close();
                } catch (IOException e1) {
                    Log.d("RELAY-1", "write data source failed.");
                }
            } else {
                Log.d("RELAY-1", "Should not go to here.");
            }
        }else {
            // An empty file is handled exactly like a missing one.
            if (source.length() == 0) {
                if (mode == 0) {
                    try {
                        FileOutputStream fos = new FileOutputStream(source);
                        fos.write(("{\n" +
                                "\t\"bluetooth\":" + timestamp + ",\n" +
                                "\t\"wifi\":0,\n" +
                                "\t\"cloud\":0\n" +
                                "}").getBytes());
                        fos.close();
                    } catch (IOException e1) {
                        Log.d("RELAY-1", "write data source failed.");
                    }
                } else if (mode == 1) {
                    try {
                        FileOutputStream fos = new FileOutputStream(source);
                        fos.write(("{\n" +
                                "\t\"bluetooth\":0,\n" +
                                "\t\"wifi\":" + timestamp + ",\n" +
                                "\t\"cloud\":0\n" +
                                "}").getBytes());
                        fos.close();
                    } catch (IOException e1) {
                        Log.d("RELAY-1", "write data source failed.");
                    }
                } else if (mode == 2) {
                    try {
                        FileOutputStream fos = new FileOutputStream(source);
                        fos.write(("{\n" +
                                "\t\"bluetooth\":0,\n" +
                                "\t\"wifi\":0,\n" +
                                "\t\"cloud\":" + timestamp + "\n" +
                                "}").getBytes());
                        fos.close();
                    } catch (IOException e1) {
                        Log.d("RELAY-1", "write data source failed.");
                    }
                } else {
                    Log.d("RELAY-1", "Should not go to here.");
                }
            } else {
                byte[] b = new byte[(int) source.length()];
                try {
                    FileInputStream fis = new FileInputStream(source);
                    fis.read(b);
                    fis.close();
                    String content = new String(b);
                    // A file that fails to parse or lacks a field is left as it was, since the
                    // exception is thrown before the output stream is opened.
                    JSONObject modeJson = new JSONObject(content);
                    String fileContent;
                    if (mode == 0) {
                        fileContent = "{\n" +
                                "\t\"bluetooth\":" + timestamp + ",\n" +
                                "\t\"wifi\":" + modeJson.getInt("wifi") + ",\n" +
                                "\t\"cloud\":" + modeJson.getInt("cloud") + "\n" +
                                "}";
                    } else if (mode == 1) {
                        fileContent = "{\n" +
                                "\t\"bluetooth\":" + modeJson.getInt("bluetooth") + ",\n" +
                                "\t\"wifi\":" + timestamp + ",\n" +
                                "\t\"cloud\":" + modeJson.getInt("cloud") + "\n" +
                                "}";
                    } else if (mode == 2) {
                        fileContent = "{\n" +
                                "\t\"bluetooth\":" + modeJson.getInt("bluetooth") + ",\n" +
                                "\t\"wifi\":" + modeJson.getInt("wifi") + ",\n" +
                                "\t\"cloud\":" + timestamp + "\n" +
                                "}";
                    }else {
                        Log.d("RELAY-1", "should not go to here.");
                        fileContent = "{\n" +
                                "\t\"bluetooth\":" + modeJson.getInt("bluetooth") + ",\n" +
                                "\t\"wifi\":" + modeJson.getInt("wifi") + ",\n" +
                                "\t\"cloud\":" + modeJson.getInt("cloud") + "\n" +
                                "}";
                    }
                    FileOutputStream fos = new FileOutputStream(source);
                    fos.write(fileContent.getBytes());
                    fos.close();
                }catch(JSONException e){
                    e.printStackTrace();
                }catch(IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * One-shot connector for an address reported by discovery; on success the socket is handed to
     * a ClientHandler as an outgoing connection, so this side waits for the peer's welcome instead
     * of sending one.
     */
    private class HostConnector extends Thread {
        Socket socket = null;
        int hostIndex = -1;
        String address;

        public HostConnector(String address) {
            this.address = address;
        }

        @Override
        public void run() {
            try {
                InetAddress curInetAddress = InetAddress.getByName(address);
                hostIndex = Integer.parseInt(address.split("\\.")[3]);
                if (hostIndex != -1 && !hostConnecting[hostIndex]) {
                    // The flag is set before the connect, which can take up to 15 seconds, so
                    // scanners and the server listener see the index as taken and skip it
                    // meanwhile.
                    hostConnecting[hostIndex] = true;
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(curInetAddress, port), 15000);
                    connectionThreads[hostIndex] = new Thread(new ClientHandler(socket, hostIndex, false));
                    connectionThreads[hostIndex].start();
                    Log.d("RELAY-TIMELOG", "!!! Connect to " + address + " !!! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                }
            } catch (IOException e) {
                // A failed connect frees the index again so the repeating subnet scans can retry
                // it later.
                if (hostIndex != -1) {
                    sockets[hostIndex] = null;
                    Log.d("RELAY-1", "Cannot connect to " + address + ".");
                    connectionThreads[hostIndex] = null;
                    hostConnecting[hostIndex] = false;
                }
            }
        }
    }

    /**
     * Every 5 seconds, for each index: a host with more than 8 missed rounds is closed; a host
     * that sent anything since the last round only has its mark cleared; any other connected host
     * gets a code 104 probe and one more count. A peer that goes silent is closed at the start of
     * the tenth round, about 45 seconds after its first unanswered probe.
     */
    private class HeartbeatThread extends Thread {
        public void run() {
            // This is for heartbeat
            while(running){
                for(int i = 0; i < 255; i++){
                    if(timeoutCounts[i] > 8){
                        closeClient(i);
                        timeoutCounts[i] = 0;
                    }
                    if(writers[i] != null) {
                        if (hostResponded[i]) {
                            hostResponded[i] = false;
                        } else {
                            writers[i].print("{\n" +
                                    "\t\"OperationCode\":104\n" +
                                    "}");
                            writers[i].flush();
                            timeoutCounts[i]++;
                            Log.d("RELAY-TimeOut", "timeout " + i + " : " + timeoutCounts[i]);
                        }
                    }
                }
                try {
                    // An interrupt ends the thread as well as running being cleared.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Tries the ten indices blockIndex*10 to blockIndex*10+9 one after another, skipping 0,
     * anything from 255 up, and the own index; e.g. block 3 tries 30 to 39. Each unreachable
     * address can hold the block for up to the 15 second connect timeout.
     */
    class BlockScanner implements Runnable{
        boolean reserved;
        String address;
        /**
         * Computed when the scanner is constructed, e.g. "192.168.1." for a local address in that
         * range.
         */
        String subnetPrefix = localIpParts[0] + "." + localIpParts[1] + "." + localIpParts[2] + ".";
        Socket s = null;
        int blockIndex;

        public BlockScanner(int b, boolean bool){
            this.blockIndex = b;
            this.reserved = bool;
        }

        @Override
        public void run() {
            for(int j = blockIndex * 10; j < blockIndex * 10 + 10; j++){
                // start testing one by one within each block
                if(j > 0 && j < 255) {
                    address = subnetPrefix + j;
                    if (Integer.parseInt(localIpParts[3]) == j){
                        Log.d("RELAY-1", "~~~ Skip connecting to local: " + address + " ~~~");
                        continue;
                    }
                    try {
                        InetAddress curInetAddress = InetAddress.getByName(address);
                        // Same flag-before-connect step as HostConnector, so an index already
                        // linked or being linked by another thread is skipped.
                        if (!hostConnecting[j]) {
                            hostConnecting[j] = true;
                            s = new Socket();
                            s.connect(new InetSocketAddress(curInetAddress, port), 15000);
                            connectionThreads[j] = new Thread(new ClientHandler(s, j, false));
                            connectionThreads[j].start();
                            Log.d("RELAY-TIMELOG", "!!! Connect to " + address + " !!! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                        }
                    } catch (IOException e) {
                        sockets[j] = null;
                        Log.d("RELAY-1", "Cannot connect to " + address + ".");
                        connectionThreads[j] = null;
                        hostConnecting[j] = false;
                    }
                }
            }
        }

    }

    /**
     * Owns one peer connection. The constructor publishes the socket and writer in the shared
     * arrays under the peer's index and, for accepted connections, sends the welcome message; run
     * reads until the stream ends or fails, then cleans up and starts a re-election if that peer
     * was master.
     */
    class ClientHandler implements Runnable{
        private BufferedReader reader;
        private int hostIndex;
        private boolean incoming;
        int masterHost = 0;
        int readCount = 0;
        int counter = 0;
        String text = "";
        StringBuilder messageBuffer;
        int readChar = 0;


        public ClientHandler(Socket s, int j, boolean i){
            hostIndex = j;
            Log.d("RELAY-incoming", "Incoming count: " + hostIndex);
            // The constructor runs on the creating thread (a scanner, connector or the server
            // listener), so the writer is already published before the reader thread starts.
            sockets[hostIndex] = s;
            this.incoming = i;
            messageBuffer = new StringBuilder();
            boolean isMaster = prefs.getBoolean("isMaster", false);
            try {
                this.reader = new BufferedReader(new InputStreamReader(sockets[hostIndex].getInputStream()));
                // autoFlush on a PrintWriter covers only println, printf and format; every send
                // here uses print, which is why each one is followed by an explicit flush().
                writers[hostIndex] = new PrintWriter(new BufferedWriter(
                                            new OutputStreamWriter(sockets[hostIndex].getOutputStream())), true);
                // The accepting side speaks first with its welcome and role; the connecting side
                // answers from the welcome branch of handleMessage.
                if(this.incoming) {
                    String message = isMaster ? "{\n" + "\t\"Message\": \"" + "Hello, I am meat stick system" + "\",\n" + "\t\"ModelType\":1,\n" + "\t\"SystemRole\":1\n" + "}" :
                        "{\n" +
                        "\t\"Message\": \"Hello, I am meat stick system\",\n" +
                        "\t\"ModelType\":1,\n" +
                        "\t\"SystemRole\":0\n" +
                        "}";
                    writers[hostIndex].print(message);
                    writers[hostIndex].flush();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            broadcastConnections();
            // If closeClient already cleared the flag, reading is skipped and the code goes
            // straight to cleanup.
            if (hostConnecting[hostIndex]) {
                try {
                    messageBuffer.setLength(0);
                    // a message is complete once its braces are balanced
                    while ((readChar = reader.read()) != -1) {
                        messageBuffer.append((char) readChar);
                        text = messageBuffer.toString();
                        // Each count is the length lost when that brace character is removed;
                        // "{\"a\":{\"b\":1}}" has two of each and is dispatched. Every brace
                        // character counts, including ones inside string values.
                        int beginCount = text.length() - text.replace("{", "").length();
                        int endCount = text.length() - text.replace("}", "").length();
                        if ((beginCount > 0) && (beginCount == endCount)) {
                            // handleMessage runs on this reader thread, so a slow handler such as
                            // an HTTP sync or a busy-wait pauses reading from this peer.
                            handleMessage(text, hostIndex);
                            messageBuffer.setLength(0);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("RELAY-OutOfFor", "Out of for: " + hostIndex);
            try {
                // Cleanup releases the socket and flags first, then reader and writer, then sends
                // the updated connection list before checking whether the lost peer was master.
                if(sockets[hostIndex] != null) {
                    sockets[hostIndex].close();
                    sockets[hostIndex] = null;
                }
                hostConnecting[hostIndex] = false;
                if(connectionThreads[hostIndex] != null) connectionThreads[hostIndex] = null;
                this.reader.close();
                if(writers[hostIndex] != null) {
                    writers[hostIndex].close();
                    writers[hostIndex] = null;
                }
                hostModelTypes[hostIndex] = -1;
                Log.d("RELAY-1", "=== Disconnect host: " + hostIndex + " ===");
                broadcastConnections();
                masterHost = prefs.getInt("masterhost", -1);
                // For master disconnection
                if(hostIndex == masterHost) {
                    Log.d("RELAY-1", "=== Master disconnect! ===");
                    prefs.edit().putInt("masterhost", -1).apply();
                    prefs.edit().putBoolean("isMaster", false).apply();
                    determineNewMaster();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Accepts incoming connections on the shared port for as long as serverRunning is true,
     * derives the peer's index from the last octet of its address, and hands each new peer to an
     * incoming ClientHandler.
     */
    class ServerListener implements Runnable {
        Socket socket_server;
        String remoteAddress;
        String[] addressParts;

        @Override
        public void run() {
            socket_server = new Socket();
            try {
                // If binding fails, serverSocket stays null and the first accept throws
                // NullPointerException, which the inner catch handles by trying to create the
                // socket again.
                serverSocket = new ServerSocket(port);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            while(serverRunning){

                try {
                    try {
                        Log.d("RELAY-TCPSERVER", "waiting for connection.");
                        socket_server = serverSocket.accept();
                        Log.d("RELAY-TCPSERVER", "Here is a connect!");
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                        serverSocket = new ServerSocket(port);
                        socket_server = serverSocket.accept();
                    }

                    remoteAddress = socket_server.getRemoteSocketAddress().toString().replace("/", "");
                    addressParts = remoteAddress.split("\\.|:");
                    Log.d("RELAY-1", "Remote client " + addressParts[0] + "." + addressParts[1] + "." + addressParts[2] + "." + addressParts[3] + " is connected.");
                    // When an outgoing attempt or an existing link already holds this index, the
                    // new socket is closed, keeping at most one connection per index.
                    if (!hostConnecting[Integer.parseInt(addressParts[3])]) {
                        hostConnecting[Integer.parseInt(addressParts[3])] = true;
                        connectionThreads[Integer.parseInt(addressParts[3])] = new Thread(new ClientHandler(socket_server, Integer.parseInt(addressParts[3]), true));
                        connectionThreads[Integer.parseInt(addressParts[3])].start();
                    }else{
                        socket_server.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            // Reached after onDestroy clears serverRunning and its close of the server socket
            // wakes a blocked accept().
            try {
                if(serverSocket != null){
                    serverSocket.close();
                    serverSocket = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Rescans one fixed range while serviceActive is true: group 1 covers 1 to 85, group 2 86 to
     * 170, group 3 171 to 254. Indices already linked or being linked are skipped, so later passes
     * only try hosts with no connection; passes follow each other without a pause.
     */
    class SubnetScanner implements Runnable{
        int group;
        boolean reserved;
        String address;
        /**
         * Same prefix computation as BlockScanner, fixed when the scanner is constructed.
         */
        String subnetPrefix = localIpParts[0] + "." + localIpParts[1] + "." + localIpParts[2] + ".";
        Socket s = null;

        public SubnetScanner(int g, boolean bool){
            this.group = g;
            this.reserved = bool;
        }

        @Override
        public void run() {
            while(serviceActive) {
                if (group == 1) { // for 1 - 85
                    for (int j = 1; j < 86; j++) {
                        // Checked before each address, so after onDestroy a scanner stops once its
                        // current connect attempt ends, at most 15 seconds later.
                        if(!serviceActive) break;
                        // start testing one by one within each block
                        if (j > 0 && j < 255) {
                            address = subnetPrefix + j;
                            if (Integer.parseInt(localIpParts[3]) == j){
                                Log.d("RELAY-1", "~~~ Skip connecting to local: " + address + " ~~~");
                                continue;
                            }
                            try {
                                InetAddress curInetAddress = InetAddress.getByName(address);
                                if (!hostConnecting[j]) {
                                    hostConnecting[j] = true;
                                    s = new Socket();
                                    s.connect(new InetSocketAddress(curInetAddress, port), 15000);
                                    connectionThreads[j] = new Thread(new ClientHandler(s, j, false));
                                    connectionThreads[j].start();
                                    Log.d("RELAY-TIMELOG", "!!! Connect to " + address + " !!! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                                }
                            } catch (IOException e) {
                                sockets[j] = null;
                                Log.d("RELAY-1", "Cannot connect to " + address + ".");
                                connectionThreads[j] = null;
                                hostConnecting[j] = false;
                            }
                        }
                    }
                }else if(group == 2){ // from 86 - 170
                    for (int j = 86; j < 171; j++) {
                        if(!serviceActive) break;
                        // start testing one by one within each block
                        if (j > 0 && j < 255) {
                            address = subnetPrefix + j;
                            if (Integer.parseInt(localIpParts[3]) == j){
                                Log.d("RELAY-1", "~~~ Skip connecting to local: " + address + " ~~~");
                                continue;
                            }
                            try {
                                InetAddress curInetAddress = InetAddress.getByName(address);
                                if (!hostConnecting[j]) {
                                    hostConnecting[j] = true;
                                    s = new Socket();
                                    s.connect(new InetSocketAddress(curInetAddress, port), 15000);
                                    connectionThreads[j] = new Thread(new ClientHandler(s, j, false));
                                    connectionThreads[j].start();
                                    Log.d("RELAY-TIMELOG", "!!! Connect to " + address + " !!! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                                }
                            } catch (IOException e) {
                                sockets[j] = null;
                                Log.d("RELAY-1", "Cannot connect to " + address + ".");
                                connectionThreads[j] = null;
                                hostConnecting[j] = false;
                            }
                        }
                    }
                } else if(group == 3) { // from 171 - 254
                    for (int j = 171; j < 255; j++) {
                        if (!serviceActive) break;
                        // start testing one by one within each block
                        if (j > 0 && j < 255) {
                            address = subnetPrefix + j;
                            if (Integer.parseInt(localIpParts[3]) == j) {
                                Log.d("RELAY-1", "~~~ Skip connecting to local: " + address + " ~~~");
                                continue;
                            }
                            try {
                                InetAddress curInetAddress = InetAddress.getByName(address);
                                if (!hostConnecting[j]) {
                                    hostConnecting[j] = true;
                                    s = new Socket();
                                    s.connect(new InetSocketAddress(curInetAddress, port), 15000);
                                    connectionThreads[j] = new Thread(new ClientHandler(s, j, false));
                                    connectionThreads[j].start();
                                    Log.d("RELAY-TIMELOG", "!!! Connect to " + address + " !!! TS: " + (System.currentTimeMillis() / 1000 - 1483228800));
                                }
                            } catch (IOException e) {
                                sockets[j] = null;
                                Log.d("RELAY-1", "Cannot connect to " + address + ".");
                                connectionThreads[j] = null;
                                hostConnecting[j] = false;
                            }
                        }
                    }
                }
            }
            // The scanner clears its own slot when it exits so the array shows no running thread
            // for that group.
            subnetThreads[group] = null;
        }
    }

}
