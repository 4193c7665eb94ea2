package com.quabevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.quabevan.app.StandIns.now;
import static com.quabevan.app.StandIns.text;
import static com.quabevan.app.StandIns.waitFor;
import static com.quabevan.app.StandIns.write;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import standin.BridgeStandIn;
import standin.CloudStandIn;

/**
 * A cook's detail and chart (ActivityShowChart1/2), changing its alarms (ActivityNewMs) and the
 * past cooks (ActivityPastCook1), against the bridge and cloud stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    private static final int BASE = 1483228800;

    private Application app;
    private BridgeStandIn bridge;
    private CloudStandIn cloud;
    private ServiceController<GetNowCookingService> service;
    /**
     * Filled by startFirst, follow and openChart1, in the order the screens were opened, so
     * tearDown can destroy every one of them.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        bridge = StandIns.startBridge();
        cloud = StandIns.startCloud();
        StandIns.pointAppHere(app);
        // The shadowed WifiManager returns this info from its connection-info query, so the app
        // sees a Wi-Fi link whose address is the loopback address.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        bridge.write("StationInfo.json", new JSONObject("{\"CompanyID\":\"002\",\"ModelType\":2,\"BridgeVersion\":\"1.2\",\"BridgeMode\":2}"));
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : opened) {
            try {
                c.destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        // service stays null in a test that never calls startFirst, such as
        // changeAlarmsRefusedWhenConnectionLost, and is passed to stop as it is.
        StandIns.stop(service);
        bridge.stop();
        cloud.stop();
    }

    // ---- cook files ----

    /** RecipeSetting.json of a °F cook with early warning 190, at target 200, ambient 225..275. */
    private static JSONObject setting(String name, int modelType) throws Exception {
        // TimeToCook 7200 matches the TargetTimeStamp of start + 7200 that version writes. The
        // limit pairs span 32..212 for internal and 32..572 for external.
        return new JSONObject()
                .put("SeriesNumber", "5").put("MeatName", name).put("TargetOvenTemperature", 250)
                .put("TargetInternalTemperature", 200).put("InitialTargetOvenTemperature", 250)
                .put("InitialTargetInternalTemperature", 200).put("TimeToCook", 7200)
                .put("CookingSettingTime", "2024-05-01 10:00:00").put("FinishCookingTime", "2024-05-01 12:00:00")
                .put("EarlyWarning", 190).put("AtTarget", 200).put("AirTemperatureBelow", 225).put("AirTemperatureAbove", 275)
                .put("CookingType", 2).put("TemperatureUnit", 1).put("GuardSignalPeriod", 10)
                .put("InternalLow", 32).put("InternalHigh", 212).put("ExternalLow", 32).put("ExternalHigh", 572)
                .put("ModelType", modelType).put("ColorCode", 1);
    }

    /** n readings a minute apart from start: air 240, 241, …; internal 100, 110, …. */
    private static JSONArray ticks(int start, int n) throws Exception {
        JSONArray ticks = new JSONArray();
        for (int i = 0; i < n; i++) {
            // Temperatures are stored as strings. For example, ticks(s, 3) gives timestamps s,
            // s+60 and s+120, air "240", "241", "242" and internal "100", "110", "120". Reading i
            // has internal 100 + 10·i, so i = 3, 4 and 5 give the 130, 140 and 150 asserted later.
            ticks.put(new JSONObject().put("TimeStamp", start + 60 * i).put("AirTemperature", "" + (240 + i))
                    .put("InternalTemperature", "" + (100 + 10 * i)));
        }
        return ticks;
    }

    /** RecipeDetail.json, in the ModelType 0/2 form or the split 3/4 form. */
    private static JSONObject detail(JSONArray ticks, int modelType) throws Exception {
        // ModelType 0 and 2 use one array holding both temperatures per reading. Any other
        // ModelType, such as 4 in syncedCooksPlotTheCloudDetail, gets two arrays sharing the same
        // timestamps.
        if (modelType == 0 || modelType == 2) return new JSONObject().put("RecipeDetailInfo", ticks);
        JSONArray internal = new JSONArray(), external = new JSONArray();
        for (int i = 0; i < ticks.length(); i++) {
            JSONObject t = ticks.getJSONObject(i);
            internal.put(new JSONObject().put("TimeStamp", t.getInt("TimeStamp")).put("InternalTemperature", t.getString("InternalTemperature")));
            external.put(new JSONObject().put("TimeStamp", t.getInt("TimeStamp")).put("AirTemperature", t.getString("AirTemperature")));
        }
        return new JSONObject().put("InternalDetailInfo", internal).put("ExternalDetailInfo", external);
    }

    private static JSONObject version(int start, JSONArray ticks, int modelType) throws Exception {
        // The version file repeats only the last reading in detail form. Its RecipeVersion is the
        // reading count, so rewriting with four ticks raises it from 3 to 4, which is what a new
        // reading looks like.
        JSONObject latest = detail(new JSONArray().put(ticks.get(ticks.length() - 1)), modelType);
        latest.put("RecipeVersion", ticks.length()).put("InitialTimeStamp", start).put("TargetTimeStamp", start + 7200)
                .put("BatteryVoltage", "4.0").put("InChargerFlag", 1);
        return latest;
    }

    /**
     * Sync and EndOfCooking are the per-cook flags the tests set to 0 or 1. The other fields are
     * fixed for every cook.
     */
    private static JSONObject catalogEntry(String key, int sync, int end) throws Exception {
        return new JSONObject().put("Identify", 1).put("RecipeKey", key).put("HostID", 3).put("UDID", 5)
                .put("MeatProbe", "ABCDEF0").put("Sync", sync).put("EndOfCooking", end);
    }

    /** A now-cooking cook (ModelType 2) held by the bridge stand-in, three readings so far. */
    private void bridgeCook(String key, String name) throws Exception {
        // The cook began 600 s ago. Against its 7200 s TimeToCook, that is about 10 minutes
        // elapsed and 1:50 remaining, which is what the regexes in liveCookDetailFromFirstActivity
        // allow.
        int start = now() - 600;
        // The bridge catalog is rewritten with only this cook, so each bridge test holds a single
        // now-cooking cook.
        bridge.write("Recipe/Recipe.json", new JSONObject().put("Recipe", new JSONArray().put(catalogEntry(key, 0, 0))));
        bridge.write("Recipe/" + key + "/RecipeSetting.json", setting(name, 2));
        bridgeReadings(key, start, ticks(start, 3));
    }

    /**
     * Detail and version are rewritten together, so a later call with more ticks looks like fresh
     * readings.
     */
    private void bridgeReadings(String key, int start, JSONArray ticks) throws Exception {
        bridge.write("Recipe/" + key + "/RecipeDetail.json", detail(ticks, 2));
        bridge.write("Recipe/" + key + "/RecipeVersion.json", version(start, ticks, 2));
    }

    /**
     * JUnit builds a new instance for each test, so this starts empty every time. Each appCook
     * appends to it and rewrites Recipe_all.json whole, so catalog order is call order.
     */
    private final JSONArray catalog = new JSONArray();

    /** A cook the app already keeps in its own files (Recipe_all.json and the cook's folder). */
    private void appCook(String key, String name, int modelType, int start, int sync, int end, boolean withDetail) throws Exception {
        // Each cook's files go in a folder named by its recipe key. With withDetail false,
        // RecipeDetail.json is left out, so the readings have to come from the cloud.
        File dir = app.getExternalFilesDir(key);
        JSONArray ticks = ticks(start, 3);
        write(new File(dir, "RecipeSetting.json"), setting(name, modelType));
        write(new File(dir, "RecipeVersion.json"), version(start, ticks, modelType));
        if (withDetail) write(new File(dir, "RecipeDetail.json"), detail(ticks, modelType));
        catalog.put(catalogEntry(key, sync, end));
        write(new File(app.getExternalFilesDir(null), "Recipe_all.json"), new JSONObject().put("Recipe", catalog));
    }

    /** When the cook's readings last came over Wi-Fi (what GetNowCookingService records). */
    private void heardOverWifi(String key, int when) throws Exception {
        // Only the wifi timestamp is non-zero, so Wi-Fi is the one source with a recorded time.
        write(new File(app.getExternalFilesDir(key), "TempRecordSource.json"),
                new JSONObject().put("bluetooth", 0).put("wifi", when).put("cloud", 0));
    }

    // ---- driving the app ----

    /** FirstActivity as the app opens it, with the GetNowCookingService it starts. */
    private FirstActivity startFirst() {
        // setup() runs create, start and resume. FirstActivity is then expected to have started
        // GetNowCookingService, and the assertion fails if the first started service is another.
        ActivityController<FirstActivity> c = Robolectric.buildActivity(FirstActivity.class).setup();
        opened.add(c);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GetNowCookingService.class.getName(), started.getComponent().getClassName());
        // The service is built from the very intent the activity sent and given one start command
        // (flags 0, startId 1). It is kept in the field for tearDown.
        service = Robolectric.buildService(GetNowCookingService.class, started).create().startCommand(0, 1);
        return c.get();
    }

    private <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the intent. Each follow must therefore match the next
        // startActivity of that same activity, in order, or the class-name assertion fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
        opened.add(c);
        return c;
    }

    /** ActivityShowChart1 with the extras FirstActivity's row tap puts. */
    private ActivityShowChart1 openChart1(String key, String name, int recordSource, int sync) {
        // The intent is built directly, without a row tap. Its 242 air and 120 internal readings
        // equal the third reading that ticks(…, 3) writes.
        Bundle b = new Bundle();
        b.putString("meatname", name);
        b.putDouble("currentairtemp", 242);
        b.putDouble("currentinternaltemp", 120);
        b.putInt("targetairtemp", 250);
        b.putInt("targetinternaltemp", 200);
        b.putString("timeelapsed", "00:10");
        b.putString("timeremaining", "01:50");
        b.putString("recipekey", key);
        b.putInt("recordsource", recordSource);
        b.putDouble("battVoltage", 4.0);
        b.putInt("inChargeFlag", 1);
        b.putInt("bleRssi", 0);
        b.putInt("batteryPercentage", 66);
        b.putInt("SyncCloud", sync);
        ActivityController<ActivityShowChart1> c = Robolectric.buildActivity(ActivityShowChart1.class,
                new Intent(app, ActivityShowChart1.class).putExtras(b)).setup();
        opened.add(c);
        return c.get();
    }

    /** Waits for the list row of the cook with that name and taps it. */
    private static void clickRow(ListView list, String name) throws Exception {
        // A one-element array lets the lambda set the index. The whole adapter is scanned each
        // pass, so with duplicate names the last match wins, and waitFor repeats until one
        // appears.
        int[] row = {-1};
        waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (name.equals(((CookEntry) list.getAdapter().getItem(i)).getMeatName())) row[0] = i;
            }
            return row[0] >= 0;
        });
        // The row view comes from the adapter with no view to reuse, and its position doubles as
        // the item id.
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
    }

    private ActivityController<ActivityPastCook1> openPastCooks(FirstActivity first) {
        ((NavigationView) first.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navigation_item_2, 0);
        return follow(first, ActivityPastCook1.class);
    }

    private static void tap(View v, float x, float y) {
        // A down and an up at the same point with no movement make a single tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        // Depth-first pre-order search: the first view of that class is returned, or null if the
        // subtree has none.
        if (cls.isInstance(v)) return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps a temperature field of ActivityNewMs, turns its picker to the value and presses OK. */
    private static void pick(EditText field, int value) {
        field.performClick();
        // The picker dialog is shown through posted main-looper work. Idling first makes
        // getLatestDialog return it rather than an older dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the first NumberPicker in the dialog is set.
        find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second idle lets the OK handler's posted work write the value back into the field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogTexts(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Buttons are TextViews too, so their labels are collected along with the message. Each
        // text ends with a newline, in pre-order.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    // ---- jobs ----

    /** Tap a bridge cook in FirstActivity → its live detail, chart, tapped point, new reading. */
    @Test
    public void liveCookDetailFromFirstActivity() throws Exception {
        String key = "00201020304050";
        bridgeCook(key, "Brisket");
        FirstActivity first = startFirst();
        clickRow((ListView) first.findViewById(R.id.listView30), "Brisket");
        ActivityShowChart1 chart = follow(first, ActivityShowChart1.class).get();

        assertEquals("Brisket", text(chart, R.id.textView_sc01));
        assertEquals("120°", text(chart, R.id.textView_sc03));
        assertEquals("242°", text(chart, R.id.textView_sc02));
        assertEquals("200°", text(chart, R.id.textView_sc05));
        assertEquals("250°", text(chart, R.id.textView_sc04));
        // The seconds keep ticking while the test runs, so only the minutes are fixed.
        assertTrue(text(chart, R.id.textView_sc08).matches("00:1\\d:\\d\\d"));
        assertTrue(text(chart, R.id.textView_sc09).matches("01:5\\d"));
        // One chart entry per bridge reading: three.
        assertEquals(3, chart.internalTempEntries.size());

        // The first point of the chart: its time and temperatures.
        tap(chart.lineChart, 0, chart.lineChart.getHeight() / 2f);
        assertEquals("00:00:00", text(chart, R.id.textView_sc08));
        assertEquals("100°", text(chart, R.id.textView_sc03));
        assertEquals("240°", text(chart, R.id.textView_sc02));

        // A new reading on the bridge: the service polls it and tells the screen (GetNowCooking).
        int start = now() - 600;
        // Four ticks raise RecipeVersion to 4. The wait ends once the service's poll reaches the
        // chart, whose header then shows the new internal reading, 100 + 10·3 = 130.
        JSONArray four = ticks(start, 4);
        bridgeReadings(key, start, four);
        waitFor(() -> chart.internalTempEntries.size() == 4);
        assertEquals("130°", text(chart, R.id.textView_sc03));
    }

    /** A bridge cook's chart menu → ActivityNewMs; the bridge keeps the new name and alarms. */
    @Test
    public void changedAlarmsComeBackFromTheBridge() throws Exception {
        String key = "00201020304051";
        bridgeCook(key, "Brisket");
        FirstActivity first = startFirst();
        ListView list = first.findViewById(R.id.listView30);
        clickRow(list, "Brisket");
        ActivityShowChart1 chart = follow(first, ActivityShowChart1.class).get();
        chart.toolbar.getMenu().performIdentifierAction(R.id.modify_warning_sc1, 0);
        ActivityNewMs ms = follow(chart, ActivityNewMs.class).get();

        assertEquals("Brisket", ms.meatNameEdit.getText().toString());
        ms.meatNameEdit.setText("Pork butt");
        // Each pick opens that field's picker dialog, sets the number and confirms it.
        pick(ms.earlyWarningEdit, 185);
        pick(ms.targetWarningEdit, 195);
        ms.ambientWarningOffCheck.performClick();
        ms.saveButton.performClick();

        // The save is sent asynchronously, so the test waits for the first recorded post before
        // reading it.
        waitFor(() -> !bridge.posts.isEmpty());
        JSONObject post = bridge.posts.get(0);
        assertEquals(2, post.getInt("OperationCode"));
        assertEquals(key, post.getString("RecipeKey"));
        // Turning the ambient warning off is what sends 999 here in place of the 225 in the
        // setting.
        assertEquals(999, post.getInt("AirTemperatureBelow"));
        // ModifySetting carried the new name and target to the open cook screen.
        assertEquals("Pork butt", text(chart, R.id.textView_sc01));
        assertEquals("195°", text(chart, R.id.textView_sc05));

        // The next poll brings the bridge's setting back: the main screen and the editor show it.
        clickRow(list, "Pork butt");
        assertEquals(195, ((CookEntry) list.getAdapter().getItem(0)).getTargetInternalTemp());
        // follow reads from chart, so it picks up the editor this menu action starts, not the row
        // tap's intent on first.
        chart.toolbar.getMenu().performIdentifierAction(R.id.modify_warning_sc1, 0);
        ActivityNewMs again = follow(chart, ActivityNewMs.class).get();
        assertEquals("Pork butt", again.meatNameEdit.getText().toString());
        // Only the leading number is checked, so whatever text follows it in the field is not
        // asserted.
        assertTrue(again.earlyWarningEdit.getText().toString().startsWith("185"));
        assertTrue(again.targetWarningEdit.getText().toString().startsWith("195"));
        assertTrue(again.ambientWarningOffCheck.isChecked());
    }

    /** A cook whose readings stopped (source 100) cannot be edited. */
    @Test
    public void changeAlarmsRefusedWhenConnectionLost() throws Exception {
        String key = "00201020304052";
        // The cook started an hour ago, is not synced or ended, and has its readings on disk; the
        // bridge knows nothing of it.
        appCook(key, "Brisket", 2, now() - 3600, 0, 0, true);
        heardOverWifi(key, now() - 1000);
        // Record source 100 is passed straight in, and the editor must inherit it through the menu
        // intent.
        ActivityShowChart1 chart = openChart1(key, "Brisket", 100, 0);
        chart.toolbar.getMenu().performIdentifierAction(R.id.modify_warning_sc1, 0);
        ActivityNewMs ms = follow(chart, ActivityNewMs.class).get();
        assertEquals(100, ms.dataSource);

        // Saving is refused: a dialog carries the message, the editor stays open and nothing
        // reaches the bridge.
        ms.saveButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogTexts(ShadowDialog.getLatestDialog()).contains("Edit during connection lost"));
        assertFalse(ms.isFinishing());
        assertTrue(bridge.posts.isEmpty());
    }

    /** FirstActivity's drawer → past cooks newest first → chart, settings, debug info, delete. */
    @Test
    public void pastCooksFromDrawer() throws Exception {
        // A past cook whose setting lacks its SeriesNumber is left out; the cooks after it still show.
        appCook("00201020304052", "Brisket", 2, now() - 95000, 0, 1, true);
        JSONObject noSeries = setting("Brisket", 2);
        noSeries.remove("SeriesNumber");
        // The setting is overwritten after appCook wrote it, leaving this cook's catalog entry in
        // place but its setting without SeriesNumber.
        write(new File(app.getExternalFilesDir("00201020304052"), "RecipeSetting.json"), noSeries);
        appCook("00201020304053", "Turkey", 2, now() - 90000, 0, 1, true);
        appCook("00201020304054", "Ribs", 2, now() - 9000, 0, 1, true);
        FirstActivity first = startFirst();
        ActivityController<ActivityPastCook1> pastController = openPastCooks(first);
        ListView list = pastController.get().findViewById(R.id.listView_pc01);
        // Two rows are expected, Turkey and Ribs, since the cook without SeriesNumber is left out.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Newest first: Ribs started 9000 s ago, Turkey 90000 s ago.
        assertEquals("Ribs", ((CookEntry) list.getAdapter().getItem(0)).getMeatName());
        assertEquals("Turkey", ((CookEntry) list.getAdapter().getItem(1)).getMeatName());

        clickRow(list, "Turkey");
        ActivityShowChart2 chart = follow(pastController.get(), ActivityShowChart2.class).get();
        assertEquals("Turkey", text(chart, R.id.textView_sc2_01));
        // 120 is the internal value of the third and last reading.
        assertEquals("120°", text(chart, R.id.textView_sc2_06));
        assertEquals(3, chart.internalTempEntries.size());

        chart.toolbar.getMenu().performIdentifierAction(R.id.view_warnings_sc2, 0);
        ActivityShowSettings settings = follow(chart, ActivityShowSettings.class).get();
        // TemperatureUnit 1 with EarlyWarning 190 and AtTarget 200 is shown with °F.
        assertEquals("190°F", text(settings, R.id.textView_ss_early));
        assertEquals("200°F", text(settings, R.id.textView_ss_target));

        chart.toolbar.getMenu().performIdentifierAction(R.id.delete_recipe_history, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chart.isFinishing());
        // The list is expected to reload on resume, so a pause and resume stands in for coming
        // back from the chart.
        pastController.pause().resume();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Ribs", ((CookEntry) list.getAdapter().getItem(0)).getMeatName());
    }

    /** Synced cooks: both chart screens plot RecipeDetail.json from the cloud; each download is logged. */
    @Test
    public void syncedCooksPlotTheCloudDetail() throws Exception {
        int start = now() - 900;
        // Chuck is synced and still cooking, but has no local detail, so its five readings come
        // only from the cloud.
        appCook("00201020304055", "Chuck", 2, start, 1, 0, false);
        cloud.write("Recipe/00201020304055/RecipeDetail.json", detail(ticks(start, 5), 2));
        // Salmon uses ModelType 4, so its cloud detail is in the split internal/external form; it
        // is synced and ended.
        appCook("00201020304056", "Salmon", 4, start, 1, 1, false);
        cloud.write("Recipe/00201020304056/RecipeDetail.json", detail(ticks(start, 6), 4));
        // first is started even though the chart is opened directly, because the running service
        // is what triggers the cloud fetches.
        FirstActivity first = startFirst();

        ActivityShowChart1 live = openChart1("00201020304055", "Chuck", 2, 1);
        waitFor(() -> live.internalTempEntries.size() == 5);
        // The fifth reading (i = 4) has internal 100 + 40 = 140.
        assertEquals(140f, live.internalTempEntries.get(4).b(), 0.01);
        // New readings in the cloud: with no bridge answering, the service's getDetailFromCloudBr
        // makes the screen fetch them.
        cloud.write("Recipe/00201020304055/RecipeDetail.json", detail(ticks(start, 7), 2));
        waitFor(() -> live.internalTempEntries.size() == 7);

        // Moved to Past Cooks, the cook's debug info shows the downloads.
        ListView now = first.findViewById(R.id.listView30);
        waitFor(() -> now.getAdapter().getCount() == 1);
        // A long press on the only row, then the positive button, ends the cook.
        now.getOnItemLongClickListener().onItemLongClick(now, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File all = new File(app.getExternalFilesDir(null), "Recipe_all.json");
        // [^}]* keeps the match inside one JSON object, so EndOfCooking 1 must belong to this
        // key's entry and not to Salmon's.
        waitFor(() -> GetNowCookingService.readFile(all).matches("(?s).*\"00201020304055\"[^}]*\"EndOfCooking\":1.*"));
        ActivityController<ActivityPastCook1> past = openPastCooks(first);
        clickRow((ListView) past.get().findViewById(R.id.listView_pc01), "Chuck");
        ActivityShowChart2 ended = follow(past.get(), ActivityShowChart2.class).get();
        // Tapping the start date is what opens the cook's debug info screen.
        ended.startDateView.performClick();
        String log = text(follow(ended, DisplayDebugInfo1Activity.class).get(), R.id.textView_addinfo1);
        // (?s) lets . span lines. The log must hold a line ending " cloud: 5 readings", a later
        // line ending " cloud: 7 readings", and end with a newline, one line per download.
        assertTrue(log, log.matches("(?s).* cloud: 5 readings\n.* cloud: 7 readings\n"));

        clickRow((ListView) past.get().findViewById(R.id.listView_pc01), "Salmon");
        ActivityShowChart2 chart = follow(past.get(), ActivityShowChart2.class).get();
        // Six split-form readings arrive; the sixth (i = 5) has internal 100 + 50 = 150.
        waitFor(() -> chart.internalTempEntries.size() == 6);
        assertEquals(150f, chart.internalTempEntries.get(5).b(), 0.01);
    }
}
