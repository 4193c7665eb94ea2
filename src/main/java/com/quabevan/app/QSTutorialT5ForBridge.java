/*
 * Shows a page before bridge set-up that reuses the quick-start layout with bridge titles, text
 * and button labels. Login copies the GoToCheckApp extra into the ShouldGoToCheckApp1 preference,
 * opens LoginActivity_n1 and finishes. Later sets GoBackToBridgeSetting to false and finishes. The
 * up arrow only finishes, so neither preference changes on that path.
 */
package com.quabevan.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * The tutorial page shown before the bridge set-up when no one is logged in (the callers have set
 * GoBackToBridgeSetting). The login then goes on into the set-up: to MSSetupC2 when GoToCheckApp
 * is true (from MSSetupB2), else straight to the bridge's network list (the bridge's own Wi-Fi was
 * already found, from FirstActivity).
 */
public class QSTutorialT5ForBridge extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qstutorial_t5);

        final SharedPreferences preferences = getSharedPreferences("sharedVariables", MODE_PRIVATE);
        // When the caller sent no GoToCheckApp extra this is true, so the login path then stores
        // true for ShouldGoToCheckApp1.
        final boolean goToCheckApp = getIntent().getBooleanExtra("GoToCheckApp", true);

        if (preferences.getBoolean("screenOnDuringCook", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_qst5));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ((TextView) findViewById(R.id.textView_qst5_title)).setText(R.string.qs_t5_bridge_title);
        ((TextView) findViewById(R.id.textView_qst5_text)).setText(R.string.qs_t5_bridge_text);
        Button loginButton = (Button) findViewById(R.id.button_qst5_1);
        Button laterButton = (Button) findViewById(R.id.button_qst5_2);
        loginButton.setText(R.string.qs_t5_bridge_login);
        laterButton.setText(R.string.qs_t5_bridge_later);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is written to preferences before the login screen starts, because this
                // page finishes right away and its intent extras go with it.
                preferences.edit().putBoolean("ShouldGoToCheckApp1", goToCheckApp).apply();
                startActivity(new Intent(QSTutorialT5ForBridge.this, LoginActivity_n1.class));
                finish();
            }
        });

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing this flag is the only thing that sets Later apart from the up arrow,
                // which leaves the preference as the caller set it.
                preferences.edit().putBoolean("GoBackToBridgeSetting", false).apply();
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This finishes without the slide animation that the help pages use and without writing
        // any preference.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
