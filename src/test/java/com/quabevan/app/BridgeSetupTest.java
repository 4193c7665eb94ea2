/*
 * Tests the bridge setup wizard, the bridge firmware update and the Xtender switch against a fresh
 * BridgeStandIn and CloudStandIn in each test. setUp clears GetNowCookingService's static bridge
 * list, turns Bluetooth off and puts the phone on the Wi-Fi network "HomeNet" at the loopback
 * address. Tests drive the screens through their views and the drawer, move virtual time ahead
 * with ShadowLooper.idleMainLooper for timed steps, and then look for the bridge's Bridge.cgi post
 * with a given OperationCode through received(). startFirst builds FirstActivity together with the
 * GetNowCookingService it starts; the firmware tests wait on the preferences that service's check
 * writes (FUEnable, FUBridgeIp, ForceFUBridgeIp).
 */
package com.quabevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.quabevan.app.StandIns.next;
import static com.quabevan.app.StandIns.waitFor;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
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
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.BridgeStandIn;
import standin.CloudStandIn;

/** The bridge set-up wizard and the bridge firmware update, against the bridge and cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BridgeSetupTest {

    private Application app;
    private SharedPreferences prefs;
    private BridgeStandIn bridge;
    private CloudStandIn cloud;
    /**
     * Set by startFirst or directly by a test, and passed to StandIns.stop in tearDown; it stays
     * null in tests that never create the service.
     */
    private ServiceController<GetNowCookingService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        bridge = StandIns.startBridge();
        cloud = StandIns.startCloud();
        StandIns.pointAppHere(app);
        prefs = app.getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
        prefs.edit().putInt("CompanyIden", 0).apply(); // as the app's start writes it for this build (MeatStick)
        // What an earlier test's service found is not this test's bridge.
        Field list = GetNowCookingService.class.getDeclaredField("bridgeList");
        list.setAccessible(true);
        list.set(null, new ArrayList<BridgeInfo>());
        // With Bluetooth off, the tests that assert a Bridge.cgi post with OperationCode 3 get the
        // Wi-Fi path; passwordGoesOverBluetooth turns it back on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        onWifi("HomeNet");
    }

    @After
    public void tearDown() throws Exception {
        StandIns.stop(service);
        bridge.stop();
        cloud.stop();
    }

    /** Drawer → MSSetupB2 → MSSetupC2 → n1 → n2 → n4, which waits until the bridge is linked. */
    @Test
    public void setsUpBridgeFromDrawer() throws Exception {
        prefs.edit().putString("userAccount", "cook@example.com").apply();
        // The bridge starts out unlinked.
        bridge.linked = false;
        // Version 1.0.2 equals the cloud's entry for CompanyID 002, so no update is offered during
        // this setup.
        writeStation("1.0.2", 2);
        FirstActivity first = startFirst();
        Activity b2 = drawerItem(first, R.id.navigation_item_5, MSSetupB2.class);
        assertEquals(View.VISIBLE, b2.findViewById(R.id.button2).getVisibility());
        b2.findViewById(R.id.button2).performClick();
        Activity n1 = scanForBridge(next(b2, MSSetupC2.class));
        tap(n1, "HomeNet");
        Activity n2 = next(n1, BridgeSettingActivity_n2.class);
        ((EditText) n2.findViewById(R.id.password_edit_TI1)).setText("secret 1");
        n2.findViewById(R.id.button_abs_n2).performClick();

        JSONObject config = received(3);
        assertEquals("HomeNet", config.getString("SSID"));
        assertEquals("secret 1", config.getString("Password"));
        // HomeNet was scanned at 2437 MHz, which is channel 6 of the 2.4 GHz band, and its
        // [WPA2-PSK-CCMP] capabilities come out as WPA2PSK with AES.
        assertEquals(6, config.getInt("Channel"));
        assertEquals("WPA2PSK", config.getString("Authentication"));
        assertEquals("AES", config.getString("Encryption"));
        // Five seconds of virtual time let n2 move on to n4 after the post.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Activity n4 = next(n2, BridgeSettingActivity_n4.class);
        onWifi("HomeNet"); // the phone is back on the home network
        // Gives n4's repeated checks enough virtual time to complete.
        ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS);
        View home = n4.findViewById(R.id.button_abs_n4_1);
        // Polled, because the home button only turns visible once the check's result has been
        // handled.
        waitFor(() -> home.getVisibility() == View.VISIBLE);
        home.performClick();
        next(n4, FirstActivity.class);
    }

    /** An open network goes from n1 straight to the bridge, with the dummy password. */
    @Test
    public void openNetworkIsSentFromTheList() throws Exception {
        // Starts at MSSetupC2 directly with an explicit Intent, skipping the drawer and MSSetupB2.
        Activity n1 = scanForBridge(Robolectric.buildActivity(MSSetupC2.class, new Intent(app, MSSetupC2.class)).setup().get());
        tap(n1, "Cafe");
        JSONObject config = received(3);
        assertEquals("Cafe", config.getString("SSID"));
        assertEquals("OPEN", config.getString("Authentication"));
        assertEquals("NONE", config.getString("Encryption"));
        // Cafe's capabilities are only [ESS], so it is sent as OPEN with no encryption, no
        // password screen opens, and the fixed password a12345678 goes in the post.
        assertEquals("a12345678", config.getString("Password"));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        next(n1, BridgeSettingActivity_n4.class);
    }

    /** n1's Refresh rescans and shows the new list in the same rows' lists. */
    @Test
    public void refreshShowsNewScan() throws Exception {
        Activity n1 = scanForBridge(Robolectric.buildActivity(MSSetupC2.class, new Intent(app, MSSetupC2.class)).setup().get());
        // The new scan adds Attic, secured as [WPA-PSK-TKIP], to the three networks from
        // scanForBridge.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(ap("MeatStickBridge", "[ESS]", 2412),
                ap("Attic", "[WPA-PSK-TKIP][ESS]", 2412), ap("HomeNet", "[WPA2-PSK-CCMP][ESS]", 2437), ap("Cafe", "[ESS]", 2462)));
        n1.findViewById(R.id.button_abs_n1_refresh).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = n1.findViewById(R.id.list_view_apcli_list1);
        // Four networks were scanned and three rows are expected, one fewer, just as tap expects
        // two rows from three.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Attic", ((TextView) row.findViewById(R.id.textView_ap_row_ssid)).getText().toString());
        // Attic's [WPA-PSK-TKIP] capabilities are shown as "Secured (WPAPSK)".
        assertEquals("Signal strength: 46%   Secured (WPAPSK)", ((TextView) row.findViewById(R.id.textView_ap_row_detail)).getText().toString());
    }

    /** A bridge that never shows up on the home network ends in er1 after n4's 40 checks; its first choice sets up again. */
    @Test
    public void bridgeThatNeverLinksEndsInEr1() throws Exception {
        bridge.linked = false;
        // Created directly rather than through FirstActivity, because n4 is opened without the
        // main screen.
        service = Robolectric.buildService(GetNowCookingService.class).create();
        Activity n4 = linkingScreen();
        ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS);
        // Waits until n4 has started its next screen, without taking the Intent off the queue,
        // which next reads afterwards.
        waitFor(() -> shadowOf(n4).peekNextStartedActivity() != null);
        Activity er1 = next(n4, BridgeSettingActivity_er1.class);
        ((RadioButton) er1.findViewById(R.id.rButton_abs_er1_1)).setChecked(true);
        er1.findViewById(R.id.normalbutton_abs_er1_1).performClick();
        next(er1, MSSetupC2.class);
    }

    /** A phone that is not back on the home network ends in er2, which names that network. */
    @Test
    public void phoneNotBackHomeEndsInEr2() throws Exception {
        Activity n4 = linkingScreen();
        // After n4 opens, the phone is still on the bridge's own network instead of HomeNet.
        onWifi("MeatStickBridge");
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        Activity er2 = next(n4, BridgeSettingActivity_er2.class);
        // The network name is expected between the curly quotes U+201C and U+201D.
        assertTrue(((TextView) er2.findViewById(R.id.textView_abs_er2_4)).getText().toString().contains("\u201CHomeNet\u201D"));
    }

    /** With Bluetooth on, n2 writes header, the config in 20-byte chunks and the end marker to the bridge. */
    @Test
    public void passwordGoesOverBluetooth() throws Exception {
        // Both the BLE system feature and an enabled adapter are set, so the Bluetooth path is
        // taken instead of the Wi-Fi post.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("40:51:6C:00:00:02");
        shadowOf(device).setName("BR600-002");
        // The device is handed to MSSetupC2 as the "br600bt" extra; it is the device the app's
        // GATT is opened on.
        Intent c2 = new Intent(app, MSSetupC2.class).putExtra("br600bt", device);
        Activity n1 = scanForBridge(Robolectric.buildActivity(MSSetupC2.class, c2).setup().get());
        tap(n1, "HomeNet");
        Activity n2 = next(n1, BridgeSettingActivity_n2.class);
        ((EditText) n2.findViewById(R.id.password_edit_TI1)).setText("secret 1");
        n2.findViewById(R.id.button_abs_n2).performClick();

        // The app's first GATT on this device is taken over only after n2's click has opened it.
        List<byte[]> written = playBridgeOverBle(shadowOf(device).getBluetoothGatts().get(0));
        // Waits for more than two writes whose last one has the same length as END; the JSON
        // chunks lie between the first and last writes.
        waitFor(() -> written.size() > 2 && written.get(written.size() - 1).length == END.length);
        assertArrayEquals(HEADER, written.get(0));
        assertArrayEquals(END, written.get(written.size() - 1));
        StringBuilder json = new StringBuilder();
        for (int i = 1; i < written.size() - 1; i++) {
            // Every chunk but the last JSON one is exactly 20 bytes; a 75-byte JSON, for example,
            // arrives as 20, 20, 20 and 15.
            assertTrue(written.get(i).length == 20 || i == written.size() - 2);
            json.append(new String(written.get(i), "UTF-8"));
        }
        JSONObject config = new JSONObject(json.toString());
        assertEquals(3, config.getInt("OperationCode"));
        assertEquals("HomeNet", config.getString("SSID"));
        assertEquals("secret 1", config.getString("Password"));
        // Twenty seconds of virtual time let n2 move on to n4 after the Bluetooth writes.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        next(n2, BridgeSettingActivity_n4.class);
    }

    /** An older bridge firmware than the cloud's list shows the drawer's update item; accepting sends OperationCode 7. */
    @Test
    public void drawerOffersFirmwareUpdate() throws Exception {
        writeStation("1.0.1", 2);
        FirstActivity first = startFirst();
        // FUEnable turns 1 once the service finds the bridge's 1.0.1 older than the cloud's 1.0.2.
        waitFor(() -> prefs.getInt("FUEnable", 0) == 1);
        ((DrawerLayout) first.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        MenuItem update = ((NavigationView) first.findViewById(R.id.nav_view)).getMenu().findItem(R.id.navigation_item_6);
        assertTrue(update.isVisible());
        assertEquals("Bridge firmware 1.0.2 available.", update.getTitle().toString());
        ((NavigationView) first.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navigation_item_6, 0);
        answerDialog("New firmware version is available, do you want to update?", DialogInterface.BUTTON_POSITIVE);
        // The update post carries the cloud's version as the target.
        assertEquals("1.0.2", received(7).getString("BridgeVersion"));
    }

    /** MSSetupB2 offers the same update for a bridge it finds in mode 2. */
    @Test
    public void bridgeSettingsOfferFirmwareUpdate() throws Exception {
        writeStation("1.0.1", 2);
        FirstActivity first = startFirst();
        waitFor(() -> prefs.getInt("FUEnable", 0) == 1);
        Activity b2 = drawerItem(first, R.id.navigation_item_5, MSSetupB2.class);
        // In this test, with an update flagged, MSSetupB2 hides the button that
        // setsUpBridgeFromDrawer finds visible.
        assertEquals(View.GONE, b2.findViewById(R.id.button2).getVisibility());
        b2.findViewById(R.id.imageView_check_for_firmware_update2).performClick();
        answerDialog("New firmware version is available, do you want to update?", DialogInterface.BUTTON_POSITIVE);
        assertEquals("1.0.2", received(7).getString("BridgeVersion"));
    }

    /** A bridge as new as the cloud's list is up to date: nothing is offered. */
    @Test
    public void bridgeWithLatestFirmwareIsUpToDate() throws Exception {
        writeStation("1.0.2", 2);
        FirstActivity first = startFirst();
        waitFor(() -> !prefs.getString("FUBridgeIp", "").isEmpty()); // written with the check's outcome
        Activity b2 = drawerItem(first, R.id.navigation_item_5, MSSetupB2.class);
        b2.findViewById(R.id.imageView_check_for_firmware_update2).performClick();
        answerDialog("Bridge firmware version is up to date.", DialogInterface.BUTTON_POSITIVE);
        // 0 means the check flagged no update.
        assertEquals(0, prefs.getInt("FUEnable", 0));
    }

    /** AboutActivity (Settings → About) and its firmware button sends the cloud's 999 image to the bridge last seen (OperationCode 10). */
    @Test
    public void aboutScreenForcesFirmwareUpdate() throws Exception {
        writeStation("1.0.1", 2);
        FirstActivity first = startFirst();
        waitFor(() -> !prefs.getString("ForceFUBridgeIp", "").isEmpty());
        Activity settings = drawerItem(first, R.id.navigation_item_3, SettingsActivity.class);
        settings.findViewById(R.id.textView_settings_about).performClick();
        Intent toAbout = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), toAbout.getComponent().getClassName());
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class, toAbout).setup();
        Activity about = controller.get();
        View button = about.findViewById(R.id.button_about1);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        // The About screen shows the version read from StationInfo.json.
        assertTrue(((TextView) about.findViewById(R.id.textView_about3)).getText().toString().contains("Bridge version: 1.0.1"));
        button.performClick();
        JSONObject update = received(10);
        // 999 and 1.1.0 come from the cloud list's second entry in writeStation, not from the
        // bridge's own CompanyID 002.
        assertEquals("999", update.getString("CompanyID"));
        assertEquals("1.1.0", update.getString("BridgeVersion"));
        controller.destroy();
    }

    /** MSSetupB2 offers the Xtender switch for a bridge in mode 3 and sends OperationCode 11. */
    @Test
    public void bridgeSettingsSwitchToXtenderMode() throws Exception {
        writeStation("1.0.2", 3);
        FirstActivity first = startFirst();
        waitFor(() -> !prefs.getString("FUBridgeIp", "").isEmpty());
        Activity b2 = drawerItem(first, R.id.navigation_item_5, MSSetupB2.class);
        // Bridge mode 3 shows the layout with the check and switch buttons.
        assertEquals(View.VISIBLE, b2.findViewById(R.id.linearLayout_check_and_swtich).getVisibility());
        b2.findViewById(R.id.imageView_switch_to_extender_mode).performClick();
        // The dialog's message is not checked here; only its positive button is pressed.
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, received(11).getInt("BluetoothMode"));
    }

    /**
     * Compared byte for byte with the first and last Bluetooth writes in
     * passwordGoesOverBluetooth.
     */
    private static final byte[] HEADER = {0x46, (byte) 0xB9, 0x69, 0x01, (byte) 0x98, 0x00, 0x5A};
    private static final byte[] END = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x44, 0x33, 0x22, 0x11, 0x00};

    /** FirstActivity, and the service it starts (as the system would). */
    private FirstActivity startFirst() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        Intent started;
        // Skips other started services until GetNowCookingService; if it was never started, the
        // queue returns null and the getComponent call throws.
        do {
            started = shadowOf(first).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(GetNowCookingService.class.getName()));
        // Built from the started Intent, so the service gets the same extras the app sent.
        service = Robolectric.buildService(GetNowCookingService.class, started).create();
        ShadowLooper.idleMainLooper();
        return first;
    }

    /** MSSetupC2's scan, with the phone on the bridge's own network, which lies in the Wi-Fi scan. */
    private Activity scanForBridge(Activity c2) throws Exception {
        // Three networks: the bridge's own, HomeNet at 2437 MHz with WPA2, and Cafe, which is
        // open.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
                ap("MeatStickBridge", "[ESS]", 2412), ap("HomeNet", "[WPA2-PSK-CCMP][ESS]", 2437), ap("Cafe", "[ESS]", 2462)));
        // The phone is on the bridge's own network when MSSetupC2's button is pressed.
        onWifi("MeatStickBridge");
        c2.findViewById(R.id.button_actmssetup_c2_1).performClick();
        return next(c2, BridgeSettingActivity_n1.class);
    }

    /** Taps the network named ssid in n1's list. */
    private static void tap(Activity n1, String ssid) {
        ListView list = n1.findViewById(R.id.list_view_apcli_list1);
        // Three networks were scanned, and the list is expected to show two of them.
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.textView_ap_row_ssid)).getText().toString().equals(ssid)) {
                // Clicks the matching row with its position as both position and id, as a real tap
                // on the row would.
                list.performItemClick(row, i, i);
            }
        }
    }

    /** n4 as n2 opens it after sending the home network "HomeNet". */
    private Activity linkingScreen() {
        // ConnectSSID carries the home network name that n4 checks for, and that er2 later names.
        return Robolectric.buildActivity(BridgeSettingActivity_n4.class,
                new Intent(app, BridgeSettingActivity_n4.class).putExtra("ConnectSSID", "HomeNet")).setup().get();
    }

    private static <T extends Activity> T drawerItem(Activity first, int itemId, Class<T> next) {
        ((NavigationView) first.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        return next(first, next);
    }

    /** Checks the latest dialog's message (unless null) and presses one of its buttons. */
    private static void answerDialog(String message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (message != null) {
            // android.R.id.message is the TextView that holds an AlertDialog's message.
            assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        }
        dialog.getButton(button).performClick();
        // Runs what the button click posted to the main thread before the test reads the result.
        ShadowLooper.idleMainLooper();
    }

    /** The Bridge.cgi post with this OperationCode that the bridge stand-in received. */
    private JSONObject received(int operationCode) throws Exception {
        // find runs once in each poll and once more to return the post it found.
        waitFor(() -> find(operationCode) != null);
        return find(operationCode);
    }

    private JSONObject find(int operationCode) {
        // Reads posts under the bridge object's lock, as last does for the cloud in AccountsTest.
        synchronized (bridge) {
            for (JSONObject post : bridge.posts) {
                // optInt gives 0 when OperationCode is missing, so such posts never match the
                // codes 3, 7, 10 or 11 used here.
                if (post.optInt("OperationCode") == operationCode) return post;
            }
        }
        return null;
    }

    /**
     * Plays the bridge's GATT side: three services with a writable characteristic, the connection,
     * and each write's callback on another thread, as Android's Bluetooth stack does.
     * Returns the bytes written, in order.
     */
    private static List<byte[]> playBridgeOverBle(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // The app's own callback is kept so the wrapper below can pass each event on to it.
        BluetoothGattCallback app = shadow.getGattCallback();
        List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
        ExecutorService stack = Executors.newSingleThreadExecutor();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // clone stores a copy, so a later change to the characteristic's value array
                // cannot alter the bytes already recorded.
                written.add(c.getValue().clone());
                // The callback runs on one background thread, so write completions reach the app
                // one at a time and in order.
                stack.execute(() -> app.onCharacteristicWrite(g, c, status));
            }
        });
        // Three primary services, each with one writable characteristic under random UUIDs.
        for (int i = 0; i < 3; i++) {
            BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadow.addDiscoverableService(service);
        }
        // Reports the device as connected; the app's callback then sees the connection.
        shadow.notifyConnection(gatt.getDevice().getAddress());
        return written;
    }

    /** The bridge's station info and (empty) cook list, and the cloud's firmware list (1.0.2; 1.1.0 for CompanyID 999). */
    private void writeStation(String version, int mode) throws Exception {
        // Station info with CompanyID 002, ModelType 2, the given version and bridge mode, and a
        // fixed MAC address.
        bridge.write("StationInfo.json", new JSONObject().put("CompanyID", "002").put("ModelType", 2)
                .put("BridgeVersion", version).put("BridgeMode", mode).put("MacAddress", "40-51-6C-00-00-01"));
        bridge.write("Recipe/Recipe.json", new JSONObject().put("Recipe", new JSONArray()));
        // Firmware list: 1.0.2 for CompanyID 002 and 1.1.0 for CompanyID 999, both for ModelType
        // 2.
        cloud.write("Image/BridgeFirmwareInfo.json", new JSONObject().put("Image", new JSONArray()
                .put(new JSONObject().put("ModelType", 2).put("CompanyID", "002").put("BridgeVersion", "1.0.2"))
                .put(new JSONObject().put("ModelType", 2).put("CompanyID", "999").put("BridgeVersion", "1.1.0"))));
    }

    private static ScanResult ap(String ssid, String capabilities, int frequency) {
        // Every network gets the same BSSID and a level of -60 dBm, so networks differ only in
        // name, capabilities and frequency.
        return ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", capabilities, -60, frequency);
    }

    /** The phone's Wi-Fi connection: named ssid, on this machine's loopback. */
    private void onWifi(String ssid) throws Exception {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // The Wi-Fi connection's address is the loopback address 127.0.0.1.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
    }
}
