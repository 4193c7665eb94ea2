/*
 * Waits for the bridge to join the chosen network, then confirms two things: that the phone is
 * back on that network, and that the bridge list reports a linked bridge. onCreate asks Wi-Fi to
 * reconnect to the saved network for connectSsid and sets pendingLink, so the first onResume waits
 * 30 seconds while later resumes check at once. If the phone is not associated with a matching
 * SSID, er2 opens. Otherwise, after 5 more seconds, a scan starts and a background thread polls
 * GetNowCookingService's bridge list every 1.5 seconds. A bridge with status 2 or 3 reveals the
 * success views, and 40 failed polls open er1; checkCount is shared as loop counter and stop
 * signal.
 */
package com.quabevan.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BridgeSettingActivity_n4 extends AppCompatActivity {

    TextView statusText;
    TextView detailText;
    Button homeButton;
    ImageView bridgeImage;

    String connectSsid;

    /**
     * Used by reconnectNetwork; the delayed checks fetch their own WifiManager from
     * getSystemService.
     */
    WifiManager wifiManager;
    /**
     * Obtained once in onCreate, and startScan is called on it just before each polling thread is
     * started.
     */
    NetworkScanner cookingService;

    /**
     * Shared by onResume, the delayed runnables and onPause. It is null until the first show, and
     * a later resume reuses it if it is still showing.
     */
    private ProgressDialog progressDialog;

    private SharedPreferences prefs;
    private boolean screenOn;
    /**
     * Serves as the polling thread's loop counter and as its stop flag. Writing 2000 from the UI
     * thread or from onPause makes the test checkCount <= 1000 fail on the thread's next pass.
     */
    private int checkCount;

    /**
     * True only from onCreate until the first onResume, so the 30 second link wait runs once per
     * instance. Every later resume, such as returning from er2, takes the immediate check path.
     */
    private boolean pendingLink;

    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bridge_setting_n4);

        prefs = getSharedPreferences("sharedVariables", Activity.MODE_PRIVATE);
        screenOn = prefs.getBoolean("screenOnDuringCook", true);
        if(screenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        connectSsid = intent.getStringExtra("ConnectSSID");

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Runs before the views are bound because it needs only wifiManager, which is set on the
        // line above.
        reconnectNetwork(connectSsid);

        cookingService = GetNowCookingService.getNetworkScanner();

        statusText = (TextView) findViewById(R.id.textView_abs_n4_1);
        detailText = (TextView) findViewById(R.id.textView_abs_n4_2);
        homeButton = (Button) findViewById(R.id.button_abs_n4_1);
        bridgeImage = (ImageView) findViewById(R.id.imageView_abs_n4_1);

        // The success views stay hidden until a poll finds a bridge with status 2 or 3.
        statusText.setVisibility(View.GONE);
        detailText.setVisibility(View.GONE);
        bridgeImage.setVisibility(View.GONE);
        homeButton.setVisibility(View.GONE);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BridgeSettingActivity_n4.this, FirstActivity.class);
                // CLEAR_TOP returns to an existing FirstActivity and closes the setup screens
                // stacked above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        pendingLink = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pendingLink) {
            pendingLink = false;

            // The dialog is cancelable, so Back can dismiss it without pausing the activity. The
            // delayed check below still runs after 30 seconds, because only onPause removes it.
            progressDialog = ProgressDialog.show(this, "Linking...", "Bridge is currently linking with the new Wi-Fi Settings. This may take about 30 seconds...", true);
            progressDialog.setCancelable(true);
            // 30 * 1000 gives 30000 ms, the same wait the dialog text announces.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WifiManager wifimanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifimanager.getConnectionInfo();
                    SupplicantState supState = wifiInfo.getSupplicantState();

                    // Any state other than COMPLETED, such as still scanning or disconnected,
                    // falls to the else branch and opens er2.
                    if (supState == SupplicantState.COMPLETED) {
                        String currSsid = wifiInfo.getSSID();
                        // getSSID wraps the name in double quotes, so a substring test is used. A
                        // connected SSID that does not contain connectSsid sends the user to er2
                        // to switch networks.
                        if (!currSsid.contains(connectSsid)) {
                            // Not the right ssid, go to er2
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            Intent intent = new Intent();
                            intent.setClass(BridgeSettingActivity_n4.this, BridgeSettingActivity_er2.class);
                            intent.putExtra("ConnectSSID", connectSsid);
                            startActivity(intent);
                        } else {
                            // The same dialog stays open and is only retitled, so one dialog
                            // covers both the link wait and the bridge confirmation.
                            progressDialog.setTitle("Connecting");
                            progressDialog.setMessage("Confirming connection with The MeatStick Bridge...");
                            // Waits 5000 ms more before scanning, giving 35 seconds in total after
                            // the first resume.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    cookingService.startScan();

                                    // Polling sleeps and blocks, so it runs off the UI thread, and
                                    // every view or navigation change goes through runOnUiThread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean connected = false;
                                            // Resetting to 0 also clears a 2000 left by an earlier
                                            // onPause, so a new thread always begins polling.
                                            checkCount = 0;
                                            // Each pass without a linked bridge sleeps 1500 ms
                                            // before it tests the count. The pass with checkCount
                                            // 40, the 41st, therefore posts the jump to er1 after
                                            // 41 × 1.5 = 61.5 s of sleeping.
                                            while (checkCount <= 1000) {
                                                Log.d("ROBIN-1", "Check bridge connection: " + checkCount);
                                                ArrayList<BridgeInfo> bridgeArray = GetNowCookingService.getBridgeList();
                                                for (int i = 0; i < bridgeArray.size(); i++) {
                                                    // connected is never reset inside the loop. Once any
                                                    // bridge reports status 2 or 3, every later pass
                                                    // takes the success branch until the UI thread
                                                    // pushes the counter past 1000.
                                                    if (bridgeArray.get(i).getStatus() == 2 || bridgeArray.get(i).getStatus() == 3) {
                                                        connected = true;
                                                        break;
                                                    }
                                                }
                                                if (!connected) {
                                                    Log.d("ROBIN-1", "Bridge not connect.");
                                                    try {
                                                        Thread.sleep(1500);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // Only the value 40 triggers the jump. Passes that
                                                    // run before the posted runnable sets 2000 count on
                                                    // from 41, so they cannot post it again.
                                                    if (checkCount == 40) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (progressDialog != null && progressDialog.isShowing()) {
                                                                    progressDialog.dismiss();
                                                                }

                                                                // After the thread's next checkCount++ the value is
                                                                // 2001, which ends the loop.
                                                                checkCount = 2000;
                                                                Log.d("ROBIN-SCAN", "Jump to er1!");
                                                                Intent intent = new Intent();
                                                                intent.setClass(BridgeSettingActivity_n4.this, BridgeSettingActivity_er1.class);
                                                                intent.putExtra("ConnectSSID", connectSsid);
                                                                startActivity(intent);
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    Log.d("ROBIN-1", "Bridge connect!");
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                                progressDialog.dismiss();
                                                            }

                                                            statusText.setVisibility(View.VISIBLE);
                                                            detailText.setVisibility(View.VISIBLE);
                                                            homeButton.setVisibility(View.VISIBLE);
                                                            bridgeImage.setVisibility(View.VISIBLE);

                                                            // Stops the polling thread in the same way as the
                                                            // er1 branch, so success is shown once and the loop
                                                            // exits.
                                                            checkCount = 2000;
                                                        }
                                                    });
                                                }

                                                // Advances the poll count. After a 2000 written on
                                                // the UI thread this yields 2001, which still ends
                                                // the loop.
                                                checkCount++;
                                            }
                                        }
                                    }).start();
                                }
                            }, 5000);
                        }
                    } else {
                        // No network is associated after the 30 second wait, so er2 asks the user
                        // to join connectSsid.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Intent intent = new Intent();
                        intent.setClass(BridgeSettingActivity_n4.this, BridgeSettingActivity_er2.class);
                        intent.putExtra("ConnectSSID", connectSsid);
                        startActivity(intent);
                    }
                }
            }, 30 * 1000);
        } else {
            // Check if the connected wifi is the same
            WifiManager wifimanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // Reached on every resume after the first, for example when er2 finishes once the
            // phone has rejoined connectSsid. The check runs immediately, with no 30 second wait.
            WifiInfo wifiInfo = wifimanager.getConnectionInfo();
            SupplicantState supState = wifiInfo.getSupplicantState();

            if (supState == SupplicantState.COMPLETED) {
                String currSsid = wifiInfo.getSSID();
                // Uses the same quoted-SSID substring test as the first-resume path.
                if (!currSsid.contains(connectSsid)) {
                    // Not the right ssid, go to er2
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    Intent intent = new Intent();
                    intent.setClass(BridgeSettingActivity_n4.this, BridgeSettingActivity_er2.class);
                    intent.putExtra("ConnectSSID", connectSsid);
                    startActivity(intent);
                } else {
                    // The correct ssid, wait for 5 seconds
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setTitle("Connecting");
                        progressDialog.setMessage("Confirming connection with The MeatStick Bridge...");
                    } else {
                        progressDialog = ProgressDialog.show(this, "Connecting", "Confirming connection with The MeatStick Bridge...", true);
                    }

                    // Runs the same scan-and-poll sequence as the first-resume path, with the same
                    // 40-pass limit and statuses 2 or 3.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cookingService.startScan();

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean connected = false;
                                    checkCount = 0;
                                    while (checkCount <= 1000) {
                                        Log.d("ROBIN-1", "Check bridge connection: " + checkCount);
                                        ArrayList<BridgeInfo> bridgeArray = GetNowCookingService.getBridgeList();
                                        for (int i = 0; i < bridgeArray.size(); i++) {
                                            if (bridgeArray.get(i).getStatus() == 2 || bridgeArray.get(i).getStatus() == 3) {
                                                connected = true;
                                                break;
                                            }
                                        }
                                        if (!connected) {
                                            Log.d("ROBIN-1", "Bridge not connect.");
                                            try {
                                                Thread.sleep(1500);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            if (checkCount == 40) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (progressDialog != null && progressDialog.isShowing()) {
                                                            progressDialog.dismiss();
                                                        }

                                                        checkCount = 2000;
                                                        Log.d("ROBIN-SCAN", "Jump to er1!");
                                                        Intent intent = new Intent();
                                                        intent.setClass(BridgeSettingActivity_n4.this, BridgeSettingActivity_er1.class);
                                                        intent.putExtra("ConnectSSID", connectSsid);
                                                        startActivity(intent);
                                                    }
                                                });
                                            }
                                        } else {
                                            Log.d("ROBIN-1", "Bridge connect!");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (progressDialog != null && progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                    }

                                                    statusText.setVisibility(View.VISIBLE);
                                                    detailText.setVisibility(View.VISIBLE);
                                                    homeButton.setVisibility(View.VISIBLE);
                                                    bridgeImage.setVisibility(View.VISIBLE);

                                                    checkCount = 2000;
                                                }
                                            });
                                        }

                                        checkCount++;
                                    }
                                }
                            }).start();
                        }
                    }, 5000);
                }
            } else {
                // No network is associated, so er2 asks the user to reconnect.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Intent intent = new Intent();
                intent.setClass(BridgeSettingActivity_n4.this, BridgeSettingActivity_er2.class);
                intent.putExtra("ConnectSSID", connectSsid);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pushes the counter past 1000, so any running polling thread ends at its next loop test
        // instead of polling on while paused.
        checkCount = 2000;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Drops every pending 30 s, 5 s and 1 s runnable, including a reconnect that has not fired
        // yet. The next onResume starts the checks again.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Disconnects and, 1 second later, re-enables every saved network whose SSID matches (saved
     * SSIDs are quoted). Does nothing when getConfiguredNetworks returns null.
     */
    private void reconnectNetwork(final String ssid) {
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list == null) return;
        for( WifiConfiguration i : list ) {
            if(i.SSID.equalsIgnoreCase("\"" + ssid + "\"")) {
                // Disconnects first so the delayed enableNetwork call, with attemptConnect true,
                // connects to this network and disables the other saved networks.
                wifiManager.disconnect();
                // Copied into a final local so the delayed runnable can capture the id of this
                // configuration.
                final int networkId = i.networkId;
                // Every matching configuration schedules its own enable call 1000 ms after the
                // disconnect.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        wifiManager.enableNetwork(networkId, true);
                    }
                }, 1000);
            }
        }
    }
}
