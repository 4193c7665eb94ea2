/*
 * Starts the scan from onResume and only when the active network is Wi-Fi, so it runs again each
 * time the screen returns. NetworkScanner reports through the listener set in onCreate. That
 * listener stores the IP list, fills and enables the result text and hides the spinner. The
 * extenderIps and bridgeIp fields carry that result to the text's click handler. The back button
 * stops the scanner and returns to MSSetupB2.
 */
package com.quabevan.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Scans the Wi-Fi network for extenders and, after a tap on the result text, hands the last IP
 * found to FirstActivity.
 */
public class MSSetupB3 extends AppCompatActivity {
    private Button backButton;
    private TextView foundText;
    private ProgressBar progressBar;
    NetworkScanner scanner;
    /**
     * Null until the first scan result. The click handler reads it only after the same callback
     * has set it and enabled the text.
     */
    ArrayList<String> extenderIps;
    SharedPreferences preferences;
    Intent launchIntent;
    Handler handler = new Handler();
    boolean wifiConnected = false;
    /**
     * Holds the last IP of a result list and stays null until a non-empty list arrives.
     */
    String bridgeIp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mssetup_b3);
        backButton = (Button) findViewById(R.id.button4);
        foundText = (TextView) findViewById(R.id.textView16);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        scanner = new NetworkScanner(MSSetupB3.this);
        preferences = getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
        // A disabled TextView ignores clicks even with a listener attached, so the tap handler
        // cannot run before onScanComplete enables it.
        foundText.setEnabled(false);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Stops the scan before leaving. If an MSSetupB2 is in the task, CLEAR_TOP returns
               // to it and drops the screens above it, this one included.
               wifiConnected = false;
               scanner.stopScan();
               Intent i = new Intent();
               i.setClass(MSSetupB3.this, MSSetupB2.class);
               i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
               startActivity(i);
            }
        });

        foundText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // connectToExtender is set only when the scan returned at least one IP.
                // FirstActivity starts either way, with bridgeIp as the IP extra.
                if (extenderIps.size() > 0) {
                    preferences.edit().putBoolean("connectToExtender", true).apply();
                }

                launchIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("IP", bridgeIp);
                launchIntent.putExtras(bundle);
                launchIntent.setClass(MSSetupB3.this, FirstActivity.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
                finish();
            }
        });

        scanner.setScanResultListener(new ScanResultListener() {
            String foundMessage = "Extender found: ";
            @Override
            public void onScanComplete(ArrayList<String> ips, ArrayList<String> messages, boolean foundReBridge) {
                extenderIps = ips;

                // Example: ips [a, b] gives the text "Extender found: a / b / " and bridgeIp b, so
                // the last entry wins.
                for (int i = 0; i < extenderIps.size(); i++) {
                    foundMessage += extenderIps.get(i) + " / ";
                    bridgeIp = extenderIps.get(i);
                }

                foundText.setEnabled(true);
                foundText.setText(foundMessage);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        ConnectivityManager connectivityManager = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Only an active Wi-Fi network counts. Mobile data or no network leads to the dialog below
        // instead of a scan.
        boolean isConnected = activeNetwork != null && activeNetwork.getType()
                == ConnectivityManager.TYPE_WIFI;

        if (isConnected) {
            wifiConnected = true;

            scanner.startScan();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("No Wifi Network Connection.")
                    .setMessage("You cannot look up bridge or extender without wifi network.")
                    .setPositiveButton("OK, I got it.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // OK acts like Back and leaves this screen without scanning.
                            onBackPressed();
                        }
                    })
                    .show();
        }
    }
}
