/*
 * Presents three radio choices and routes on the Next button; n4 opens this activity after 40
 * bridge polls find no linked bridge. The radio group listener only records the choice in
 * selectedScreen, and the click handler reads it later, so Next shows a toast until a button has
 * been checked. Choices 1 and 2 open MSSetupC2 with FLAG_ACTIVITY_CLEAR_TOP, and choice 3 finishes
 * this activity.
 */
package com.quabevan.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

public class BridgeSettingActivity_er1 extends AppCompatActivity{

    RadioGroup radioGroup;
    RadioButton radioScreen1;
    RadioButton radioScreen2;
    RadioButton radioScreen3;
    Button nextButton;

    /**
     * Holds -1 from onCreate until a radio button is checked, so any value outside 1 to 3 sends
     * Next to the toast branch.
     */
    int selectedScreen; // 1 for screen 1, 2 for screen 2, 3 for screen 3

    String connectSsid;

    private SharedPreferences prefs;
    private boolean screenOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bridge_setting_er1);

        // The keep-screen-on preference defaults to true when the key is absent, so the window
        // stays awake unless the stored value is false.
        prefs = getSharedPreferences("sharedVariables", Activity.MODE_PRIVATE);
        screenOn = prefs.getBoolean("screenOnDuringCook", true);
        if(screenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // -1 is the no-choice sentinel that the Next handler's final else branch catches.
        selectedScreen = -1;

        Intent intent = getIntent();

        connectSsid = intent.getStringExtra("ConnectSSID");

        radioGroup = (RadioGroup) findViewById(R.id.radiogroup_abs_er1_1);
        radioScreen1 = (RadioButton) findViewById(R.id.rButton_abs_er1_1);
        radioScreen2 = (RadioButton) findViewById(R.id.rButton_abs_er1_2);
        radioScreen3 = (RadioButton) findViewById(R.id.rButton_abs_er1_3);
        nextButton = (Button) findViewById(R.id.normalbutton_abs_er1_1);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checked id matching no case leaves selectedScreen as it was.
                switch (checkedId) {
                    case R.id.rButton_abs_er1_1:
                        // Select screen 1
                        selectedScreen = 1;
                        break;
                    case R.id.rButton_abs_er1_2:
                        // Select screen 2
                        selectedScreen = 2;
                        break;
                    case R.id.rButton_abs_er1_3:
                        // Select screen 3
                        selectedScreen = 3;
                        break;
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedScreen == 1) {
                    Intent intent1 = new Intent();
                    intent1.setClass(BridgeSettingActivity_er1.this, MSSetupC2.class);
                    // With CLEAR_TOP, if MSSetupC2 is already in the task, the activities above
                    // it, this one included, are closed instead of a new copy being stacked on
                    // top.
                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent1);
                } else if (selectedScreen == 2) {
                    Intent intent1 = new Intent();
                    intent1.setClass(BridgeSettingActivity_er1.this, MSSetupC2.class);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent1);
                } else if (selectedScreen == 3) {
                    // Go back to previous screen
                    finish();
                } else {
                    // Reached while selectedScreen is still -1, which means no radio button has
                    // been checked yet.
                    Toast.makeText(BridgeSettingActivity_er1.this, "Please select a screen!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
