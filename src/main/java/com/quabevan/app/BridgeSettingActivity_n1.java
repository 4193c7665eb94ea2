/*
 * Lets the user pick the home Wi-Fi network a bridge should join, and delivers that choice to the
 * bridge over the bridge's own access point. The network list comes from one of three places: an
 * intent extra, a phone-side scan converted by buildApJson, or the bridge's ApcliInfo.json fetched
 * by downloadApList. Both fill the three parallel lists behind the adapter, while apInfo keeps the
 * same entries in the same order for click lookup. For company type 0, an open network is posted
 * to the bridge at once if the phone is already on the bridge Wi-Fi; otherwise it is parked in
 * configJson until WifiEventReceiver sees the bridge connection complete, and secured networks go
 * to a follow-up page. Wi-Fi broadcasts are received only between onResume and onPause, and
 * onPause drops every delayed step and releases the process network binding.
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
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle methods, item clicks, handler runnables, Volley listeners and the registered receiver
 * all run on the main thread. The one exception is downloadApList, which runs on a worker thread
 * started by fetchApList and hands its results back through runOnUiThread.
 */
public class BridgeSettingActivity_n1 extends AppCompatActivity
{
    /**
     * Latest raw scan from WifiManager, replaced on every scan-results broadcast. Bridge SSIDs are
     * still present here even though buildApJson drops them from the displayed list.
     */
    List<ScanResult> scanResults;

    WifiManager wifiManager;
    WifiEventReceiver scanReceiver;

    ListView apListView;
    Button refreshButton;

    ProgressDialog listDialog;
    ProgressDialog scanDialog;
    ProgressDialog sendDialog;

    /**
     * Parsed list in the shape {"AP":[{SSID, Channel, Authentication, Encryption, Strength}]}.
     * Item clicks index its AP array by list position, so it has to be replaced together with the
     * three lists below, or a click would read the wrong network.
     */
    JSONObject apInfo;

    /**
     * Parallel lists backing apAdapter: entry i of each list describes AP entry i of apInfo. The
     * adapter holds these exact instances, so they are cleared and refilled in place rather than
     * reassigned.
     */
    ArrayList<String> ssidList;
    ArrayList<String> strengthList;
    ArrayList<String> authList;

    /**
     * Selection copied from the clicked row. connectSsid is read again later by the delayed page
     * switch, which may run after the receiver completes a queued send.
     */
    String connectSsid;
    String password;
    String authType;
    String encryptionType;
    int channel;

    boolean networkConfigured;
    /**
     * True only between onResume and onPause. It gates adapter refreshes in populateApList and the
     * retry of a failed download.
     */
    private boolean resumed;
    private boolean keepScreenOn;
    /**
     * Pending payload for the bridge; the empty string means nothing is queued. The receiver posts
     * it when the phone finishes joining the type 0 bridge network, so a click made while on
     * another network can be completed after configureBridgeNetwork switches Wi-Fi.
     */
    String configJson;

    private SharedPreferences prefs;
    private int companyType;  // 0 == MeatStick; 1 == MeatProbe;

    private Toolbar toolbar;
    TextView titleView;

    private ApListAdapter apAdapter;
    /**
     * Created with the activity on the main thread, so every delayed step posted here runs on the
     * main thread. onPause clears all of them with a single call.
     */
    Handler handler = new Handler();

    /**
     * Assigned only inside downloadApList, so it stays null until the first bridge list download
     * has started.
     */
    ConnectivityManager connectivityManager;
    com.android.volley.RequestQueue requestQueue;

    /**
     * Bluetooth device received under the br600bt extra and passed on unchanged to the
     * secured-network page. It is null when the launching intent carries no extras.
     */
    private BluetoothDevice bridgeDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bridge_setting_n1);

        requestQueue = VolleyQueueHolder.getInstance(getApplicationContext()).getQueue();
        prefs = getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
        companyType = prefs.getInt("CompanyIden", 1);     // Default value is MeatProbe;
        // The empty string is the no-pending-send marker that the receiver checks before posting
        // anything to the bridge.
        configJson = "";

        bridgeDevice = null;
        if(getIntent().getExtras() != null)
        bridgeDevice = getIntent().getExtras().getParcelable("br600bt");

        wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        apListView = (ListView)findViewById(R.id.list_view_apcli_list1);
        refreshButton = (Button)findViewById(R.id.button_abs_n1_refresh);


        toolbar = (Toolbar) findViewById(R.id.toolbar_abs_n1_1);
        titleView = (TextView)findViewById(R.id.toolbar_abs_n1_1_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setElevation(20);                         // 20 represent 20 pixel height.

        // Defaults to true when the preference was never written, so the screen stays on unless
        // the user switched it off.
        keepScreenOn = prefs.getBoolean("screenOnDuringCook", true);    // Screen is On while cooking.
        if(keepScreenOn == true)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The click listener below captures this local copy, read from the same preference as
        // companyType. Values other than 0 or 1 leave the layout's title text unchanged.
        int companyIden = prefs.getInt("CompanyIden", 1);   // 0 == MeatStick; 1 == MeatProbe;
        if(companyIden == 1)
            titleView.setText("MeatProbe Bridge Setup");
        else if(companyIden == 0)
            titleView.setText("MeatStick Bridge Setup");

        scanReceiver = new WifiEventReceiver();

        ssidList = new ArrayList<>();
        strengthList = new ArrayList<>();
        authList = new ArrayList<>();

        // The adapter keeps references to these lists, which is why every refresh mutates them
        // instead of assigning new ones.
        apAdapter = new ApListAdapter(this, ssidList, strengthList, authList);

        apListView.setAdapter(apAdapter);

        apListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    // Authentication holds a normalized token from parseCapabilities or from the
                    // bridge list, so a substring test for OPEN picks out open networks. The row
                    // position indexes apInfo directly because the lists were filled in the same
                    // order.
                    if(apInfo.getJSONArray("AP").getJSONObject(position).getString("Authentication").contains("OPEN"))
                    {
                        connectSsid = apInfo.getJSONArray("AP").getJSONObject(position).getString("SSID");
                        password = "a12345678";         // Dummy string for OPEN mode.
                        authType = "OPEN";
                        encryptionType = toEncryptionType(apInfo.getJSONArray("AP").getJSONObject(position).getString("Encryption"));
                        channel = Integer.parseInt(apInfo.getJSONArray("AP").getJSONObject(position).getString("Channel"));

                        // getSSID usually returns the name wrapped in double quotes, so a contains
                        // test is used rather than equality.
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        final String chanSSID = wifiInfo.getSSID();

                        // Only company type 0 has a handler for open networks in this listener;
                        // for other values the click just records the selection fields.
                        if(companyIden == 0)
                        {
                            if (chanSSID.contains("MeatStickBridge"))
                            {
                                // Binding routes this process's new sockets over the connected
                                // Wi-Fi network, here the bridge's access point, so the HTTP post
                                // reaches the bridge address.
                                bindProcessToWifi(connectivityManager);
                                configJson = buildConfigJson(connectSsid, password, channel, authType, encryptionType);

                                JSONObject jsonObject = new JSONObject(configJson);

                                // POST of the config JSON to Bridge.cgi at the address saved under
                                // BridgeApAddress, falling back to the literal default when no
                                // address is stored.
                                com.android.volley.toolbox.JsonObjectRequest stringRequest = new com.android.volley.toolbox.JsonObjectRequest("http://" + prefs.getString("BridgeApAddress", "10.10.10.254") + ":1280/Bridge.cgi", jsonObject,
                                        new com.android.volley.Response.Listener<JSONObject>()
                                        {
                                            @Override
                                            public void onResponse(JSONObject response)
                                            {
                                                Log.d("BRIDGE-MSB", "Volley Response from Bridge:\n" + response.toString());

                                                try
                                                {
                                                    int result = response.getInt("Result");
                                                }
                                                catch (JSONException e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, new com.android.volley.Response.ErrorListener()
                                {
                                    @Override
                                    public void onErrorResponse(VolleyError error)
                                    {
                                        Log.d("BRIDGE-MSB", "Volley Error!");
                                    }
                                });
                                stringRequest.setShouldCache(false);
                                // 20000 ms timeout with zero retries gives exactly one attempt;
                                // caching is switched off for the request.
                                stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(20000, 0, 1.0f));
                                requestQueue.add(stringRequest);
                                Log.d("BRIDGE-MSB", "Volley post --> " + configJson);
                                // The four-argument show builds a non-cancelable dialog, so the
                                // user waits until the delayed step below dismisses it.
                                sendDialog = ProgressDialog.show(BridgeSettingActivity_n1.this, "Please Wait.",
                                        "Sending Wi-Fi information to Bridge...", true);

                                // Runs after a fixed 5000 ms whether or not Volley has reported a
                                // response. If onPause runs first, removeCallbacksAndMessages
                                // drops it and the next page is not opened.
                                handler.postDelayed(new Runnable()
                                {   // Unbind and disconnect after delay time, then go to the next page.
                                    @Override
                                    public void run()
                                    {
                                        // Releases the process binding first so later traffic
                                        // follows the system default network, then drops the
                                        // bridge Wi-Fi connection.
                                        unbindProcessFromNetwork(connectivityManager);
                                        wifiManager.disconnect();

                                        // The handler already runs on the main thread, so
                                        // runOnUiThread executes this block immediately.
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if(sendDialog != null && sendDialog.isShowing())
                                                    sendDialog.dismiss();

                                                final Intent intent = new Intent(BridgeSettingActivity_n1.this, BridgeSettingActivity_n4.class);
                                                intent.putExtra("ConnectSSID", connectSsid);
                                                startActivity(intent);
                                            }
                                        });
                                    }
                                }, 5000);
                            }
                            else
                            {
                                // Not on the bridge network yet. The payload is parked in
                                // configJson and Wi-Fi is switched to the bridge; the receiver's
                                // CONNECTED handling sends it once that switch completes.
                                configJson = buildConfigJson(connectSsid, password, channel, authType, encryptionType);

                                configureBridgeNetwork();
                            }
                        }
                    }
                    else
                    {
                        // Secured network: the selection is handed to the next page instead of
                        // being sent from here.
                        connectSsid = apInfo.getJSONArray("AP").getJSONObject(position).getString("SSID");
                        // toAuthType reduces the stored value to one token. For example, WPA2PSK
                        // stays WPA2PSK because it is tested before the shorter WPA2 and WPA
                        // tokens.
                        authType = toAuthType(apInfo.getJSONArray("AP").getJSONObject(position).getString("Authentication"));
                        encryptionType = toEncryptionType(apInfo.getJSONArray("AP").getJSONObject(position).getString("Encryption"));
                        channel = Integer.parseInt(apInfo.getJSONArray("AP").getJSONObject(position).getString("Channel"));

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Bundle extras = new Bundle();
                                // The device is forwarded under the same br600bt key this page
                                // received it with.
                                extras.putParcelable("br600bt", bridgeDevice);

                                final Intent intent = new Intent(BridgeSettingActivity_n1.this, BridgeSettingActivity_n2.class);
                                intent.putExtra("ConnectSSID", connectSsid);
                                intent.putExtra("ConnectAuth", authType);
                                intent.putExtra("ConnectEncrypt", encryptionType);
                                intent.putExtra("ConnectChannel", channel);

                                intent.putExtras(extras);
                                startActivity(intent);
                            }
                        });
                    }
                }
                catch (JSONException e)
                {
                    // A missing key or a malformed entry is only logged, and the click ends there;
                    // any selection fields assigned before the failure keep their new values.
                    e.printStackTrace();
                }
            }
        });

        // Click this button to refresh ap list.
        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancelable so the user can dismiss it if no scan-results broadcast arrives; the
                // receiver dismisses it when results come in.
                scanDialog = ProgressDialog.show(BridgeSettingActivity_n1.this, "Please Wait.", "Wi-Fi list is refreshing.", true);
                scanDialog.setCancelable(true);

                // startScan only requests a scan. Results arrive later through the scan-results
                // broadcast, which this page receives only while resumed.
                wifiManager.startScan();    // Refresh ap list when click refresh button.
            }
        });

        networkConfigured = false;
        // When enter this page, startScan first to check if the bridge exists.
        if(wifiManager.isWifiEnabled())
        {
            // The caller must pass apListJson. The value null_list asks for a fresh phone-side
            // scan; any other value has to be list JSON in the AP-array shape.
            String apListJson = getIntent().getExtras().getString("apListJson");
            if(apListJson.equals("null_list"))
            {
                scanDialog = ProgressDialog.show(BridgeSettingActivity_n1.this, "Please Wait.", "Retrieving Wi-Fi list...", true);
                scanDialog.setCancelable(true);

                wifiManager.startScan();    // Scan for the ap list.
            }
            else
            {   // If ap list json is passed in, then use this list directly instead of refreshing.
                // Called before onResume, so resumed is still false and populateApList fills the
                // lists without posting an adapter notify.
                populateApList(apListJson);
            }
        }
        else
        {
            // Already on the main thread, so this block runs at once. The dialog cannot be
            // dismissed except through OK, which closes the page.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    new AlertDialog.Builder(BridgeSettingActivity_n1.this)
                            .setTitle("Wi-Fi not enabled")
                            .setMessage("Please enable Wi-Fi before setting up bridge.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    finish();   // Wi-Fi is disabled.
                                }
                            }).show();
                }
            });
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registration here pairs with unregisterReceiver in onPause. Unregistering a receiver
        // that was never registered throws IllegalArgumentException, so both calls have to stay in
        // these matching lifecycle methods.
        resumed = true;
        IntentFilter intentFilter = new IntentFilter();
        // Scan results feed the list; network state changes drive the connect-then-send and
        // connect-then-fetch steps in the receiver.
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(scanReceiver, intentFilter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        unregisterReceiver(scanReceiver);

        resumed = false;
        if(listDialog != null && listDialog.isShowing())
            listDialog.dismiss();

        if(scanDialog != null && scanDialog.isShowing())
            scanDialog.dismiss();

        // Passing null removes every pending runnable on this handler: the delayed page switch,
        // delayed enableNetwork calls and any download retry.
        handler.removeCallbacksAndMessages(null);
        // Null until downloadApList has run. Otherwise the process binding is released so the app
        // does not stay routed over the bridge Wi-Fi after leaving.
        if(connectivityManager != null)
            unbindProcessFromNetwork(connectivityManager);
    }

    /**
     * Converts raw scan results to the same AP-array JSON the bridge serves. Each kept entry gets
     * Channel from frequencyToChannel, Authentication and Encryption from the two tokens
     * parseCapabilities returns, and Strength from signalToPercent. An empty scan yields
     * {"AP":[]}, while a JSONException thrown before the array is attached yields {}.
     */
    private String buildApJson(List<ScanResult> mScanResults)
    {
        JSONArray apArray = new JSONArray();
        JSONObject forwardObject = new JSONObject();

        try
        {
            for (int i=0; i<mScanResults.size(); i++)
            {
                // Don't accept 5GHz and don't accept the bridges' SSIDs;
                if(mScanResults.get(i).SSID.contains("MeatStickBridge") == true ||
                        mScanResults.get(i).SSID.contains("MeatProbeBridge") == true ||
                        (mScanResults.get(i).frequency < 2412 || mScanResults.get(i).frequency > 2484))
                {
                    continue;
                }

                // Index 0 holds the auth token and index 1 the cipher token; every branch of
                // parseCapabilities adds exactly these two.
                final ArrayList<String> secValList = parseCapabilities(mScanResults.get(i).capabilities);

                JSONObject apObject = new JSONObject();
                apObject.put("SSID", mScanResults.get(i).SSID);
                apObject.put("Channel", frequencyToChannel(mScanResults.get(i).frequency));
                apObject.put("Authentication", secValList.get(0));
                apObject.put("Encryption", secValList.get(1));
                // Strength is stored as an int percentage; for example, -60 dBm becomes 46.
                apObject.put("Strength", signalToPercent(mScanResults.get(i).level));

                apArray.put(apObject);

                Log.d("BRIDGE-APCLI", "SSID: " + mScanResults.get(i).SSID + ", freq: " + mScanResults.get(i).frequency);
            }

            forwardObject.put("AP", apArray);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return forwardObject.toString();
    }

    /**
     * Builds the payload Bridge.cgi receives: the fixed OperationCode and Index values plus the
     * chosen network. Channel is an int, and auth and encryption are normalized tokens.
     * JSONException propagates to the caller, which in the click handler ends that click.
     */
    private String buildConfigJson(String ssid, String pass, int chan, String auth, String encryption) throws JSONException
    {
        JSONObject config = new JSONObject();
        config.put("OperationCode", 3);
        config.put("Index", 1);
        config.put("SSID", ssid);
        config.put("Password", pass);
        config.put("Channel", chan);
        config.put("Authentication", auth);
        config.put("Encryption", encryption);
        return config.toString();
    }

    /**
     * Runs downloadApList on a new plain thread because it performs blocking HTTP I/O, which
     * Android rejects on the main thread with NetworkOnMainThreadException. Each call starts
     * another thread.
     */
    private void fetchApList()
    {
        new Thread()
        {
            public void run()
            {
                downloadApList();
            }
        }.start();
    }

    /**
     * Parses list JSON and refills the adapter's lists in place, keeping apInfo and list index i
     * aligned. It mutates the lists on the calling thread, so it must be called on the main
     * thread, as onCreate and the receiver do. If the JSON parses but lacks AP, apInfo is
     * replaced, the lists are left empty and the exception is only logged.
     */
    private void populateApList(String configSetting)
    {
        try
        {
            apInfo = new JSONObject(configSetting);

            ssidList.clear();
            strengthList.clear();
            authList.clear();

            String[] ssids = new String[apInfo.getJSONArray("AP").length()];
            String[] strengths = new String[apInfo.getJSONArray("AP").length()];
            String[] auths = new String[apInfo.getJSONArray("AP").length()];

            for(int i=0; i<apInfo.getJSONArray("AP").length(); i++)
            {
                ssidList.add(apInfo.getJSONArray("AP").getJSONObject(i).getString("SSID"));
                strengthList.add(apInfo.getJSONArray("AP").getJSONObject(i).getString("Strength"));
                authList.add(apInfo.getJSONArray("AP").getJSONObject(i).getString("Authentication"));
            }

            // Only a resumed page notifies the adapter. The notify goes through runOnUiThread,
            // which runs at once when already on the main thread.
            if(resumed == true)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        apAdapter.notifyDataSetChanged();
                        if(listDialog != null && listDialog.isShowing())
                            listDialog.dismiss();
                    }
                });
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Worker-thread GET of ApcliInfo.json from the bridge, with the process bound to Wi-Fi so the
     * request goes over the bridge access point. The body is read line by line, rejoined with
     * newlines and parsed into fresh lists. Only the final swap into apInfo and the adapter lists
     * happens on the main thread, so the adapter never sees a half-filled list.
     */
    private void downloadApList()
    {
        connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        bindProcessToWifi(connectivityManager);

        connectivityManager.setNetworkPreference(ConnectivityManager.TYPE_WIFI);

        try
        {
            URL url = new URL("http://" + prefs.getString("BridgeApAddress", "10.10.10.254") + ":1280/ApcliInfo.json");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = null;
            String returnValue = "";
            while ((line = reader.readLine()) != null)
            {
                returnValue += line;
                returnValue += "\n";
            }
            inputStream.close();

            Log.d("BRIDGE-MSB", "ApcliInfo from bridge: " + returnValue);

            // The binding is released as soon as the body is read and before parsing, so a JSON
            // failure does not leave the process bound.
            unbindProcessFromNetwork(connectivityManager);

            final JSONObject newApInfo = new JSONObject(returnValue);

            final ArrayList<String> newSsids = new ArrayList<>();
            final ArrayList<String> newStrengths = new ArrayList<>();
            final ArrayList<String> newAuths = new ArrayList<>();

            String[] ssids = new String[newApInfo.getJSONArray("AP").length()];
            String[] strengths = new String[newApInfo.getJSONArray("AP").length()];
            String[] auths = new String[newApInfo.getJSONArray("AP").length()];

            for(int i=0; i<newApInfo.getJSONArray("AP").length(); i++)
            {
                newSsids.add(newApInfo.getJSONArray("AP").getJSONObject(i).getString("SSID"));
                newStrengths.add(newApInfo.getJSONArray("AP").getJSONObject(i).getString("Strength"));
                newAuths.add(newApInfo.getJSONArray("AP").getJSONObject(i).getString("Authentication"));
            }

            // Swapping on the main thread changes apInfo and the adapter lists together, keeping
            // click positions aligned with the displayed rows.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    apInfo = newApInfo;

                    ssidList.clear();
                    strengthList.clear();
                    authList.clear();

                    ssidList.addAll(newSsids);
                    strengthList.addAll(newStrengths);
                    authList.addAll(newAuths);

                    apAdapter.notifyDataSetChanged();
                    if(listDialog != null && listDialog.isShowing())
                        listDialog.dismiss();
                }
            });
        }
        catch(JSONException e)
        {
            // A malformed body is logged and not retried; the displayed list stays as it was.
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            // Retry happens after 1000 ms through the main-thread handler, so onPause cancels a
            // pending retry; each retry starts another worker thread through fetchApList.
            if(resumed == true)
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fetchApList();
                    }
                }, 1000);   // Give 1sec before trying again.
        }
    }

    /**
     * Routes all new sockets of this process over the connected Wi-Fi network. It uses
     * bindProcessToNetwork on API 23+, the older static setProcessDefaultNetwork on API 21 and 22,
     * and does nothing below 21. When findWifiNetwork returns null the call clears any existing
     * binding instead. Every exception, including one from a null conMan, is swallowed, so callers
     * get no signal of failure.
     */
    public static void bindProcessToWifi(ConnectivityManager conMan)
    {
        try
        {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                conMan.bindProcessToNetwork(findWifiNetwork(conMan));
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                ConnectivityManager.setProcessDefaultNetwork(findWifiNetwork(conMan));
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns the first network that is both TYPE_WIFI and CONNECTED. With no match, API 23+ falls
     * back to the system's active network, which need not be Wi-Fi, while API 21 and 22 return
     * null, as does anything below API 21.
     */
    public static Network findWifiNetwork(ConnectivityManager conMan)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Network[] allNetworks = conMan.getAllNetworks();
            for (Network network : allNetworks)
            {
                NetworkInfo networkInfo = conMan.getNetworkInfo(network);

                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED))
                    {
                        return network;
                    }
                }

            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                return conMan.getActiveNetwork();
            }
        }
        return null;    // no Network available;
    }

    /**
     * Passing null to either API clears the process binding, so traffic follows the system default
     * network again. Exceptions are ignored, including the one from a null conMan on API 23+.
     */
    public static void unbindProcessFromNetwork(ConnectivityManager conMan)
    {
        Log.d("BRIDGE-1", "Going to unbind wifi network.");
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                conMan.bindProcessToNetwork(null);     // API 23 and above.
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)    // API 21 and above.
                ConnectivityManager.setProcessDefaultNetwork(null);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Maps a stored Authentication string to one token by first substring match. Order matters
     * because longer tokens contain shorter ones: WPA2PSK also contains WPA2 and WPA, so testing
     * WPA first would turn WPA2PSK into WPA. Anything without WPA, such as OPEN, maps to OPEN.
     */
    private String toAuthType(String capabilityString)
    {
        String authType;
        if(capabilityString.contains("WPA2PSK"))
            authType = "WPA2PSK";
        else if(capabilityString.contains("WPA1PSK"))
            authType = "WPA1PSK";
        else if(capabilityString.contains("WPAPSK"))
            authType = "WPAPSK";
        else if(capabilityString.contains("WPA2"))
            authType = "WPA2";
        else if(capabilityString.contains("WPA"))
            authType = "WPA";
        else
            authType = "OPEN";

        return authType;
    }

    /**
     * First match wins in the order TKIP, AES, WEP. For example, AES gives AES, and a value such
     * as NONE that matches none of them gives NONE.
     */
    private String toEncryptionType(String capabilityString)
    {
        String encryptionType;
        if(capabilityString.contains("TKIP"))
            encryptionType = "TKIP";
        else if(capabilityString.contains("AES"))
            encryptionType = "AES";
        else if(capabilityString.contains("WEP"))
            encryptionType = "WEP";
        else
            encryptionType = "NONE";

        return encryptionType;
    }

    /**
     * While registered, handles scan results and Wi-Fi state changes on the main thread. Scan
     * results rebuild the list and check that the bridge for the current company type is visible.
     * State changes pass a two-step gate in state before a completed connection is acted on.
     */
    class WifiEventReceiver extends BroadcastReceiver
    {
        /**
         * In state 0 the receiver waits for OBTAINING_IPADDR, in state 1 for CONNECTED. A
         * CONNECTED event only counts after this receiver has seen the address step, and state
         * resets to 0 once it is handled.
         */
        int state = 0;
        @Override
        public void onReceive(final Context c, Intent intent)
        {
            if (intent.getAction().equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            {
                if(scanDialog != null && scanDialog.isShowing())
                    scanDialog.dismiss();

                scanResults = wifiManager.getScanResults();

                // The filtered list replaces the displayed one. The raw scanResults list is then
                // searched separately, because the filter removes the bridge SSIDs.
                String apListJson = buildApJson(scanResults);
                populateApList(apListJson);

                int len = scanResults.size();
                // Validation search for the bridges;
                boolean foundStickBridge = false;
                boolean foundProbeBridge = false;
                // Because of the else-if, an SSID containing both bridge names sets only the type
                // 0 flag.
                for(int i=0; i<len; i++)
                {
                    Log.d("BRIDGE-1", "SSID: " + scanResults.get(i).SSID + ", Cap: " + scanResults.get(i).capabilities +
                            ", Strength: " + scanResults.get(i).level + ", Channel freq: " + scanResults.get(i).frequency);

                    if(scanResults.get(i).SSID.contains("MeatStickBridge") == true)
                    {
                        foundStickBridge = true;
                    }
                    else if(scanResults.get(i).SSID.contains("MeatProbeBridge") == true)
                    {
                        foundProbeBridge = true;
                    }
                }

                // Report unless the bridge matching the company type was found.
                if ((foundStickBridge != true || companyType != 0) && (foundProbeBridge != true || companyType != 1))
                {
                    // This block is reached unless the bridge matching the company type was seen.
                    // For example, with company type 1 and only the type 0 bridge in range, both
                    // clauses are true and the page closes after OK.
                    if(listDialog != null && listDialog.isShowing())
                        listDialog.dismiss();

                    new AlertDialog.Builder(BridgeSettingActivity_n1.this)
                            .setTitle("Bridge not found!")
                            .setMessage("Please make sure your bridge is ready.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    finish();
                                }
                            }).show();
                }
            }
            else if (intent.getAction().equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                // Detailed states are compared by their enum names as text, ignoring case.
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if(state == 0)
                {
                    if(info.getDetailedState().toString().equalsIgnoreCase("OBTAINING_IPADDR"))
                        state = 1;
                }

                if (state == 1)
                {
                    if(info.getDetailedState().toString().equalsIgnoreCase("CONNECTED"))
                    {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        final String connectedSsid = wifiInfo.getSSID();

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(BridgeSettingActivity_n1.this, "Connected to " + connectedSsid +
                                        ".", Toast.LENGTH_SHORT).show();
                            }
                        });

                        Log.d("BRIDGE-MSB", "connected ssid: " + connectedSsid);
                        state = 0;      // Good point to reset state back to 0;

                        // For type 0, a pending payload is posted when the phone is on the bridge
                        // network; on any other network Wi-Fi is switched back to the bridge. An
                        // empty configJson means nothing was queued, so joining the bridge alone
                        // sends nothing.
                        if(companyType == 0)
                        {
                            if(connectedSsid.contains("MeatStickBridge"))
                            {
                                if(!configJson.equals(""))
                                {
                                    bindProcessToWifi(connectivityManager);

                                    try
                                    {
                                        // Same post-then-delayed-switch sequence as the item click
                                        // handler, using the payload parked in configJson by the
                                        // earlier click.
                                        JSONObject jsonObject = new JSONObject(configJson);

                                        com.android.volley.toolbox.JsonObjectRequest stringRequest = new com.android.volley.toolbox.JsonObjectRequest("http://" + prefs.getString("BridgeApAddress", "10.10.10.254") + ":1280/Bridge.cgi", jsonObject,
                                                new com.android.volley.Response.Listener<JSONObject>()
                                                {
                                                    @Override
                                                    public void onResponse(JSONObject response)
                                                    {
                                                        Log.d("BRIDGE-MSB", "Volley Response from Bridge:\n" + response.toString());

                                                        try
                                                        {
                                                            int result = response.getInt("Result");
                                                        }
                                                        catch (JSONException e)
                                                        {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }, new com.android.volley.Response.ErrorListener()
                                        {
                                            @Override
                                            public void onErrorResponse(VolleyError error)
                                            {
                                                Log.d("BRIDGE-MSB", "Volley Error!");
                                            }
                                        });
                                        stringRequest.setShouldCache(false);
                                        stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(20000, 0, 1.0f));
                                        requestQueue.add(stringRequest);
                                        Log.d("BRIDGE-MSB", "Volley post --> " + configJson);

                                        sendDialog = ProgressDialog.show(BridgeSettingActivity_n1.this, "Please Wait.",
                                                "Sending Wi-Fi information to Bridge...", true);

                                        handler.postDelayed(new Runnable()
                                        {   // Unbind and disconnect after delay time, then go to the next page.
                                            @Override
                                            public void run()
                                            {
                                                unbindProcessFromNetwork(connectivityManager);
                                                wifiManager.disconnect();

                                                runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        if(sendDialog != null && sendDialog.isShowing())
                                                            sendDialog.dismiss();

                                                        // connectSsid still holds the selection from the
                                                        // click that queued configJson.
                                                        final Intent intent = new Intent(BridgeSettingActivity_n1.this, BridgeSettingActivity_n4.class);
                                                        intent.putExtra("ConnectSSID", connectSsid);
                                                        startActivity(intent);
                                                    }
                                                });
                                            }
                                        }, 5000);       // Wait 5 seconds.
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            else
                            {
                                // Validation search for MeatStickBridge and configure bridge's network in case if needed;
                                boolean foundStickBridge = false;
                                // Each saved configuration whose SSID contains the type 0 bridge
                                // name gets its own disconnect and its own delayed enableNetwork.
                                List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                                for(WifiConfiguration config : configuredNetworks)
                                {
                                    if(config.SSID.contains("MeatStickBridge") == true)
                                    {
                                        foundStickBridge = true;

                                        wifiManager.disconnect();      // Disable current Wi-Fi first.

                                        final int networkId = config.networkId;
                                        // enableNetwork with true disables the other networks so
                                        // the phone connects to this one; the delay lets the
                                        // disconnect settle first.
                                        handler.postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                wifiManager.enableNetwork(networkId, true);
                                            }
                                        }, 1000);   // Give 1sec for the wifi to disconnect.

                                        networkConfigured = true;
                                    }
                                }

                                if(foundStickBridge != true)
                                {
                                    // Open-network configuration: every allowed set is cleared and
                                    // only KeyMgmt.NONE is set. The SSID carries literal quotes,
                                    // which is how WifiConfiguration marks a plain-text name.
                                    WifiConfiguration newConfig = new WifiConfiguration();
                                    newConfig.allowedAuthAlgorithms.clear();
                                    newConfig.allowedGroupCiphers.clear();
                                    newConfig.allowedKeyManagement.clear();
                                    newConfig.allowedPairwiseCiphers.clear();
                                    newConfig.allowedProtocols.clear();
                                    newConfig.SSID = "\"MeatStickBridge\"";
                                    newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                                    // addNetwork returns -1 on failure; then nothing is switched
                                    // and only the id is logged.
                                    int networkId = wifiManager.addNetwork(newConfig);
                                    if(networkId != -1)
                                    {
                                        wifiManager.disconnect();      // Disable current Wi-Fi first.
                                        handler.postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                wifiManager.enableNetwork(networkId, true);
                                            }
                                        }, 1000);   // Give 1sec for the wifi to disconnect.
                                        networkConfigured = true;
                                    }
                                    else
                                    {
                                        Log.d("BRIDGE-MSB", "networkId: " + networkId);
                                    }
                                }
                            }
                        }
                        else if(companyType == 1)   // MeatProbe
                        {
                            // Once joined to the type 1 bridge, that bridge's own AP list is
                            // fetched after a 1000 ms pause, and its result replaces the list
                            // built from the phone scan.
                            if(connectedSsid.contains("MeatProbeBridge"))
                            {   // Connected to MeatProbeBridge; fetch its ap list.
                                Log.d("BRIDGE-MSB", "Is going to do doInMeatStickBridge.");

                                handler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        fetchApList();
                                    }
                                }, 1000);   // Give 1sec for the network to be connected.
                            }
                            else
                            {
                                // Validation search for MeatStickBridge and configure bridge's network in case if needed;
                                boolean foundStickBridge = false;
                                // Same saved-or-new open-configuration steps as the type 0 branch
                                // above, using the same bridge name.
                                List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                                for(WifiConfiguration config : configuredNetworks)
                                {
                                    if(config.SSID.contains("MeatStickBridge") == true)
                                    {
                                        foundStickBridge = true;

                                        wifiManager.disconnect();      // Disable current Wi-Fi first.

                                        final int networkId = config.networkId;
                                        handler.postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                wifiManager.enableNetwork(networkId, true);
                                            }
                                        }, 1000);   // Give 1sec for the wifi to disconnect.

                                        networkConfigured = true;
                                    }
                                }

                                if(foundStickBridge != true)
                                {
                                    WifiConfiguration newConfig = new WifiConfiguration();
                                    newConfig.allowedAuthAlgorithms.clear();
                                    newConfig.allowedGroupCiphers.clear();
                                    newConfig.allowedKeyManagement.clear();
                                    newConfig.allowedPairwiseCiphers.clear();
                                    newConfig.allowedProtocols.clear();
                                    newConfig.SSID = "\"MeatStickBridge\"";
                                    newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                                    int networkId = wifiManager.addNetwork(newConfig);
                                    if(networkId != -1)
                                    {
                                        wifiManager.disconnect();      // Disable current Wi-Fi first.
                                        handler.postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                wifiManager.enableNetwork(networkId, true);
                                            }
                                        }, 1000);   // Give 1sec for the wifi to disconnect.
                                        networkConfigured = true;
                                    }
                                    else
                                    {
                                        Log.d("BRIDGE-MSB", "networkId: " + networkId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads only the first bracketed group of a capabilities string and returns exactly two
     * tokens, auth then cipher. The group is split on '-'; for example, [WPA-PSK-TKIP][ESS] gives
     * tokens WPA, PSK and TKIP, which map to WPAPSK and TKIP. A mixed cipher such as CCMP+TKIP
     * yields TKIP because TKIP is tested first.
     */
    private ArrayList<String> parseCapabilities(String capString)
    {   // "[WPA2-PSK-CCMP][WPS][IBSS][ESS]";
        Log.d("BRIDGE-cap", "CAP: " + capString);

        ArrayList<String> stringArray = new ArrayList<>();

        // The > 0 test also rejects a ']' at index 0. The substring starts at 1 to skip the
        // opening '['.
        if(capString.indexOf("]") > 0)
        {
            String firstCap = capString.substring(1, capString.indexOf("]"));
            String auth = "";
            String keyMgmt = "";
            String cipher = "";
            String[] token = firstCap.split("-");
            if(token.length == 1)
            {
                auth = token[0];
            }
            else if(token.length == 2)
            {
                auth = token[0];
                keyMgmt = token[1];
            }
            else if(token.length >= 3)
            {
                auth = token[0];
                keyMgmt = token[1];
                cipher = token[2];
            }

            Log.d("BRIDGE-1", "First Cap: " + firstCap +
                    ", auth: " + auth +
                    ", keyMgmt: " + keyMgmt +
                    ", cipher: " + cipher);

            // WPA2 is tested before WPA because WPA2 also contains WPA.
            if(auth.contains("WPA2"))
            {
                // Any key management other than PSK, EAP included, maps to the bare WPA2 token.
                if(keyMgmt.contains("PSK"))
                    stringArray.add("WPA2PSK");
                else if(keyMgmt.contains("EAP"))
                    stringArray.add("WPA2");
                else
                    stringArray.add("WPA2");

                if(cipher.contains("TKIP"))
                    stringArray.add("TKIP");
                else if(cipher.contains("CCMP"))
                    stringArray.add("AES");
                else
                    stringArray.add("NONE");
            }
            else if(auth.contains("WPA"))
            {
                if(keyMgmt.contains("PSK"))
                    stringArray.add("WPAPSK");
                else if(keyMgmt.contains("EAP"))
                    stringArray.add("WPA");
                else
                    stringArray.add("WPA");

                if(cipher.contains("TKIP"))
                    stringArray.add("TKIP");
                else if(cipher.contains("CCMP"))
                    stringArray.add("AES");
                else
                    stringArray.add("NONE");
            }
            else
            {
                // A first group without WPA, such as [ESS], ends here with OPEN and NONE.
                stringArray.add("OPEN");
                stringArray.add("NONE");
            }
        }
        else
        {   // No bracketed entry; the callers read both fields, so the network counts as open.
            stringArray.add("OPEN");
            stringArray.add("NONE");
        }

        return stringArray;
    }

    /**
     * Channels 1 to 13 lie 5 MHz apart starting at 2412, so 2437 gives 6, and 2484 is channel 14.
     * Any frequency not listed exactly, such as 2413, keeps the default of 1.
     */
    private int frequencyToChannel(int freq)
    {
        int channel = 1;

        if     (freq == 2412) channel = 1;
        else if(freq == 2417) channel = 2;
        else if(freq == 2422) channel = 3;
        else if(freq == 2427) channel = 4;
        else if(freq == 2432) channel = 5;
        else if(freq == 2437) channel = 6;
        else if(freq == 2442) channel = 7;
        else if(freq == 2447) channel = 8;
        else if(freq == 2452) channel = 9;
        else if(freq == 2457) channel = 10;
        else if(freq == 2462) channel = 11;
        else if(freq == 2467) channel = 12;
        else if(freq == 2472) channel = 13;
        else if(freq == 2484) channel = 14; // Japan

        return channel;
    }

    /**
     * Linear map of RSSI in dBm onto 0 to 100 across the 65 dB span from -90 to -35, using integer
     * division. For example, -60 gives 30*100/65 = 46 and -36 gives 83; values at or beyond either
     * end clamp to 0 or 100.
     */
    private int signalToPercent(int rssi)
    {
        if(rssi >= -35)
            return 100;
        else if(rssi <= -90)
            return 0;
        else
            return (rssi+90)*100/65;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar up arrow closes the page directly, without the confirmation that
            // onBackPressed shows; onPause still releases the binding.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back asks for confirmation first. Yes releases the process binding and closes the page;
        // No leaves everything as it is.
        new AlertDialog.Builder(this)
                .setTitle("Bridge Setup not complete")
                .setMessage("Are you sure to quit?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        unbindProcessFromNetwork(connectivityManager);
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Stay on this page.
                    }
                }).show();
    }

    /**
     * Switches the phone's Wi-Fi to the type 0 bridge network, reusing each saved configuration
     * whose SSID contains the bridge name or adding an open one. Each switch disconnects first and
     * enables the network 1000 ms later through the handler, so onPause cancels a pending switch.
     * Success only shows up later, when the receiver's CONNECTED handling finds the bridge SSID
     * and posts configJson, so configJson must be set before this is called.
     */
    private void configureBridgeNetwork()
    {
        if(companyType == 0)
        {   // Validation search for MeatStickBridge and configure bridge's network in case if needed;
            boolean foundStickBridge = false;
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            for(WifiConfiguration config : configuredNetworks)
            {
                if(config.SSID.contains("MeatStickBridge") == true)
                {
                    foundStickBridge = true;

                    wifiManager.disconnect();      // Disable current Wi-Fi first.

                    final int networkId = config.networkId;
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            wifiManager.enableNetwork(networkId, true);
                        }
                    }, 1000);   // Give 1sec for the wifi to disconnect.

                    networkConfigured = true;
                }
            }

            if(foundStickBridge != true)
            {
                WifiConfiguration newConfig = new WifiConfiguration();
                newConfig.allowedAuthAlgorithms.clear();
                newConfig.allowedGroupCiphers.clear();
                newConfig.allowedKeyManagement.clear();
                newConfig.allowedPairwiseCiphers.clear();
                newConfig.allowedProtocols.clear();
                newConfig.SSID = "\"MeatStickBridge\"";
                newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                // A -1 result means the configuration was rejected; nothing is switched and only
                // the id is logged.
                int networkId = wifiManager.addNetwork(newConfig);
                if(networkId != -1)
                {
                    wifiManager.disconnect();      // Disable current Wi-Fi first.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            wifiManager.enableNetwork(networkId, true);
                        }
                    }, 1000);   // Give 1sec for the wifi to disconnect.
                    networkConfigured = true;
                }
                else
                {
                    Log.d("BRIDGE-MSB", "networkId: " + networkId);
                }
            }
        }
        else if(companyType == 1)
        {
        }
    }
}
