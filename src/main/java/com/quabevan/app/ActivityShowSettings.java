/*
 * Reads the cook's RecipeSetting.json once, in onCreate, from the external files directory named
 * by the recipe key. It fills five text views: the meat name, the target with the cook's unit, and
 * three alarms that alarmText turns into the "off" string when they hold their off value. A file
 * that does not parse leaves the no-settings message in the name field. The Up arrow closes the
 * screen.
 */
package com.quabevan.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Shows the alarm settings of one cook, as stored in its RecipeSetting.json (values in the cook's
 * own unit; early warning 255 and ambient 999 mean that alarm is off). Opened from ActivityShowChart2 with "recipekey".
 */
public class ActivityShowSettings extends AppCompatActivity {

    /**
     * The five views are bound once in onCreate, and only onCreate writes to them.
     */
    TextView meatNameText;
    TextView earlyWarningText;
    TextView atTargetText;
    TextView airBelowText;
    TextView airAboveText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_ss01);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        meatNameText = (TextView) findViewById(R.id.textView_ss_name);
        earlyWarningText = (TextView) findViewById(R.id.textView_ss_early);
        atTargetText = (TextView) findViewById(R.id.textView_ss_target);
        airBelowText = (TextView) findViewById(R.id.textView_ss_below);
        airAboveText = (TextView) findViewById(R.id.textView_ss_above);

        // The key names the cook's own directory under getExternalFilesDir, the one ActivityNew9
        // and GetNowCookingService write to.
        String recipeKey = getIntent().getExtras().getString("recipekey");
        File settingFile = new File(getApplicationContext().getExternalFilesDir(recipeKey), "RecipeSetting.json");
        try {
            // readFile returns an empty string when the file can't be read, so a missing file also
            // ends in the JSONException branch.
            JSONObject setting = new JSONObject(GetNowCookingService.readFile(settingFile));
            // Any unit other than 0 is shown as Fahrenheit.
            String unit = setting.getInt("TemperatureUnit") == 0 ? "°C" : "°F";
            meatNameText.setText(setting.getString("MeatName"));
            // EarlyWarning uses 255 as its off value and the two air alarms use 999; for example
            // AirTemperatureBelow 999 shows the off string, while 40 in a Fahrenheit cook shows
            // "40°F".
            earlyWarningText.setText(alarmText(setting.getInt("EarlyWarning"), 255, unit));
            atTargetText.setText(setting.getInt("AtTarget") + unit);
            airBelowText.setText(alarmText(setting.getInt("AirTemperatureBelow"), 999, unit));
            airAboveText.setText(alarmText(setting.getInt("AirTemperatureAbove"), 999, unit));
        } catch (JSONException e) {
            e.printStackTrace();
            // A failure after some views were set leaves them filled; only the name view is
            // overwritten with the message.
            meatNameText.setText(R.string.charts_no_settings);
        }
    }

    /**
     * The caller passes the off value, so each alarm keeps its own sentinel.
     */
    private String alarmText(int value, int off, String unit) {
        return value == off ? getString(R.string.charts_off) : value + unit;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow only finishes, returning to whichever screen opened this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
