/*
 * Shows the app-wide settings and writes each change at once to the "sharedVariables" preferences,
 * which the app's other screens read. onCreate loads each stored value into its control before
 * attaching that control's listener, so building the screen writes nothing back. Any switch change
 * re-applies the keep-screen-on window flag. The alarm row opens the system ringtone picker for a
 * result; onActivityResult stores the chosen URI and refreshes the label through showAlarmSound.
 */
package com.quabevan.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * The settings that the other screens read: temperature unit (temperatureunit, 0 °C, 1 °F),
 * weight unit (WeightUnit, 0 lb/oz, 1 kg/g), keep screen on (screenOnDuringCook), the power
 * saving modes (appPowerSavingMode, probePowerSavingMode) and the alarm sound (selectedringtone,
 * a ringtone URI or "nullselected" for the default alarm). Each change is stored at once.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult; onActivityResult handles a result only when
     * it carries this code back.
     */
    private static final int PICK_RINGTONE = 1;

    private SharedPreferences prefs;
    private TextView alarmText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Must be assigned before the controls are bound below, because every listener and
        // bindSwitch read or write through it.
        prefs = getSharedPreferences("sharedVariables", MODE_PRIVATE);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_settings));
        // setSupportActionBar has just installed the toolbar, so the action bar is present here;
        // the up arrow it enables is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.settings_title);

        RadioGroup tempGroup = (RadioGroup) findViewById(R.id.radioGroup_settings_temp);
        // The default of 1 means Fahrenheit is checked when nothing has been stored yet.
        tempGroup.check(prefs.getInt("temperatureunit", 1) == 0 ? R.id.radio_settings_celsius : R.id.radio_settings_fahrenheit);
        tempGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the Celsius button stores 0; any other checked id stores 1.
                prefs.edit().putInt("temperatureunit", checkedId == R.id.radio_settings_celsius ? 0 : 1).apply();
            }
        });

        RadioGroup weightGroup = (RadioGroup) findViewById(R.id.radioGroup_settings_weight);
        // With no stored value the default 0 checks pounds.
        weightGroup.check(prefs.getInt("WeightUnit", 0) == 0 ? R.id.radio_settings_pounds : R.id.radio_settings_kilograms);
        weightGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the kilograms button stores 1; any other id falls back to 0.
                prefs.edit().putInt("WeightUnit", checkedId == R.id.radio_settings_kilograms ? 1 : 0).apply();
            }
        });

        // Keep-screen-on defaults to on; both power-saving switches default to off.
        bindSwitch(R.id.switch_settings_screen_on, "screenOnDuringCook", true);
        bindSwitch(R.id.switch_settings_app_power, "appPowerSavingMode", false);
        bindSwitch(R.id.switch_settings_probe_power, "probePowerSavingMode", false);
        // Needed once at start, because bindSwitch sets each switch's state before its listener
        // exists, so no listener has applied the flag yet.
        applyScreenOn();

        alarmText = (TextView) findViewById(R.id.textView_settings_alarm);
        showAlarmSound();
        findViewById(R.id.layout_settings_alarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "nullselected" marks the default alarm; it becomes a null existing URI below, so
                // the picker starts with no current selection.
                String selected = prefs.getString("selectedringtone", "nullselected");
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        selected.equals("nullselected") ? null : Uri.parse(selected));
                startActivityForResult(intent, PICK_RINGTONE);
            }
        });
        findViewById(R.id.textView_settings_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
            }
        });
    }

    /**
     * Sets the switch from the stored value (or defaultValue) before adding the listener; after
     * that, each toggle stores the new state under key.
     */
    private void bindSwitch(int id, final String key, boolean defaultValue) {
        SwitchCompat switchView = (SwitchCompat) findViewById(id);
        switchView.setChecked(prefs.getBoolean(key, defaultValue));
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean(key, isChecked).apply();
                // Runs for every bound switch, not only the screen-on one, and re-reads the stored
                // flag rather than this switch's state.
                applyScreenOn();
            }
        });
    }

    /**
     * The default true here matches the default bindSwitch gives "screenOnDuringCook", so an unset
     * preference shows the switch on and keeps the screen on.
     */
    private void applyScreenOn() {
        if (prefs.getBoolean("screenOnDuringCook", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showAlarmSound() {
        String selected = prefs.getString("selectedringtone", "nullselected");
        // If getRingtone returns null for the stored URI, the label below falls back to the
        // default-alarm text, just as it does for "nullselected".
        Ringtone ringtone = selected.equals("nullselected") ? null : RingtoneManager.getRingtone(this, Uri.parse(selected));
        alarmText.setText(ringtone != null ? ringtone.getTitle(this) : getString(R.string.settings_default_alarm));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing Intent leaves the stored sound and the label unchanged.
        if (requestCode == PICK_RINGTONE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null picked URI is stored as the "nullselected" marker, so showAlarmSound and the
            // picker both treat it as the default alarm.
            prefs.edit().putString("selectedringtone", uri != null ? uri.toString() : "nullselected").apply();
            showAlarmSound();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen and returns to whatever screen started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
