/*
 * Tells the user that the bridge is joining the chosen network, and offers two ways on: the system
 * Wi-Fi settings page, or n4 through the Next button. The SSID arrives in the "ConnectSSID" extra
 * and is only spliced into the instruction text. The toolbar's Up arrow finishes this activity.
 */
package com.quabevan.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class BridgeSettingActivity_n3 extends AppCompatActivity {

    private Toolbar toolbar;

    private SharedPreferences prefs;
    private boolean screenOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bridge_setting_n3);

        toolbar = (Toolbar) findViewById(R.id.toolbar_abs_n3_1);
        // Making the toolbar the support action bar routes the Up arrow's clicks into
        // onOptionsItemSelected as android.R.id.home. The getSupportActionBar calls below depend
        // on this line running first.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setElevation(20.0f);

        prefs = getSharedPreferences("sharedVariables", Activity.MODE_PRIVATE);
        // The keep-screen-on preference defaults to true when the key is absent.
        screenOn = prefs.getBoolean("screenOnDuringCook", true);
        if(screenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TextView text1 = (TextView) findViewById(R.id.textView_absn3_1);
        TextView text2 = (TextView) findViewById(R.id.textView_absn3_2);
        Button nextBtn = (Button) findViewById(R.id.button_abs_n3_next);

        // Get the connecting ssid from intent extra
        Intent passedIntent = getIntent();
        String connectSsid = passedIntent.getStringExtra("ConnectSSID");
        // The SSID appears three times in the text, after a prefix read from the PS800Name string
        // resource. A missing extra is printed as the text null.
        String instructions = getResources().getString(R.string.PS800Name)+ " Bridge is now connecting to " + connectSsid + ".\n" +
                "Please wait as Bridge connects to " + connectSsid + ". Once the Wi-Fi signal appears on the Bridge LCD, click next.\n" +
                "Please make sure your device reconnects to " + connectSsid + ".";
        text1.setText(instructions);

        //underline the text of go to settings
        SpannableString content = new SpannableString(text2.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        text2.setText(content);

        //set OnClickListener
        text2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Go to wifi settings page
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Go to next page
                Intent intent = new Intent(BridgeSettingActivity_n3.this, BridgeSettingActivity_n4.class);
                // n4 is started on top of this activity, so finishing n4 returns here.
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is handled here, and every other item id is passed to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
