package com.quabevan.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class EarlyWarningMsgActivity extends AppCompatActivity {

    private SharedPreferences preferences;

    MediaPlayer alarmPlayer = null;
    Vibrator vibrator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON	);

        setContentView(R.layout.activity_early_warning_msg);

        preferences = getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);

        Button toRecipesButton = (Button) findViewById(R.id.early_warning_button1);
        TextView earlyWarningText = (TextView) findViewById(R.id.early_warning_text1);

        String selectedRingtone = preferences.getString("selectedringtone", "nullselected");
        String messageString = "Beware of your cooking!";
        Uri alarmUri;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            messageString = extras.getString("completerecipe");

            if (selectedRingtone.equals("nullselected")){
                alarmUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM);
            } else {
                alarmUri = Uri.parse(selectedRingtone);
            }
        } else {
            alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        earlyWarningText.setText(messageString + "");

        if (alarmUri == null) {
            alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        alarmPlayer = MediaPlayer.create(getApplicationContext(), alarmUri);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        long[] vibratePattern = new long[]{0, 2000, 1000};

        AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        switch( audio.getRingerMode() ){
            case AudioManager.RINGER_MODE_SILENT:
                alarmPlayer.setVolume(0, 0);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                break;
        }

        alarmPlayer.start();
        vibrator.vibrate(vibratePattern, 0);

        toRecipesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alarmPlayer != null) {
                    alarmPlayer.stop();
                    alarmPlayer.release();
                    alarmPlayer = null;
                }
                if (vibrator != null) {
                    vibrator.cancel();
                }

                Intent myIntent = new Intent(EarlyWarningMsgActivity.this, FirstActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);

                finish();
            }
        });
    }
}
