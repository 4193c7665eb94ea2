/*
 * Exercises the remaining-time replay screens and TimePicker1 under Robolectric. Each replay test
 * writes a cook's JSON files, built by detail, either into the app's external files folder named
 * by the recipe key or into a CloudStandIn folder. It then types the key, presses the load button
 * and presses the step button to replay rows, checking the status text or the lines written to
 * RemainingTimeCSV.csv. The picker test sets ActivityNew6's static cook time before building the
 * picker and restores it in finally, because static fields outlive the test.
 */
package com.quabevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.quabevan.app.StandIns.write;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.CloudStandIn;

/** Remaining-time replay screens (started by Intent: nothing in the app starts them) and TimePicker1. */
@RunWith(RobolectricTestRunner.class)
public class RemainTimeTest {

    /**
     * Robolectric's application context; getExternalFilesDir(key) on it is the per-cook folder
     * that the screens read and that the cloud load fills.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** {"RecipeDetailInfo":[…]}: row k at TimeStamp first + step*k, InternalTemperature t0 + dt*k. */
    private static String detail(int rows, int first, int step, double t0, double dt) throws Exception {
        JSONArray a = new JSONArray();
        for (int k = 0; k < rows; k++) {
            // Worked example: detail(185, 1000, 30, 10.0, 0.25) gives row 179 a TimeStamp of 1000
            // + 30*179 = 6370 and an internal temperature of 10 + 0.25*179 = 54.75; temperatures
            // are stored as strings, TimeStamp as an int.
            a.put(new JSONObject().put("TimeStamp", first + step * k)
                    .put("AirTemperature", "150.0").put("InternalTemperature", String.valueOf(t0 + dt * k)));
        }
        return new JSONObject().put("RecipeDetailInfo", a).toString();
    }

    private static TextView text(android.app.Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    @Test
    public void calcReplaysRowsOfALoadedCook() throws Exception {
        // °C cook, done at 60, oven 110; from row 0 at 10.0 °C the meat warms 0.25 °C per 30 s row.
        File dir = app.getExternalFilesDir("9101");
        write(new File(dir, "RecipeSetting.json"),
                "{\"AtTarget\":60,\"TemperatureUnit\":0,\"TargetOvenTemperature\":110}");
        // 185 rows (0..184), so row 180 at 55.0 °C, the second press's row, is present.
        write(new File(dir, "RecipeDetail.json"), detail(185, 1000, 30, 10.0, 0.25));

        ActivityController<ActivityRemainTimeCalculate> c =
                Robolectric.buildActivity(ActivityRemainTimeCalculate.class).setup();
        ActivityRemainTimeCalculate a = c.get();
        ((EditText) a.findViewById(R.id.editTextRemainTime1)).setText("9101");
        // The load button takes the key from editTextRemainTime1 and reads that key's folder; the
        // status line confirms the load before any step is pressed.
        a.findViewById(R.id.buttonRemainTime1).performClick();
        assertEquals("Recipe: 9101 is loaded.", text(a, R.id.textViewRemainTime1).getText().toString());

        // Two presses produce the two CSV lines checked below, for rows 179 and 180.
        a.findViewById(R.id.buttonRemainTime2).performClick();
        a.findViewById(R.id.buttonRemainTime2).performClick();
        c.pause().stop().destroy(); // the estimates are written to RemainingTimeCSV.csv here

        // Press 1, newest row 179 (54.75 °C, ts 6370): steps 54.75/53.75/52.75/51.75, each 5 °C
        // above a row 20 rows (600 s) older, so M1..M4 = 5/600 and E = 0.
        // alpha = 50/110 + (0.7 - 50/110) * (54.75 - 20) / 35 = 0.69825; m = alpha/120;
        // remaining = (60 - 54.75) / m = 630 / 0.69825 = 902.
        // Press 2, row 180 (55.0 °C = target - 5): alpha = 1, m = 1/120 is above the smoothed
        // 0.69825/120, so m = (1/120 + 0.69825/120) / 2 = 0.0070760; remaining = 5 / m = 706.
        List<String> rows = Files.readAllLines(new File(dir, "RemainingTimeCSV.csv").toPath());
        // Each CSV line is internal temperature, remaining seconds, then the fixed number minus
        // the row's TimeStamp.
        assertEquals("54.75,902," + (27093969 - 6370), rows.get(0));
        assertEquals("55.0,706," + (27093969 - 6400), rows.get(1));
    }

    @Test
    public void unknownKeyIsReported() {
        // Nothing was written for "nope", so loading it must fail and report that in the same
        // status view.
        ActivityRemainTimeCalculate a = Robolectric.buildActivity(ActivityRemainTimeCalculate.class).setup().get();
        ((EditText) a.findViewById(R.id.editTextRemainTime1)).setText("nope");
        a.findViewById(R.id.buttonRemainTime1).performClick();
        assertEquals("No such recipe.", text(a, R.id.textViewRemainTime1).getText().toString());
    }

    @Test
    public void screen3FetchesTheCookFromTheCloudAndEstimates() throws Exception {
        // The cloud serves a fresh temporary folder on loopback; it is stopped in finally so a
        // failed assertion does not leave it running.
        CloudStandIn cloud = StandIns.startCloud();
        try {
            // °F cook on the cloud only: 70 °F at ts 1000, +1 °F per 60 s row.
            File cook = new File(cloud.getDir(), "Recipe/9102");
            write(new File(cook, "RecipeSetting.json"), "{\"TemperatureUnit\":1}");
            write(new File(cook, "RecipeVersion.json"), "{\"RecipeVersion\":1}");
            write(new File(cook, "RecipeDetail.json"), detail(40, 1000, 60, 70.0, 1.0));
            // Precondition: no local copy exists, so the load below can only succeed by fetching
            // from the cloud.
            assertTrue(!new File(app.getExternalFilesDir("9102"), "RecipeDetail.json").exists());

            ActivityRemainTimeCalculate3 a = Robolectric.buildActivity(ActivityRemainTimeCalculate3.class).setup().get();
            ((EditText) a.findViewById(R.id.editTextRemainTime3_1)).setText("9102");
            a.findViewById(R.id.buttonRemainTime3_1).performClick();
            TextView status = text(a, R.id.textViewRemainTime3_1);
            // The fetch finishes off the main thread, so this polls up to 200 times at 50 ms
            // (about 10 s), idling the main looper each time so posted status updates reach the
            // view.
            for (int i = 0; i < 200 && !status.getText().toString().endsWith("loaded."); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("RecipeKey: 9102 loaded.", status.getText().toString());
            // A successful load also leaves a local copy of the detail file in the key's folder.
            assertTrue(new File(app.getExternalFilesDir("9102"), "RecipeDetail.json").exists());

            List<String> shown = new ArrayList<>();
            // 35 presses replay rows 0..34, so shown.get(k) is the status after row k; row 34 is
            // 70 + 34 = 104 °F at 1000 + 60*34 = 3040.
            for (int press = 0; press < 35; press++) {
                a.findViewById(R.id.buttonRemainTime3_2).performClick();
                shown.add(status.getText().toString());
            }
            // Rows 0..15 are below 86 °F: no estimate yet.
            assertEquals("Status: 0,\nCurrent temp: 85.0,\nCurrent time stamp: 1900,\n"
                    + "Remain time: Countdown from initial remaining time.", shown.get(15));
            // Row 16 (86 °F, ts 1960): 10 °F below 86, 85 and 84 lie 600 s back, so
            // m = (10 * 5/9) / 600 °C/s; remaining = 7 * (90.56/176.67)^2 / m * 60
            // = 45360 * 0.26274 = 11917 s; status 0 -> 1.
            assertEquals("Status: 0,\nCurrent temp: 86.0,\nCurrent time stamp: 1960,\nRemain time: 11917 seconds.",
                    shown.get(16));
            // Then it counts down against the rows' time stamps until 104 °F.
            assertEquals("Status: 1,\nCurrent temp: 87.0,\nCurrent time stamp: 2020,\nRemain time: 11857 seconds.",
                    shown.get(17));
            // Row 34 (104 °F, ts 3040): same m, factor 6: 38880 * 0.26274 = 10215 s; status 1 -> 2.
            assertEquals("Status: 1,\nCurrent temp: 104.0,\nCurrent time stamp: 3040,\nRemain time: 10215 seconds.",
                    shown.get(34));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void timePickerShowsActivityNew6CookTimeAndReportsChanges() {
        ActivityNew6.cookHour = 12;
        ActivityNew6.cookMinute = 45;
        try {
            TimePicker1 tp = new TimePicker1(new ContextThemeWrapper(app, R.style.AppTheme));
            NumberPicker h = (NumberPicker) tp.findViewById(R.id.np_hour);
            NumberPicker m = (NumberPicker) tp.findViewById(R.id.np_minute);
            // The hour picker spans 0 to 99 and the minute picker 0 to 59, each starting at
            // ActivityNew6's cook time.
            assertEquals("0-99 at 12", h.getMinValue() + "-" + h.getMaxValue() + " at " + h.getValue());
            assertEquals("0-59 at 45", m.getMinValue() + "-" + m.getMaxValue() + " at " + m.getValue());

            // A one-element-per-value array lets the anonymous listener write results that the
            // test can read; -1 shows no callback happened.
            final int[] got = {-1, -1};
            tp.setOnTimeChangedListener(new TimePicker1.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker1 picker, int hour, int minute) {
                    got[0] = hour;
                    got[1] = minute;
                }
            });
            // Type 7 into the hour field and leave it, as a user does.
            EditText input = findEditText(h);
            input.setText("7");
            // NumberPicker commits typed text when its field loses focus, so calling the focus
            // listener directly applies 7; the listener then reports 7 with the unchanged minute
            // 45.
            input.getOnFocusChangeListener().onFocusChange(input, false);
            assertEquals("7:45", got[0] + ":" + got[1]);
        } finally {
            // Restores the shared static cook time so later tests start from 0:00.
            ActivityNew6.cookHour = 0;
            ActivityNew6.cookMinute = 0;
        }
    }

    /**
     * Searches only the picker's direct children and returns the first EditText, or null if there
     * is none.
     */
    private static EditText findEditText(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof EditText) return (EditText) v;
        }
        return null;
    }
}
