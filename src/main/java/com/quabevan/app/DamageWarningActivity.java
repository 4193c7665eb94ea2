/*
 * Shows a full-screen warning that wakes the device and appears over the lock screen, with a
 * looping alarm and repeating vibration while it is visible. The sound and vibration are created
 * in onStart, begun 300 ms later through a Handler, and torn down in onStop. They therefore follow
 * visibility, not the activity's lifetime. The dismiss button only finishes the activity and
 * relies on onStop for the cleanup.
 */
package com.quabevan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class DamageWarningActivity extends AppCompatActivity {

    Button dismissButton;
    MediaPlayer alarmPlayer = null;
    Vibrator vibrator = null;
    Handler handler = new Handler();
    TextView messageText;
    ImageView warningImage;
    private SharedPreferences preferences;
    int count;
    boolean stopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_damage_warning);

        // Keeps the screen lit and lets the warning appear without unlocking first.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        preferences = getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);

        preferences.getString("selectedringtone", "nullselected");
        count = 0;
        dismissButton = (Button) findViewById(R.id.button_adw_1);
        messageText = (TextView) findViewById(R.id.textView_adw_1);
        warningImage = (ImageView) findViewById(R.id.imageView_adw_1);
        stopped = false;

        String messageString = "Beware of your cooking!";

        // When the intent carries extras, the "completerecipe" extra replaces the default text.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            messageString = extras.getString("completerecipe");
        }

        messageText.setText(messageString + "");

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;

        // Built anew on each onStart because onStop releases the previous player.
        alarmPlayer = MediaPlayer.create(getApplicationContext(), R.raw.heavyalarm);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // In silent mode the player is muted, but the vibration below still runs; vibrate and
        // normal modes leave the volume alone.
        switch( audio.getRingerMode() ){
            case AudioManager.RINGER_MODE_SILENT:
                alarmPlayer.setVolume(0, 0);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                break;
        }

        if(alarmPlayer != null) {
            alarmPlayer.setLooping(true);
        }

        handler.postDelayed(new Runnable() {
            public void run() {
                if (alarmPlayer != null)
                    alarmPlayer.start();
                // Pattern {0, 2000, 1000} with repeat index 0: no delay, 2 s on, 1 s off,
                // repeating until cancel().
                vibrator.vibrate(new long[]{0, 2000, 1000}, 0);
            }
        }, 300);

    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;

        // Pending callbacks are dropped first so the delayed start cannot run on a released player
        // when the screen is left within 300 ms.
        handler.removeCallbacksAndMessages(null);
        if (alarmPlayer != null) {
            alarmPlayer.stop();
            alarmPlayer.release();
            alarmPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
