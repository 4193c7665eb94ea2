/*
 * Settings screen for a WiFi link switch and a cloud switch, backed by the "sharedVariables"
 * preferences. onCreate binds views, applies the keep-screen-on preference, picks brand wording
 * from the stored company identity and installs the listeners. onResume reloads the flags and sets
 * both switches from them, so stored values rather than the layout decide what is shown. Turning
 * the cloud on needs a stored user identity other than "0"; otherwise a dialog offers the login
 * screen and records the wish to enable the cloud.
 */
package com.quabevan.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

public class WCSetActivity extends AppCompatActivity {

    private WifiManager wifiManager;
    private SharedPreferences preferences;

    private TextView wifiLinkText, cloudTitleText, cloudDescriptionText, notesText;
    private SwitchButton extenderSwitch, cloudSwitch;
    private int companyIdentity;
    boolean extenderEnabled = false, cloudEnabled = false, cloudPending = false;
    private String blankText = "", productName;

    private Toolbar toolbar;
    /**
     * "0" means no logged-in user; the real value is read from preferences in onResume.
     */
    private String userIdentify = "0";
    /**
     * wishToEnableCloud mirrors the preference of the same name; it is set when the user agrees to
     * log in and cleared in onResume once a user identity exists.
     */
    private boolean wishToEnableCloud = false, screenOnDuringCook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wcset);

        // Must run first, because the text and listener setup below use the view fields it fills.
        bindViews();

        // WelcomeActivity uses the same preference file, and that is where CompanyIden is written.
        preferences = getSharedPreferences("sharedVariables", MODE_PRIVATE);
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        productName = getResources().getString(R.string.PS800Name);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Defaults to true, so the screen stays awake unless false has been stored.
        screenOnDuringCook = preferences.getBoolean("screenOnDuringCook",true);
        if (screenOnDuringCook) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

       // A missing key reads as 1, which gives the MeatProbe wording; any value other than 0 or 1
       // leaves the texts as the layout defines them.
       companyIdentity = preferences.getInt("CompanyIden", 1);
        if (companyIdentity == 0) {
            wifiLinkText.setText("WiFi link lets you extend your MeatStick information to other devices on the same WiFi network.");
            cloudTitleText.setText("MeatStick Cloud");
            cloudDescriptionText.setText("With MeatStick Cloud enabled, your current cooks and cook history will be kept in the cloud to be seen on your other devices.");
            notesText.setText("*You must leave at least one phone/tablet around the MeatStick and connected to the local WiFi.");
        } else if (companyIdentity == 1) {
            wifiLinkText.setText("WiFi link lets you extend your MeatProbe information to other devices on the same WiFi network.");
            cloudTitleText.setText("MeatProbe Cloud");
            cloudDescriptionText.setText("With MeatProbe Cloud enabled, your current cooks and cook history will be kept in the cloud to be seen on your other devices.");
            notesText.setText("*You must leave at least one phone/tablet around the MeatProbe and connected to the local WiFi.");
        }

        // The WiFi link switch cannot be turned off from here
        extenderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // An uncheck is reverted at once by setting the switch back to checked.
                if (!isChecked) {
                    extenderSwitch.setChecked(true);
                }
            }
        });
        cloudSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            // Captures the outer switch so the dialog callbacks below can reset it.
            final SwitchButton cloudSwitch = WCSetActivity.this.cloudSwitch;

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // With no logged-in user, the switch stays checked while the dialog is open,
                    // and setCancelable(false) forces a choice of YES or NO.
                    if (userIdentify.equals("0")) {
                        new AlertDialog.Builder(WCSetActivity.this)
                                .setTitle("Login?")
                                .setMessage("You have to login before enabling " + productName + " Cloud.")
                                .setCancelable(false)
                                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        wishToEnableCloud = true;
                                        // The wish is stored before login starts so it survives
                                        // this activity being stopped; onResume reads it back.
                                        preferences.edit().putBoolean("wishToEnableCloud",wishToEnableCloud).apply();
                                        // This activity is not finished, so coming back from login
                                        // runs onResume, which turns the cloud on if a user
                                        // identity is now stored.
                                        Intent intent = new Intent(WCSetActivity.this, LoginActivity_n1.class);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton("NO", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Declining puts the switch back off.
                                        cloudSwitch.setChecked(false);
                                    }

                                })
                                .show();
                    } else {
                        // A logged-in user turns the cloud on directly by persisting the flag.
                        preferences.edit().putBoolean("cloudEnabled", true).apply();

                    }
                } else {
                    preferences.edit().putBoolean("cloudEnabled", false).apply();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume re-reads all flags, so changes made on the login screen are picked up here.
        extenderEnabled = preferences.getBoolean("extenderEnabled",false);
        cloudEnabled = preferences.getBoolean("cloudEnabled",false);
        userIdentify = preferences.getString("userIdentify","0");
        wishToEnableCloud = preferences.getBoolean("wishToEnableCloud", false);
        // Any stored identity other than "0" forces the cloud flag on and clears the pending wish.
        // For example, after logging in from the dialog, the user returns to find the cloud switch
        // on.
        if (!userIdentify.equals("0")) {
            cloudEnabled = true;
            preferences.edit().putBoolean("cloudEnabled", cloudEnabled).apply();
            wishToEnableCloud = false;
            preferences.edit().putBoolean("wishToEnableCloud", wishToEnableCloud).apply();

        }
        // The switches are set after the override above, so they show the final stored values.
        if (extenderEnabled) {
            extenderSwitch.setChecked(true);
        } else {
            extenderSwitch.setChecked(false);
        }
        if (cloudEnabled) {
            cloudSwitch.setChecked(true);
        } else {
            cloudSwitch.setChecked(false);
        }

    }

    private void bindViews() {

        toolbar = (Toolbar) findViewById(R.id.toolbar_wcset);

        extenderSwitch = (SwitchButton) findViewById(R.id.switch_wcset01);
        cloudSwitch = (SwitchButton) findViewById(R.id.switch_wcset03);
        wifiLinkText = (TextView) findViewById(R.id.textView_wcset_1);
        cloudTitleText = (TextView) findViewById(R.id.textView_wcset_2);
        cloudDescriptionText = (TextView) findViewById(R.id.textView_wcset_3);
        notesText = (TextView) findViewById(R.id.textView_wcset_4);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate simply closes this screen.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
