package com.quabevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.quabevan.app.StandIns.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.BridgeStandIn;

/** The main screen (FirstActivity), the GetNowCookingService it starts, and the bridge stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Computed once when the class loads, so both keys carry the same offset from StandIns.now().
     * The first test expects each cook to show "01:10" elapsed, and 4200 seconds is 70 minutes.
     */
    private static final String BRISKET = "BR6000000000A" + (StandIns.now() - 4200);
    /**
     * Differs from BRISKET only in the letter before the time, which keeps recipe() and
     * bridgeGot() lookups apart.
     */
    private static final String CHICKEN = "BR6000000000B" + (StandIns.now() - 4200);

    /**
     * The one Application that every activity and service Robolectric builds in a test shares,
     * together with its preferences and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BridgeStandIn bridge;
    /**
     * Set only by start(); tearDown hands it to StandIns.stop.
     */
    private ServiceController<GetNowCookingService> service;
    private ActivityController<FirstActivity> screen;
    private FirstActivity first;

    @Before
    public void setUp() throws Exception {
        bridge = StandIns.startBridge();
        StandIns.pointAppHere(app);
        // A later start (the slides were seen); the settings show Celsius.
        app.getSharedPreferences("sharedVariables", Context.MODE_PRIVATE).edit()
                .putBoolean("FirstTimeShowSlides", false).putInt("temperatureunit", 0).apply();
        // Grants location, storage and both Bluetooth runtime permissions to the application, so
        // permission checks in the screen pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Reports the app as exempt from battery optimisation.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // This line and the next two make the device able to run a BLE scan: the LE feature
        // present, the adapter on and GPS enabled.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A Wi-Fi connection whose address is loopback, installed as the current connection two
        // lines below.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1")); // discovery stays on this machine
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ShadowView.setUseRealViewAnimations(true); // the swipe spinner's animation ends the gesture
    }

    @After
    public void tearDown() throws Exception {
        // The flag is global to Robolectric, so it is reset to keep later tests from running real
        // view animations.
        ShadowView.setUseRealViewAnimations(false);
        // The service is stopped before the bridge it polls.
        StandIns.stop(service);
        bridge.stop();
    }

    /** The app's start on a later run: WelcomeActivity → FirstActivity, which starts the service. */
    private void start() throws Exception {
        // Because setUp stored FirstTimeShowSlides as false, the welcome screen's next start is
        // FirstActivity and not the slides.
        Activity welcome = AppStart.launch();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
        // Building from the recorded intent keeps whatever extras WelcomeActivity put on it, and
        // setup() runs create through resume.
        screen = Robolectric.buildActivity(FirstActivity.class, next).setup();
        first = screen.get();
        // Robolectric records startService calls without running the service, so the test takes
        // that intent and builds the service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GetNowCookingService.class.getName(), started.getComponent().getClassName());
        // create() followed by onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(GetNowCookingService.class, started).create().startCommand(0, 1);
    }

    private ListView list() {
        return (ListView) first.findViewById(R.id.listView30);
    }

    /**
     * Returns the index of the first entry whose meat name starts with name, or -1. Because it
     * matches a prefix, "P8" finds the scanned probe's entry even though its row shows another
     * name.
     */
    private int position(String name) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            if (((CookEntry) list().getAdapter().getItem(i)).getMeatName().startsWith(name)) return i;
        }
        return -1;
    }

    /** What the row shows: name, elapsed, target internal, remaining, air, internal; null if no row. */
    private List<String> row(String name) {
        // A missing entry gives null, which lets tests wait for a row to appear or go.
        int p = position(name);
        if (p < 0) return null;
        // A null convertView gives a freshly bound row built from the current adapter data, not
        // the on-screen child.
        View v = list().getAdapter().getView(p, null, list());
        List<String> texts = new ArrayList<>();
        // L01 is read last, so index 4 is air and index 5 is internal, as the tests use them.
        for (int id : new int[]{R.id.textViewL02, R.id.textViewL03, R.id.textViewL04, R.id.textViewL05, R.id.textViewL06, R.id.textViewL01}) {
            texts.add(((TextView) v.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** A finger pulls the view down; the display then draws frames until the spinner settles. */
    private static void swipeDown(View view) throws Exception {
        // Touches the horizontal centre. All events share one timestamp t, and the finger moves
        // from y 10 to 800 in 40 steps of 20.
        float x = view.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 800; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 800, 0));
        // Robolectric draws no frames: draw them with the frame time, as the display does.
        View root = view.getRootView();
        // draw() needs a target, so a bitmap the size of the root view serves as the screen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // The drawing time lives in the view's attach info, which has no public setter. Setting it
        // to the current uptime makes each draw advance animations to now.
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(root);
        Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        // Ten frames 50 ms apart, which is 500 ms of clock in all.
        for (int i = 0; i < 10; i++) {
            // Moves the main looper's clock forward, so uptimeMillis advances between frames, and
            // runs the tasks that are due.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            drawingTime.setLong(info, SystemClock.uptimeMillis());
            root.draw(canvas);
        }
    }

    private MenuItem bridgeIcon() {
        // The toolbar item the tests watch to see whether a bridge is present.
        return ((Toolbar) first.findViewById(R.id.toolbar301)).getMenu().findItem(R.id.br500_found);
    }

    private static boolean sent(String action, String key) {
        // Looks through every broadcast sent since the test began. Both the action and the
        // RecipeKey extra must match, and key.equals tolerates a missing extra.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (i.getAction().equals(action) && key.equals(i.getStringExtra("RecipeKey"))) return true;
        }
        return false;
    }

    private static JSONObject recipe(String key) throws Exception {
        // Reads the service's static recipe array. Returns null when no recipe has the key, which
        // is how a deleted cook is detected.
        JSONArray all = GetNowCookingService.getAllRecipeInfo();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("RecipeKey").equals(key)) return all.getJSONObject(i);
        }
        return null;
    }

    private boolean bridgeGot(int opcode, String key) {
        // Holds the bridge's monitor while iterating its posts. A post counts only when both its
        // opcode and its key match.
        synchronized (bridge) {
            for (JSONObject p : bridge.posts) {
                if (p.optInt("OperationCode") == opcode && key.equals(p.optString("RecipeKey"))) return true;
            }
        }
        return false;
    }

    /** Long-presses the row and answers the dialog with Yes; returns the dialog's message. */
    private String longPressAndConfirm(String name) throws Exception {
        int p = position(name);
        // The long-click handler belongs to the on-screen child, so the adapter position is turned
        // into a child index by subtracting the first visible position.
        View rowView = list().getChildAt(p - list().getFirstVisiblePosition());
        // performLongClick returns true only when a listener handled the press.
        assertTrue(rowView.performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }

    @Test
    public void listsTheBridgeCooksInTheSettingsUnitAndRefreshesOnSwipe() throws Exception {
        StandIns.putCook(bridge, BRISKET, "Brisket", 0, 110, 90, 105.0, 60.5);
        // Chicken uses unit 1 and Brisket unit 0. The test reads the fifth argument back as
        // Chicken's target air temperature, 250.
        StandIns.putCook(bridge, CHICKEN, "Chicken", 1, 250, 165, 230.0, 120.0);
        start();
        // name, elapsed, target internal, remaining, air, internal; Chicken is a Fahrenheit cook
        List<String> brisket = Arrays.asList("Brisket", "01:10", "90°", "00:30", "105°", "60.5°");
        // Chicken's Fahrenheit values are shown converted and rounded: 165 gives 73.9, shown as
        // "74.0°"; 230 gives "110°"; 120 gives 48.9, shown as "49.0°".
        List<String> chicken = Arrays.asList("Chicken", "01:10", "74.0°", "00:30", "110°", "49.0°");
        // Rows are filled by asynchronous polling, so the test waits until both match exactly.
        waitFor(() -> brisket.equals(row("Brisket")) && chicken.equals(row("Chicken")));
        // The entry keeps the target air in the cook's own unit, 250, while the row converts it to
        // 110°.
        assertEquals(250, ((CookEntry) list().getAdapter().getItem(position("Chicken"))).getTargetAirTemp());
        assertEquals("NOW COOKING:", ((TextView) first.findViewById(R.id.textView100)).getText().toString());
        assertTrue(bridgeIcon().isVisible());

        // The bridge takes a new reading; a swipe asks the service for it at once (opcode 99).
        StandIns.putReading(bridge, BRISKET, 107.0, 62.0);
        swipeDown(first.findViewById(R.id.swipeContainer));
        boolean asked = false;
        // The |= keeps asked true once any serviceOpBr broadcast carried opcode 99.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            asked |= i.getAction().equals("serviceOpBr") && i.getIntExtra("opcode", 0) == 99;
        }
        assertTrue(asked);
        // Waits on the internal column, index 5. Air has no decimal, so the new reading shows as
        // "107°".
        waitFor(() -> "62.0°".equals(row("Brisket").get(5)));
        assertEquals("107°", row("Brisket").get(4));
    }

    @Test
    public void aScannedProbeShowsAsARowAndATapOpensPairing() throws Exception {
        start();
        // P8, model 3, battery type 0, 25 °C, air +5, colour B, calibration 0000, MAC 1234567, 4.1 V, firmware 3
        byte[] name = "P830255B00001234567B03".getBytes();
        // One advertising data structure: a length byte that counts the type byte plus the name
        // (22 + 1 = 23), then type 0x09, then the 22 name bytes, 24 bytes in all.
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 2, name.length);
        BluetoothDevice probe = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The radio reports the advertisement to the running scan (the shadow's addScanResult
        // would hold it back: it reads FirstActivity's empty filter list as "match nothing").
        ScanResult result = new ScanResult(probe, ScanRecord.parseFromBytes(record), -50, 0);
        // Every callback of the running scans gets the result, as the radio would deliver it.
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        waitFor(() -> row("P8") != null);

        // Air shows 30.0°, the advertised 25 °C plus the +5 offset. Columns the probe cannot know
        // yet show dashes.
        assertEquals(Arrays.asList("MS7767", "- - : - -", "- - -", "- - : - -", "30.0°", "25.0°"), row("P8"));

        int p = position("P8");
        // A fresh row view is enough here, because item clicks go to the list's listener.
        list().performItemClick(list().getAdapter().getView(p, null, list()), p, p);
        Intent pairing = shadowOf(first).getNextStartedActivity();
        assertEquals(ActivityNew3.class.getName(), pairing.getComponent().getClassName());
        Bundle extras = pairing.getExtras();
        assertEquals(3, extras.getInt("p8ModelType"));
        assertEquals(0, extras.getInt("p8BattType"));
        // The colour and calibration extras are stored as ints holding the character code, so they
        // are compared with char literals.
        assertEquals('B', extras.getInt("colorCode"));
        assertEquals(25, extras.getInt("initInternal"));
        assertEquals(30, extras.getInt("initAmbient"));
        assertEquals('0', extras.getInt("ca1"));
        assertEquals(3, extras.getInt("P8FirmwareVersion"));
        assertEquals(4.103, extras.getDouble("BatteryVol"), 1e-9);
        assertEquals("1234567", extras.getString("MeatProbeMac"));
        assertEquals(probe, extras.getParcelable("SelectedBtDevice"));
        // For hostid and udid the test checks only bounds, not exact values.
        assertTrue(extras.getInt("hostid") >= 1 && extras.getInt("hostid") <= 126);
        assertTrue(extras.getInt("udid") >= 1 && extras.getInt("udid") <= 30);
        // The pairing screen accepts these extras without finishing at once.
        assertFalse(Robolectric.buildActivity(ActivityNew3.class, pairing).setup().get().isFinishing());
    }

    @Test
    public void aCookTheBridgeEndsLeavesTheListForPastCooks() throws Exception {
        StandIns.putCook(bridge, BRISKET, "Brisket", 0, 110, 90, 105.0, 60.5);
        start();
        waitFor(() -> row("Brisket") != null);

        // Edits the bridge's stored recipe file directly. Index 0 is Brisket, since it is the only
        // cook seeded.
        JSONObject all = bridge.readJson("Recipe/Recipe.json");
        all.getJSONArray("Recipe").getJSONObject(0).put("EndOfCooking", 1);
        bridge.write("Recipe/Recipe.json", all);
        waitFor(() -> row("Brisket") == null);
        // The service copied the ended flag into its own recipe.
        assertEquals(1, recipe(BRISKET).getInt("EndOfCooking"));
        assertTrue(sent("HasBeenMoveToPastCook", BRISKET));
    }

    @Test
    public void longPressMovesABridgeCookToPastCooksAndDeletesAProbeCook() throws Exception {
        StandIns.putCook(bridge, BRISKET, "Brisket", 0, 110, 90, 105.0, 60.5);
        StandIns.putCook(bridge, "0A1B", "Wing", 0, 200, 75, 180.0, 40.0); // a probe's own key: host 0A, probe 1B
        start();
        waitFor(() -> row("Brisket") != null && row("Wing") != null);

        assertEquals("Move Brisket to Past Cooks?", longPressAndConfirm("Brisket"));
        // Both must hold: the row is gone and the bridge got opcode 22 for this key.
        waitFor(() -> row("Brisket") == null && bridgeGot(22, BRISKET));
        assertEquals(1, recipe(BRISKET).getInt("EndOfCooking"));
        assertTrue(sent("HasBeenMoveToPastCook", BRISKET));

        // A cook under a probe's own key is offered for deletion instead. The bridge gets opcode
        // 33, the service drops the recipe entirely, and no past-cook broadcast goes out.
        assertEquals("Delete Wing ?", longPressAndConfirm("Wing"));
        waitFor(() -> row("Wing") == null && bridgeGot(33, "0A1B"));
        assertNull(recipe("0A1B"));
        assertFalse(sent("HasBeenMoveToPastCook", "0A1B"));
    }

    @Test
    public void theBridgeIconGoesWithTheBridgeAtTheNextPoll() throws Exception {
        StandIns.putCook(bridge, BRISKET, "Brisket", 0, 110, 90, 105.0, 60.5);
        start();
        waitFor(() -> row("Brisket") != null && bridgeIcon().isVisible());

        bridge.stop();
        // Wall-clock time, since the service polls on its own thread in real time.
        long stopped = System.currentTimeMillis();
        waitFor(() -> !bridgeIcon().isVisible());
        assertTrue(System.currentTimeMillis() - stopped < 10000); // one poll (5 s) and the bridge's time-out
    }

    @Test
    public void inPowerSavingModeAPullDownScansAgainAfterTheScreenWasLeftDuringAScan() throws Exception {
        // Stored before start(), so the screen sees power-saving mode when it is created.
        app.getSharedPreferences("sharedVariables", Context.MODE_PRIVATE).edit().putBoolean("appPowerSavingMode", true).apply();
        start();
        // In this mode a pull-down is what starts the BLE scan.
        swipeDown(first.findViewById(R.id.swipeContainer));
        assertFalse(scans().isEmpty());

        screen.pause().stop(); // e.g. Settings opens while the scan runs
        screen.restart().start().resume();
        // Leaving the screen ended the scan, and coming back does not restart it by itself.
        assertTrue(scans().isEmpty());
        swipeDown(first.findViewById(R.id.swipeContainer));
        assertFalse(scans().isEmpty());
    }

    private static java.util.Set<ScanCallback> scans() {
        // The callbacks of the scans the shadow scanner currently holds as running.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    @Test
    public void aBridgeCookPastItsEarlyWarningAndThenItsTargetOpensEachAlarmOnce() throws Exception {
        StandIns.putCook(bridge, BRISKET, "Brisket", 0, 110, 90, 105.0, 60.5); // early warning 85
        start();
        waitFor(() -> row("Brisket") != null);
        // At 60.5° no alarm activity has been started yet.
        assertNull(shadowOf(app).getNextStartedActivity());

        // 86.0 passes the early warning of 85 (target 90 minus 5) but not the target.
        StandIns.putReading(bridge, BRISKET, 107.0, 86.0);
        waitFor(() -> "86.0°".equals(row("Brisket").get(5)));
        // Taking the next started activity consumes it, so later calls see only newer starts.
        Intent early = shadowOf(app).getNextStartedActivity();
        assertEquals(EarlyWarningMsgActivity.class.getName(), early.getComponent().getClassName());
        assertEquals("Brisket has reached the early warning temperature!", early.getStringExtra("completerecipe"));

        // 91.0 passes the target of 90.
        StandIns.putReading(bridge, BRISKET, 108.0, 91.0);
        waitFor(() -> "91.0°".equals(row("Brisket").get(5)));
        assertEquals("Brisket has reached the target temperature!", shadowOf(app).getNextStartedActivity().getStringExtra("completerecipe"));
        // Idling the looper, sleeping for a real poll and idling again let the service deliver the
        // same reading once more. The null below shows no second alarm was opened.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Thread.sleep(6000); // the next poll brings the same reading: no new alarm
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
