/*
 * Shows the screen for when the phone cannot reach the bridge over its current Wi-Fi, and closes
 * itself once the phone is on the expected network. Each onResume opens a progress dialog and
 * schedules a single SSID check. A match with connectSsid calls finish, which returns to the
 * launching activity; in the shown code that is n4, whose onResume then verifies again. The Wi-Fi
 * settings button leaves and resumes this activity, so returning from settings always triggers a
 * fresh check, and Home clears back to FirstActivity.
 */
package com.quabevan.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class BridgeSettingActivity_er2 extends AppCompatActivity{

    TextView titleText;
    TextView detailText;
    TextView ssidText;
    Button homeButton;
    Button wifiSettingsButton;

    String connectSsid;

    private SharedPreferences prefs;
    private boolean screenOn;

    /**
     * The Handler is created with the activity on the main thread, so posted runnables run on the
     * UI thread and may dismiss dialogs and call finish.
     */
    Handler handler = new Handler();

    /**
     * Keeps the dialog from the latest onResume so onPause can dismiss it, while the runnable
     * works with its own final reference to the same dialog.
     */
    private ProgressDialog checkDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bridge_setting_er2);

        Intent intent = getIntent();

        connectSsid = intent.getStringExtra("ConnectSSID");

        titleText = (TextView) findViewById(R.id.textView_abs_er2_2);
        detailText = (TextView) findViewById(R.id.textView_abs_er2_3);
        ssidText = (TextView) findViewById(R.id.textView_abs_er2_4);
        homeButton = (Button) findViewById(R.id.button_abs_er2_1);
        wifiSettingsButton = (Button) findViewById(R.id.button_abs_er2_2);

        titleText.setText("Uh-Oh...\n" +
                "\n" +
                "Your MeatStick Bridge may be set up, but we could not communicate with it.");
        detailText.setText("It\u2019s possible that your MeatStick Bridge and phone are connected to networks that are unable to talk to one another.");
        // connectSsid comes from the "ConnectSSID" extra, and Java string concatenation prints a
        // missing extra as the text null.
        ssidText.setText("Please confirm that you are connected to \u201C" + connectSsid + "\u201D.");

        prefs = getSharedPreferences("sharedVariables", Activity.MODE_PRIVATE);
        screenOn = prefs.getBoolean("screenOnDuringCook", true);
        if(screenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent();
                intent1.setClass(BridgeSettingActivity_er2.this, FirstActivity.class);
                // CLEAR_TOP closes the activities above an existing FirstActivity instance in the
                // task instead of adding another one on top.
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent1);
            }
        });

        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Go to wifi settings page
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The final true makes the dialog indeterminate, and it is shown on every resume,
        // including the first one after onCreate.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "Please wait", "Checking bridge...", true);
        checkDialog = progressDialog;

        // The 3 second delay gives a network picked in settings time to finish associating. The
        // callback is removed in onPause and posted again on the next resume.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Get current wifi ssid
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                SupplicantState supstate = wifiInfo.getSupplicantState();
                // Only a fully associated connection is compared. In any other supplicant state
                // the screen stays as it is, and nothing retries until the next resume.
                if (supstate == SupplicantState.COMPLETED) {
                    // getSSID returns a valid UTF-8 name wrapped in double quotes, so a substring
                    // test is used: "\"Home\"" contains "Home".
                    String currSsid = wifiInfo.getSSID();
                    Log.d("ROBIN-SCAN", "Current ssid: " + currSsid + ", selected ssid: " + connectSsid + ", match? " + currSsid.contains(connectSsid));
                    if (currSsid.contains(connectSsid)) {
                        // Go back to step n4
                        Log.d("ROBIN-SCAN", "Go back to n4!");
                        // Finishing returns to the activity underneath. For n4, its onResume runs
                        // with pendingLink false and checks the SSID again at once.
                        finish();
                    }
                }
            }
        }, 3000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null token removes every pending callback and message on this handler, so a check
        // scheduled before leaving never runs while the activity is paused.
        handler.removeCallbacksAndMessages(null);
        if (checkDialog != null && checkDialog.isShowing()) {
            checkDialog.dismiss();
        }
    }
}
