/*
 * Alarm screen that sounds and vibrates until the user taps the button, then returns to
 * FirstActivity. The static showIfReached compares a live internal temperature with the recipe's
 * saved thresholds and records which alarm fired in the recipe's trigger file. It then launches
 * this screen with the message in the "completerecipe" extra. onCreate picks a sound, starts sound
 * and looping vibration at once, and both the button and onDestroy stop them.
 */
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

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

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

        // With extras, the user's saved ringtone is used, or the system alarm ringtone when none
        // was chosen ("nullselected"). Without extras, the notification sound is used.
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

        // getActualDefaultRingtoneUri can return null when no alarm ringtone is set, so the
        // notification sound is the final fallback.
        if (alarmUri == null) {
            alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        // MediaPlayer.create returns null when the sound cannot be prepared, which is why every
        // later use checks for null. The vibration still runs in that case.
        alarmPlayer = MediaPlayer.create(getApplicationContext(), alarmUri);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        long[] vibratePattern = new long[]{0, 2000, 1000};

        AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Silent mode mutes the player only; the vibration still runs in every ringer mode.
        switch( audio.getRingerMode() ){
            case AudioManager.RINGER_MODE_SILENT:
                if (alarmPlayer != null) {
                    alarmPlayer.setVolume(0, 0);
                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                break;
        }

        if (alarmPlayer != null) {
            alarmPlayer.start();
        }
        // Vibrates at once for 2 s, pauses 1 s and repeats from index 0 until cancel().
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

                // Ends this screen explicitly; onDestroy then finds the player already released
                // and only cancels the vibration again.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (alarmPlayer != null) {
            alarmPlayer.stop();
            alarmPlayer.release();
            alarmPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        super.onDestroy();
    }

    /**
     * Opens this screen when a cook's internal temperature reaches its target or its early
     * warning (RecipeSetting.json AtTarget, EarlyWarning; 255 is off). Each alarm goes off once:
     * TriggerInfo.json keeps AtTargetAchieved and EarlyWarningAchieved, as TCPConnectService and
     * ActivityNewMs write them.
     */
    static void showIfReached(Context context, String recipeKey, double internalTemp) {
        File dir = context.getExternalFilesDir(recipeKey);
        File triggerFile = new File(dir, "TriggerInfo.json");
        try {
            JSONObject setting = new JSONObject(GetNowCookingService.readFile(new File(dir, "RecipeSetting.json")));
            // An absent or empty trigger file counts as no alarm fired yet. Missing Achieved flags
            // read as 0 and missing CanTrigger flags read as 1.
            JSONObject trigger = triggerFile.length() > 0 ? new JSONObject(GetNowCookingService.readFile(triggerFile)) : new JSONObject();
            int earlyWarning = setting.getInt("EarlyWarning");
            int early = trigger.optInt("EarlyWarningAchieved"), target = trigger.optInt("AtTargetAchieved");
            String message = null;
            // The target is checked first, and reaching it also marks the early warning as done,
            // so at most one alarm fires per call. With EarlyWarning 140 and AtTarget 150, a
            // reading of 145 fires only the early warning and a later 152 fires the target. A
            // first reading of 152 fires the target, and the early warning never follows.
            if (target == 0 && trigger.optInt("CanTriggerAtTarget", 1) == 1 && internalTemp >= setting.getInt("AtTarget")) {
                target = early = 1;
                message = setting.getString("MeatName") + " has reached the target temperature!";
            } else if (early == 0 && trigger.optInt("CanTriggerEarlyWarning", 1) == 1 && earlyWarning != 255 && internalTemp >= earlyWarning) {
                early = 1;
                message = setting.getString("MeatName") + " has reached the early warning temperature!";
            }
            if (message != null) {
                // Flags are saved before the screen is started, so later readings above the
                // thresholds do not open it again.
                trigger.put("EarlyWarningAchieved", early).put("AtTargetAchieved", target);
                GetNowCookingService.writeFile(triggerFile, trigger.toString());
                // NEW_TASK lets the call work from a service or other non-activity context.
                context.startActivity(new Intent(context, EarlyWarningMsgActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("completerecipe", message));
            }
        } catch (JSONException e) {
            // A missing EarlyWarning, AtTarget or MeatName key, or unreadable JSON, ends the check
            // without an alarm.
            e.printStackTrace();
        }
    }
}
