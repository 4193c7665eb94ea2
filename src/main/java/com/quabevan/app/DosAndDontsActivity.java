/*
 * Shows the cooking do/don't list and lets the user go on to the first quick-start tutorial page
 * only after ticking the agreement box. The saved screenOnDuringCook preference, true by default,
 * decides whether this window keeps the screen lit.
 */
package com.quabevan.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

/**
 * This class listed all the do/don'ts of cooking.
 */
public class DosAndDontsActivity extends AppCompatActivity {

    Button tutorialButton;
    CheckBox agreeCheckBox;

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dos_and_donts);

        tutorialButton = (Button) findViewById(R.id.button_adosanddonts1);
        agreeCheckBox = (CheckBox) findViewById(R.id.checkbox_adosanddonts1);

        preferences = getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
        boolean screenOn = preferences.getBoolean("screenOnDuringCook", true);
        // The flag is cleared as well as set, so the window follows the current preference either
        // way.
        if (screenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Go to Quick Tutorial 1 page or pop up warning
                if (agreeCheckBox.isChecked()) {
                    Intent intent = new Intent();
                    intent.setClass(DosAndDontsActivity.this, HelpA1ActivityForQuickStart.class);
                    DosAndDontsActivity.this.startActivity(intent);
                } else {
                    // The dialog is non-cancelable, so only OK closes it. OK does nothing beyond
                    // closing, which leaves the user on this screen to tick the box.
                    new AlertDialog.Builder(DosAndDontsActivity.this)
                            .setTitle("Agree the Do/Don't List")
                            .setMessage("Please agree the Do/Don't List before completing the Quick Start Tutorial.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                }
            }
        });
    }
}
