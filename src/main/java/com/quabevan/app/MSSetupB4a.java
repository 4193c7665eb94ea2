/*
 * Reads one preference at creation to set the keep-screen-on window flag, then waits for the
 * continue button. Nothing else happens on this screen.
 */
package com.quabevan.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

/**
 * Last setup screen. It opens FirstActivity and keeps the screen on only when extenderEnabled is
 * set.
 */
public class MSSetupB4a extends AppCompatActivity {
    private Button continueButton;
    SharedPreferences preferences;
    boolean extenderEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this window. The flag is set before setContentView and is never
        // cleared here.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mssetup_b4a);

        continueButton = (Button) findViewById(R.id.button3);
        preferences = getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
        // A missing key counts as false, so the screen may turn off unless extenderEnabled was
        // stored as true. The value is read only at creation, not again on resume.
        extenderEnabled = preferences.getBoolean("extenderEnabled", false);

        if (extenderEnabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent launchIntent = new Intent(MSSetupB4a.this, FirstActivity.class);

                // CLEAR_TOP reuses an existing FirstActivity and removes the screens above it;
                // finish() also removes this one.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
                finish();
            }
        });
    }
}
