/*
 * Collects a Wi-Fi password for a network chosen earlier and delivers the network settings, as a
 * JSON body, to a bridge device. On submit the body is either written over Bluetooth LE to a GATT
 * characteristic in slices of at most 20 bytes, or, for deviceType 0 when no bridge is reached
 * that way, posted with Volley over HTTP after the phone joins the bridge's own Wi-Fi access
 * point. The Bluetooth target is the device passed in the intent, or the first scan result, within
 * 15 seconds, whose advertised name contains BR5 or BR6. gattCallback drives the write sequence: a
 * fixed header, the body slices, a fixed terminator, then a 20-second timer that opens the next
 * screen. WifiStateReceiver reacts to fresh Wi-Fi connections, and all delayed steps share one
 * Handler that openNextScreen and cancelPendingCallbacks clear.
 */
package com.quabevan.app;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeSettingActivity_n2 extends AppCompatActivity {

    /**
     * The Handler is built when the activity object is created, on the main thread, so every
     * posted Runnable runs on the UI thread. All delayed steps go through it, and
     * removeCallbacksAndMessages(null) drops every pending one at once.
     */
    final Handler handler = new Handler();
    private Toolbar toolbar;
    RequestQueue requestQueue;
    ProgressDialog progressDialog;
    private SharedPreferences prefs;
    WifiManager wifiManager;
    EditText passwordEdit;
    TextView titleText, ssidText;
    Button submitButton;
    WifiStateReceiver wifiStateReceiver;
    ConnectivityManager connectivityManager;
    /**
     * requestBody stays empty until the first submit, and WifiStateReceiver posts only when it is
     * not empty.
     */
    String ssid, authType, encryptType, password, requestBody;
    /**
     * channel comes from the intent, with 0 as the default; deviceType comes from preferences,
     * with 1 as the default.
     */
    int channel, deviceType;
    /**
     * bridgeFound makes only the first matching scan result start a connection, and the 15-second
     * scan timeout reads it to choose the Wi-Fi fallback.
     */
    private boolean keepScreenOn, bridgeFound;
    private BluetoothDevice targetDevice;
    /**
     * Index in payload of the next char to send over GATT. It is reset to 0 on each submit, so a
     * second tap resends the whole body.
     */
    int writeOffset;
    /**
     * The request body as chars. Each char is cast to byte when written, which keeps only its low
     * 8 bits.
     */
    char[] payload;
    /**
     * Set once the terminator array has been written, so the next successful write starts the
     * closing timer instead of resending it. It is reset on submit and in onResume.
     */
    boolean endSent;

    private BluetoothAdapter bluetoothAdapter = null;
    private String gattAddress = null;
    /**
     * pendingAddress is recorded when connectGatt is called and copied into gattAddress only on
     * STATE_CONNECTED. connectToDevice reuses bluetoothGatt only for an address that actually
     * reached the connected state.
     */
    private String pendingAddress = null;
    private List<BluetoothGattService> services = null;
    private BluetoothGattService service = null;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private BluetoothGatt bluetoothGatt;
    private ScanCallback scanCallback;

    /**
     * Runs the GATT side: connect, discover services, write the header, then let each successful
     * write schedule the next step.
     */
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // Any non-success status closes the client. If the intent supplied a device
                    // and the progress dialog is still showing, it reconnects, so retries go on
                    // until a connect succeeds or the dialog is dismissed or cancelled.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            // Marks the address as really connected, which later allows
                            // connectToDevice to reuse this client.
                            gattAddress = pendingAddress;
                            Log.d("BRIDGE-111", "Connected to GATT server.");
                            // Attempts to discover services after successful connection.
                            Log.d("BRIDGE-111", "Attempting to start service discovery:" +
                                    bluetoothGatt.discoverServices());

                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            Log.i("BRIDGE-111", "Disconnected from GATT server.");
                            // Releases the client after the link drops; a later connect has to
                            // call connectGatt again.
                            bluetoothGatt.close();
                            bluetoothGatt.disconnect();
                        }
                    } else {
                        bluetoothGatt.disconnect();
                        bluetoothGatt.close();
                        Log.d("BRIDGE-1", "Bad connect to br600 by ble.");
                        if (targetDevice!=null && progressDialog != null && progressDialog.isShowing()){
                            // Only targetDevice is retried. A device found by scanning is not
                            // reconnected here.
                            connectToDevice(targetDevice);
                        }
                    }
                }

                @Override
                // New services discovered
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (bluetoothGatt != null && status == BluetoothGatt.GATT_SUCCESS) {
                        services = bluetoothGatt.getServices();
                        // The service at index 2 in the discovered list is used. With fewer than
                        // three services nothing is written.
                        service = services.size() > 2 ? services.get(2) : null;
                        Log.d("BRIDGE-111", "In Get Services.");
                        if (service != null) {
                            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                            // The first characteristic of that service becomes the write target
                            // for the header, the body slices and the terminator.
                            writeCharacteristic = characteristics.get(0);
                            if (writeCharacteristic != null) {
                                // The fixed header goes first. Its success callback finds
                                // writeOffset at 0 and starts sending the body.
                                byte[] payload2 = {0x46, (byte) 0xB9, 0x69, 0x01, (byte) 0x98, 0x00, 0x5A};
                                writeData(payload2);
                            }
                        }
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    // Builds the device, service and characteristic description that is appended
                    // to both the success and the failure log lines.
                    String gattString = "\nDevice: " + gatt.getDevice().getName();
                    gattString = gattString + "\nService: " + characteristic.getService().getUuid().toString();
                    gattString = gattString + "\nCharacteristic: " + characteristic.getUuid().toString();
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.d("BRIDGE-111", "Write characteristic success. " + gattString);
                        // Each successful write sends the next slice of payload while body chars
                        // remain. For a 45-char body: offset 0 sends 0..19, offset 20 sends
                        // 20..39, and offset 40 sends the last 5 bytes (40..44) and sets
                        // writeOffset to 45. The next callback then moves on to the terminator.
                        if (writeOffset < payload.length) {
                            if (writeCharacteristic != null) {
                                // The test holds when at least 20 chars remain (remaining = length
                                // - offset > 19), so a full 20-byte slice is taken. Otherwise the
                                // 1 to 20 chars left go as one final, shorter slice.
                                if (writeOffset + 19 < payload.length) {
                                    byte[] writeData = new byte[20];
                                    for (int i = 0; i < 20; i++) {
                                        writeData[i] = (byte) payload[writeOffset + i];
                                    }
                                    Log.d("BRIDGE-111", "Ready to Write characteristic: " + new String(writeData) +
                                            ", index: " + writeOffset + " ~ " + (writeOffset + 19));
                                    // The offset moves forward before the write is queued, so the
                                    // callback for this write already sees the position of the
                                    // next slice.
                                    writeOffset = writeOffset + 20;
                                    try {
                                        // Blocks the callback thread for 50 ms before each write,
                                        // spacing the writes to the bridge.
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    writeData(writeData);
                                } else {
                                    byte[] writeData = new byte[payload.length - writeOffset];
                                    for (int i = 0; i < payload.length - writeOffset; i++) {
                                        writeData[i] = (byte) payload[writeOffset + i];
                                    }
                                    Log.d("BRIDGE-111", "Ready to Write characteristic: " + new String(writeData) +
                                            ", index: " + writeOffset + " ~ " + (payload.length - 1));
                                    // Jumping to the end makes the next success callback fall
                                    // through to the terminator branch.
                                    writeOffset = payload.length;
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    writeData(writeData);
                                }
                            }
                        } else if (!endSent) {
                            // The fixed terminator follows the last body slice. It is 11 bytes
                            // long, so it passes writeData's 20-byte limit.
                            byte[] endPayload = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x44, 0x33, 0x22, 0x11, 0x00};
                            Log.d("BRIDGE-111", "Ready to Write end array.");
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            writeData(endPayload);
                            // Setting endSent sends the following success callback to the timer
                            // branch instead of writing the terminator again.
                            endSent = true;

                        } else {
                            if (bluetoothGatt != null) {
                                // After the terminator's write succeeds, the bridge gets 20
                                // seconds. The timer then disconnects GATT and opens the next
                                // screen whatever the bridge did.
                                handler.postDelayed(new Runnable() {  //after 20 seconds, force phone to open next screen
                                    @Override
                                    public void run() {
                                        bluetoothGatt.disconnect();
                                        openNextScreen();
                                    }
                                }, 20000);
                            } else {
                                // With no GATT client left, every pending delayed step is dropped
                                // instead of scheduling navigation.
                                cancelPendingCallbacks();
                            }
                        }
                    } else {
                        Log.d("BRIDGE-111", "Write characteristic fail. " + gattString);
                        // A failed write drops all pending delayed steps. The dialog and toast are
                        // then handled on the UI thread, since this callback does not run there.
                        // writeOffset is left as is, and the next submit resets it.
                        cancelPendingCallbacks();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(BridgeSettingActivity_n2.this, "Failed to send Wi-Fi information to Bridge.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wires up the views, reads the target device and the network parameters from the intent,
        // sets the title from deviceType, and installs the submit and scan callbacks.
        // bluetoothAdapter is obtained later, in onResume.
        setContentView(R.layout.activity_bridge_setting_n2);

        // All Volley posts on this screen go through the queue returned by VolleyQueueHolder.
        requestQueue = VolleyQueueHolder.getInstance(getApplicationContext()).getRequestQueue();
        prefs = getSharedPreferences("sharedVariables", 0);
        passwordEdit = (EditText) findViewById(R.id.password_edit_TI1);
        ssidText = (TextView) findViewById(R.id.textView_absn2_1);
        titleText = (TextView) findViewById(R.id.toolbar_abs_n2_1_title);
        submitButton = (Button) findViewById(R.id.button_abs_n2);
        toolbar = (Toolbar) findViewById(R.id.toolbar_abs_n2_1);
        wifiStateReceiver = new WifiStateReceiver();

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // An empty body tells WifiStateReceiver that nothing has been submitted yet.
        requestBody = "";
        targetDevice = null;
        if (getIntent().getExtras() != null) {
            // When a device is passed in, submit connects to it directly and skips the scan.
            targetDevice = getIntent().getExtras().getParcelable("br600bt");
        }
        bridgeFound = false;
        writeOffset = 0;

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setElevation(20);

        // The keep-screen-on preference defaults to true when it has never been stored.
        keepScreenOn = prefs.getBoolean("screenOnDuringCook", true);
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        //  1 -> meat probe
        //  0 -> meat stick
        deviceType = prefs.getInt("CompanyIden", 1);
        // Values other than 0 and 1 leave the title that the layout sets.
        if (deviceType == 1) {
            titleText.setText("MeatProbe Bridge Setup");
        } else if (deviceType == 0) {
            titleText.setText("MeatStick Bridge Setup");
        }

        Intent intent = getIntent();
        // SSID, authentication, encryption and channel come from the previous screen. Only the
        // SSID is shown.
        ssid = intent.getStringExtra("ConnectSSID");
        authType = intent.getStringExtra("ConnectAuth");
        encryptType = intent.getStringExtra("ConnectEncrypt");
        channel = intent.getIntExtra("ConnectChannel", 0);

        ssidText.setText(ssid);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is read at click time, so edits made after an earlier submit are
                // used.
                password = passwordEdit.getText().toString();
                // SSID and password go through JSONObject.quote, which escapes quotes and
                // backslashes: a password a"b becomes "a\"b". The authentication and encryption
                // values are placed raw between quotes.
                requestBody = "{\"OperationCode\":3, " +
                        "\"Index\":1, " +
                        "\"SSID\":" + JSONObject.quote(ssid) + ", " +
                        "\"Password\":" + JSONObject.quote(password) + ", " +
                        "\"Channel\":" + channel + ", " +
                        "\"Authentication\":\"" + authType + "\", " +
                        "\"Encryption\":\"" + encryptType + "\"}";

                writeOffset = 0;
                endSent = false;
                payload = requestBody.toCharArray();

                // This dialog is cancelable. Cancelling it stops the GATT reconnect loop, which
                // only retries while the dialog is showing.
                progressDialog = ProgressDialog
                        .show(BridgeSettingActivity_n2.this, "Please Wait.",
                                "Sending Wi-Fi information to Bridge...", true, true);

                // With Bluetooth on, it either connects straight to the device from the intent, or
                // scans for 15 seconds and falls back to Wi-Fi if nothing matched.
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    if (targetDevice != null) {
                        connectToDevice(targetDevice);
                    } else {
                        bridgeFound = false;
                        // Scan results arrive in scanCallback, which connects to the first bridge
                        // that matches.
                        scanLeDevices(true);
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // The timeout stops the scan whatever happened. Only deviceType 0
                                // gets a fallback; for other types nothing more happens here and
                                // the dialog stays up.
                                scanLeDevices(false);
                                if (!bridgeFound) {
                                    // contains() is used, so the quotes that getSSID may add
                                    // around the name make no difference to the match.
                                    String connectedSsid = wifiManager.getConnectionInfo().getSSID();
                                    if (deviceType == 0) {  //  meat stick
                                        // Already on the bridge's access point, so the body is
                                        // posted over HTTP right away.
                                        if (connectedSsid.contains("MeatStickBridge")) {    //  switch to use volley to send post requests
                                            try {
                                                // Binding the process sends Volley's request over
                                                // the Wi-Fi network instead of whichever network the
                                                // system would choose.
                                                bindToWifiNetwork(connectivityManager);
                                                connectivityManager.setNetworkPreference(ConnectivityManager.TYPE_WIFI);

                                                // The body is rebuilt with the same fields and the
                                                // same escaping as at submit.
                                                requestBody = "{\"OperationCode\":3, " +
                                                        "\"Index\":1, " +
                                                        "\"SSID\":" + JSONObject.quote(ssid) + ", " +
                                                        "\"Password\":" + JSONObject.quote(password) + ", " +
                                                        "\"Channel\":" + channel + ", " +
                                                        "\"Authentication\":\"" + authType + "\", " +
                                                        "\"Encryption\":\"" + encryptType + "\"}";
                                                JSONObject jsonObject = new JSONObject(requestBody);
                                                // The bridge's address comes from the
                                                // BridgeApAddress preference, with a default, plus a
                                                // fixed port and path.
                                                JsonObjectRequest jr = new JsonObjectRequest("http://" + prefs.getString("BridgeApAddress", "10.10.10.254") + ":1280/Bridge.cgi",
                                                        jsonObject, new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        Log.d("BRIDGE-MSB", "Volley Response from Bridge:\n" + response.toString());

                                                        // The Result field is read but does not change the
                                                        // flow; navigation happens on the timer below.
                                                        try {
                                                            int result = response.getInt("Result");
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }, new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        Log.d("BRIDGE-MSB", "Volley Error!");
                                                    }
                                                });
                                                jr.setShouldCache(false);
                                                // 20-second timeout, no retries, backoff multiplier
                                                // 1.
                                                jr.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1));
                                                requestQueue.add(jr);
                                                Log.d("BRIDGE-MSB", "Volley post --> " + requestBody);
                                                // Five seconds after posting, whatever the response,
                                                // it unbinds, drops Wi-Fi, dismisses the dialog and
                                                // moves to the next screen, finishing this one.
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        unbindWifiNetwork(connectivityManager);
                                                        wifiManager.disconnect();

                                                        if (progressDialog != null && progressDialog.isShowing()) {
                                                            progressDialog.dismiss();
                                                        }
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Intent intent = new Intent(BridgeSettingActivity_n2.this, BridgeSettingActivity_n4.class);
                                                                intent.putExtra("ConnectSSID", ssid);
                                                                startActivity(intent);
                                                                finish();
                                                            }
                                                        });
                                                    }
                                                }, 5000);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // Not on the bridge network: it stores the body,
                                            // replaces the cancelable dialog with a non-cancelable
                                            // one, and switches Wi-Fi. WifiStateReceiver posts the
                                            // body once the bridge connection completes.
                                            requestBody = "{\"OperationCode\":3, " +
                                                    "\"Index\":1, " +
                                                    "\"SSID\":" + JSONObject.quote(ssid) + ", " +
                                                    "\"Password\":" + JSONObject.quote(password) + ", " +
                                                    "\"Channel\":" + channel + ", " +
                                                    "\"Authentication\":\"" + authType + "\", " +
                                                    "\"Encryption\":\"" + encryptType + "\"}";
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            progressDialog = ProgressDialog.
                                                    show(BridgeSettingActivity_n2.this, "Please Wait.",
                                                            "Sending Wi-Fi information to Bridge...", true);
                                            // Starts the switch to the bridge access point. The
                                            // post happens later, in WifiStateReceiver.
                                            configureWifiNetwork();
                                        }
                                    }
                                }
                            }
                        }, 15000);

                    }
                } else {    //  bluetooth adapter not enabled
                    // With Bluetooth off or unavailable, it uses the same Wi-Fi choice as the scan
                    // timeout, without scanning.
                    String connectedSsid = wifiManager.getConnectionInfo().getSSID();
                    if (deviceType == 0) {  //  meat stick
                        if (connectedSsid.contains("MeatStickBridge")) {    //  switch to use volley to send post requests
                            try {
                                bindToWifiNetwork(connectivityManager);
                                connectivityManager.setNetworkPreference(ConnectivityManager.TYPE_WIFI);

                                requestBody = "{\"OperationCode\":3, " +
                                        "\"Index\":1, " +
                                        "\"SSID\":" + JSONObject.quote(ssid) + ", " +
                                        "\"Password\":" + JSONObject.quote(password) + ", " +
                                        "\"Channel\":" + channel + ", " +
                                        "\"Authentication\":\"" + authType + "\", " +
                                        "\"Encryption\":\"" + encryptType + "\"}";
                                JSONObject jsonObject = new JSONObject(requestBody);
                                // Same request as the scan-timeout path: quoted SSID and password,
                                // 20-second timeout, no retries, no caching.
                                JsonObjectRequest jr = new JsonObjectRequest("http://" + prefs.getString("BridgeApAddress", "10.10.10.254") + ":1280/Bridge.cgi",
                                        jsonObject, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Log.d("BRIDGE-MSB", "Volley Response from Bridge:\n" + response.toString());

                                        try {
                                            int result = response.getInt("Result");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.d("BRIDGE-MSB", "Volley Error!");
                                    }
                                });
                                jr.setShouldCache(false);
                                jr.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1));
                                requestQueue.add(jr);
                                Log.d("BRIDGE-MSB", "Volley post --> " + requestBody);
                                // As on the other direct-post path, it navigates and finishes five
                                // seconds after posting, whatever the response.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        unbindWifiNetwork(connectivityManager);
                                        wifiManager.disconnect();

                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(BridgeSettingActivity_n2.this, BridgeSettingActivity_n4.class);
                                                intent.putExtra("ConnectSSID", ssid);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                    }
                                }, 5000);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Stores the body for WifiStateReceiver, then switches Wi-Fi to the
                            // bridge network under a non-cancelable dialog.
                            requestBody = "{\"OperationCode\":3, " +
                                    "\"Index\":1, " +
                                    "\"SSID\":" + JSONObject.quote(ssid) + ", " +
                                    "\"Password\":" + JSONObject.quote(password) + ", " +
                                    "\"Channel\":" + channel + ", " +
                                    "\"Authentication\":\"" + authType + "\", " +
                                    "\"Encryption\":\"" + encryptType + "\"}";
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            progressDialog = ProgressDialog.
                                    show(BridgeSettingActivity_n2.this, "Please Wait.",
                                            "Sending Wi-Fi information to Bridge...", true);
                            configureWifiNetwork();
                        }
                    } else if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        Toast.makeText(BridgeSettingActivity_n2.this, "Please enable Bluetooth to set up the Bridge.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Receives each advertisement during the submit scan and picks the first bridge by its
        // advertised name.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                BluetoothDevice thisDevice = result.getDevice();
                // The name is parsed from the raw advertisement bytes.
                String mBRName = parseAdvertisedName(result.getScanRecord().getBytes());
                int rssi = result.getRssi();
                // bridgeFound is set before connecting, so later results are ignored. gattAddress
                // is cleared so connectToDevice opens a new client instead of reusing an old one.
                if (!bridgeFound && mBRName != null && (mBRName.contains("BR5") || mBRName.contains("BR6"))) {
                    bridgeFound = true;
                    gattAddress = null;
                    connectToDevice(thisDevice);    //  connect to this bridge
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // A resumed screen starts with the terminator marked as not sent.
        endSent = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered here and unregistered in onPause, so the receiver is active only while the
        // screen is in the foreground.
        registerReceiver(wifiStateReceiver, filter);

        // Checks for Bluetooth LE support on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE is not supported!",
                    Toast.LENGTH_SHORT).show();
        } else {
            // Initializes a Bluetooth adapter through BluetoothManager.
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // The adapter is fetched on every resume. Submit treats a null adapter the same as
            // Bluetooth being off.
            bluetoothAdapter = bluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            if (bluetoothAdapter == null) {
                Toast.makeText(this, "Bluetooth is not supported!",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onStop() {
        super.onStop();

        // Removes any process network binding, so later traffic is no longer tied to the bridge's
        // Wi-Fi.
        if (connectivityManager != null) {
            unbindWifiNetwork(connectivityManager);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Matches the registration in onResume.
        unregisterReceiver(wifiStateReceiver);
        if (progressDialog != null && progressDialog.isShowing()) {
            // Dismissing the dialog also stops the GATT reconnect loop, which needs the dialog to
            // be showing.
            progressDialog.dismiss();
        }

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // Stops any submit scan still running. The 15-second timeout Runnable is not removed,
            // and it stops the scan again.
            scanLeDevices(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes the screen without sending anything.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Binds the process to the connected Wi-Fi network.
    public static void bindToWifiNetwork(ConnectivityManager cm) {
        try {
            // API 23 and later use bindProcessToNetwork, API 21 and 22 use
            // setProcessDefaultNetwork, and older versions do nothing. Exceptions are swallowed,
            // so a failed bind leaves the default routing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cm.bindProcessToNetwork(findWifiNetwork(cm));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager.setProcessDefaultNetwork(findWifiNetwork(cm));
            }
        } catch (Exception ignore) {
        }
    }


    // Returns a connected Wi-Fi network, falling back to the active network on API 23+.
    public static android.net.Network findWifiNetwork(ConnectivityManager cm) {
        // Returns the first network of type Wi-Fi in the CONNECTED state. With no match it returns
        // the active network on API 23 and later, and null otherwise or below API 21. A null
        // result passed to the bind clears any binding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = cm.getAllNetworks();
            for (Network net : networks) {
                NetworkInfo netInfo = cm.getNetworkInfo(net);
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    return net;
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return cm.getActiveNetwork();
            }
        }
        return null;
    }


    // Releases the process binding to a specific network.
    public static void unbindWifiNetwork(ConnectivityManager cm) {
        Log.d("BRIDGE-1", "Going to unbind wifi network.");
        try {
            // Passing null removes the process binding, so traffic follows the system default
            // again. Errors are ignored, as in bindToWifiNetwork.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cm.bindProcessToNetwork(null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        } catch (Exception ignore) {
        }
    }

    // Returns the first short or complete local name found in the advertisement data.
    private String parseAdvertisedName(byte[] advertisedData) {
        // Walks the advertisement structures, each laid out as a length byte, a type byte and
        // length-1 data bytes. It stops at a zero length or when too few bytes remain, and returns
        // null if no name field appears.
        String advertisedName = null;
        int offset = 0;
        // The loop runs only while at least three bytes remain: a length byte, a type byte and one
        // data byte.
        int maxOffset = advertisedData.length - 2;
        while (offset < maxOffset) {
            int fieldLength = advertisedData[offset++] & 0xff;
            // A zero length byte marks the end of the significant data, so parsing stops there.
            if (fieldLength == 0)
                break;
            int fieldCode = advertisedData[offset++] & 0xff;
            switch (fieldCode) {
                // 0x08 and 0x09 are the shortened and complete local name types. Bytes 05 09 42 52
                // 36 41 give length 5, type 0x09, and 4 name bytes decoded as "BR6A".
                case 0x08:
                case 0x09:
                    int strLen = fieldLength - 1;
                    byte[] bytes = new byte[strLen];
                    for (int i = 0; i < strLen; i++) {
                        bytes[i] = advertisedData[offset++];
                    }
                    // The name bytes are decoded with the platform default charset.
                    advertisedName = new String(bytes);
                    return advertisedName;
                default:
                    // fieldLength counts the type byte, so one less is skipped to reach the next
                    // structure.
                    offset += (fieldLength - 1);
                    break;
            }
        }
        return advertisedName;
    }

    private void scanLeDevices(final boolean enable) {
        // Scanning uses no filters, low latency and a report delay of 0, so each advertisement
        // reaches scanCallback at once. Stopping passes the same callback object that started the
        // scan.
        final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        if (enable) {
            Log.d("BRIDGE-111", "Before start le scan.");
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            builder.setReportDelay(0L);
            bluetoothLeScanner.startScan(null, builder.build(), scanCallback);
            Log.d("BRIDGE-111", "After start le scan.");
        } else {
            Log.d("BRIDGE", "Before stop le scan.");
            bluetoothLeScanner.stopScan(scanCallback);
            Log.d("BRIDGE", "after stop le scan.");
        }
    }

    public boolean connectToDevice(BluetoothDevice bluetoothDevice) {
        // Returns false with no adapter or device. It reuses the open client only for the address
        // that last reached STATE_CONNECTED; otherwise it opens a new client with connectGatt.
        if (bluetoothAdapter == null || bluetoothDevice == null) {
            Log.d("BRIDGE", "BluetoothAdapter not initialized or unspecified device.");
            return false;
        } else if ((gattAddress != null) && (bluetoothDevice.getAddress().equals(gattAddress)) && (bluetoothGatt != null)) {
            Log.d("BRIDGE-111", "Trying to use an existing mBluetoothGatt for connection.");
            // On the reused client, service discovery is requested right after connect() returns
            // true.
            if (bluetoothGatt.connect()) {
                bluetoothGatt.discoverServices();
                return true;
            } else {
                return false;
            }
        } else if (bluetoothDevice == null) {
            Log.d("BRIDGE", "Device not found. Unable to connect.");
            return false;
        } else {
            Log.d("BRIDGE", "Device name!: " + bluetoothDevice.getName());
            // Only a device that reports a name is connected. pendingAddress records which address
            // the callback takes over once the connection succeeds.
            if (bluetoothDevice.getName() != null) {
                // We want to directly connect to the device, so we are setting the autoConnect
                // parameter to false.
                bluetoothGatt = bluetoothDevice.connectGatt(this, false, gattCallback);
                pendingAddress = bluetoothDevice.getAddress();
            }
            return true;
        }
    }

    /**
     * Two-stage watcher for Wi-Fi connections. It reacts only to CONNECTED after OBTAINING_IPADDR
     * has been seen since the last reset, so only a fresh connection triggers the bridge logic.
     */
    class WifiStateReceiver extends BroadcastReceiver {

        /**
         * 0 while waiting for IP acquisition and 1 once it has been seen. It returns to 0 after
         * each CONNECTED it handles.
         */
        int stage = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // The detailed state is compared through its enum name, ignoring case.
                if (stage == 0 && info.getDetailedState().toString().equalsIgnoreCase("OBTAINING_IPADDR")) {
                    stage = 1;
                }
                if (stage == 1 && info.getDetailedState().toString().equalsIgnoreCase("CONNECTED")) {
                    // The SSID is read from WifiManager, not from the broadcast, and is matched
                    // below with contains().
                    final String connectedSsid = wifiManager.getConnectionInfo().getSSID();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BridgeSettingActivity_n2.this, "Connected to " + connectedSsid + ".", Toast.LENGTH_SHORT).show();
                        }
                    });
                    Log.d("BRIDGE-MSB", "connected ssid: " + connectedSsid);
                    stage = 0;  //  reset counter
                    if (deviceType == 0) {  //  this is a meat stick
                        if (connectedSsid.contains("MeatStickBridge")) {    //  switch to use volley to send post requests
                            // An empty body means submit has not run, so joining the bridge
                            // network on its own posts nothing.
                            if (!requestBody.equals("")) {
                                // The process is bound to Wi-Fi so the request goes over the
                                // bridge network.
                                bindToWifiNetwork(connectivityManager);
                                connectivityManager.setNetworkPreference(ConnectivityManager.TYPE_WIFI);

                                try {
                                    JSONObject jsonObject = new JSONObject(requestBody);
                                    JsonObjectRequest jr = new JsonObjectRequest("http://" + prefs.getString("BridgeApAddress", "10.10.10.254") + ":1280/Bridge.cgi",
                                            jsonObject, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            Log.d("BRIDGE-MSB", "Volley Response from Bridge:\n" + response.toString());

                                            try {
                                                int result = response.getInt("Result");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Log.d("BRIDGE-MSB", "Volley Error! " + error.toString());
                                        }
                                    });
                                    jr.setShouldCache(false);
                                    jr.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1));
                                    requestQueue.add(jr);
                                    Log.d("BRIDGE-MSB", "Volley post --> " + requestBody);
                                    // Five seconds after posting, it unbinds, drops Wi-Fi and
                                    // opens the next screen. Unlike the two direct-post paths in
                                    // submit, this path does not finish the activity.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            unbindWifiNetwork(connectivityManager);
                                            wifiManager.disconnect();

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (progressDialog != null && progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                    }
                                                    Intent intent = new Intent(BridgeSettingActivity_n2.this, BridgeSettingActivity_n4.class);
                                                    intent.putExtra("ConnectSSID", ssid);
                                                    startActivity(intent);
                                                }
                                            });
                                        }
                                    }, 5000);


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // This runs after any fresh connection that is not to the bridge,
                            // whether or not the form has been submitted. Every saved
                            // configuration whose SSID contains the bridge name is enabled 500 ms
                            // after a disconnect. If none exists, an open configuration is added.
                            boolean validBridge = false;
                            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                            for (WifiConfiguration i : list) {
                                if (i.SSID.contains("MeatStickBridge")) {
                                    validBridge = true;
                                    wifiManager.disconnect();
                                    final int networkId = i.networkId;
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // enableNetwork with true also disables the other
                                            // saved networks, which makes the phone move to the
                                            // bridge.
                                            wifiManager.enableNetwork(networkId, true);
                                        }
                                    }, 500);
                                }
                            }
                            if (!validBridge) {
                                final int networkId;
                                WifiConfiguration conf = new WifiConfiguration();
                                conf.allowedAuthAlgorithms.clear();
                                conf.allowedGroupCiphers.clear();
                                conf.allowedKeyManagement.clear();
                                conf.allowedPairwiseCiphers.clear();
                                conf.allowedProtocols.clear();
                                // The SSID is wrapped in literal quotes, as WifiConfiguration
                                // expects for a plain-text network name.
                                conf.SSID = "\"MeatStickBridge\"";
                                // Key management NONE means an open network with no password.
                                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                                networkId = wifiManager.addNetwork(conf);
                                // addNetwork returns -1 when the configuration is rejected. In
                                // that case nothing is enabled and only a log line is written.
                                if (networkId != -1){
                                    wifiManager.disconnect();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            wifiManager.enableNetwork(networkId, true);
                                        }
                                    }, 500);
                                }else{
                                    Log.d("BRIDGE-MSB", "networkId: -1");
                                }
                            }
                        }
                    } else if (deviceType == 1) {
                        //  this is a meat probe
                    }
                }
            }
        }
    }

    private void openNextScreen() {
        // Every pending delayed step is dropped, including the 20-second timer that calls this
        // method and any scan timeout. The activity is not finished here.
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Intent intent = new Intent(BridgeSettingActivity_n2.this, BridgeSettingActivity_n4.class);
        intent.putExtra("ConnectSSID", ssid);
        startActivity(intent);
    }

    private void cancelPendingCallbacks() {
        // Drops every Runnable posted to the shared handler, including the scan timeout, the
        // five-second navigation and the 20-second GATT timer.
        handler.removeCallbacksAndMessages(null);
    }

    protected void writeData(byte[] data) {
        Log.d("BRIDGE", "DATA LENGTH: " + data.length);
        // Only 1 to 20 bytes are accepted; anything else returns without writing. The slicing in
        // gattCallback keeps every body piece within that range.
        if ((data == null) ||
                (data.length <= 0) ||
                (data.length >= 21))
        {
            return;
        }

        // With no write target, it also drops every pending delayed step.
        if (writeCharacteristic == null) {
            Log.d("BRIDGE", "mWriteCharacteristic is null! data is: " + data.toString());
            cancelPendingCallbacks();
            return;
        }

        // A queued write reports back through onCharacteristicWrite, which sends the next piece.
        // If setValue or writeCharacteristic returns false, no callback follows and the sequence
        // halts at that point.
        if ((writeCharacteristic.setValue(data)) &&
                (bluetoothGatt.writeCharacteristic(writeCharacteristic))) {    //  writeCharacteristic provides a callback for success or fail
        }
        return;
    }

    private void configureWifiNetwork() {
        // Switches Wi-Fi to the bridge network for deviceType 0, using the same steps as
        // WifiStateReceiver. For deviceType 1 it does nothing.
        if(deviceType == 0) {  //  this is a meat stick
            boolean validBridge = false;
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            // A null list is treated as empty, so the loop is skipped and a new open bridge
            // configuration is added.
            if (list == null) list = new ArrayList<>();
            for (WifiConfiguration i : list) {
                if (i.SSID.contains("MeatStickBridge")) {
                    validBridge = true;
                    wifiManager.disconnect();
                    final int networkId = i.networkId;
                    // Enabling 500 ms after the disconnect lets the disconnect start before the
                    // switch. When the bridge connection completes, WifiStateReceiver posts the
                    // stored body.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wifiManager.enableNetwork(networkId, true);
                        }
                    }, 500);
                }
            }
            if (!validBridge) {
                final int networkId;
                WifiConfiguration conf = new WifiConfiguration();
                conf.allowedAuthAlgorithms.clear();
                conf.allowedGroupCiphers.clear();
                conf.allowedKeyManagement.clear();
                conf.allowedPairwiseCiphers.clear();
                conf.allowedProtocols.clear();
                conf.SSID = "\"MeatStickBridge\"";
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                // A network id of -1 means the configuration was not added, so no switch happens
                // and the dialog remains showing.
                networkId = wifiManager.addNetwork(conf);
                if (networkId != -1){
                    wifiManager.disconnect();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wifiManager.enableNetwork(networkId, true);
                        }
                    }, 500);
                }else{
                    Log.d("BRIDGE-MSB", "networkId: -1");
                }
            }
        }else if(deviceType   == 1){

        }
    }
}
