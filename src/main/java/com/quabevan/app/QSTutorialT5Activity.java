package com.quabevan.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Last page of the quick-start tutorial, after the welcome slides. It offers the Wi-Fi link and
 * cloud settings (whose login then goes on to the permissions) and leads to Now Cooking. Once it
 * has been shown, the slides are not shown on later starts.
 */
public class QSTutorialT5Activity extends AppCompatActivity {

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qstutorial_t5);

        preferences = getSharedPreferences("sharedVariables", MODE_PRIVATE);
        // Cleared as soon as this page shows, so a later start skips the slides even if the user
        // leaves from here.
        preferences.edit().putBoolean("FirstTimeShowSlides", false).apply();
        // A login started from here belongs to the first run, so it goes on to the permissions.
        preferences.edit().putBoolean("ShouldGoToGrantPermission", true).apply();

        // Keep-screen-on follows the user's setting, which counts as on when never set.
        if (preferences.getBoolean("screenOnDuringCook", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_qst5));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ((TextView) findViewById(R.id.textView_qst5_title)).setText(R.string.qs_t5_title);
        ((TextView) findViewById(R.id.textView_qst5_text)).setText(R.string.qs_t5_text);
        Button cloudButton = (Button) findViewById(R.id.button_qst5_1);
        Button startButton = (Button) findViewById(R.id.button_qst5_2);
        cloudButton.setText(R.string.qs_t5_wcset);
        startButton.setText(R.string.qs_t5_start);

        cloudButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This page stays open under WCSetActivity, and ShouldGoToGrantPermission stays
                // true for a login made there.
                startActivity(new Intent(QSTutorialT5Activity.this, WCSetActivity.class));
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting from here skips the login, so a later login must not lead on to the
                // permission screen.
                preferences.edit().putBoolean("ShouldGoToGrantPermission", false).apply();
                Intent intent = new Intent(QSTutorialT5Activity.this, FirstActivity.class);
                // Clears the screens above an existing FirstActivity so Back cannot return to the
                // tutorial.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
