package com.quabevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.quabevan.app.StandIns.next;
import static com.quabevan.app.StandIns.text;
import static com.quabevan.app.StandIns.waitFor;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import standin.BridgeStandIn;

/** The new-cook flow, from FirstActivity's add button or placeholder row to the running cook. */
@RunWith(RobolectricTestRunner.class)
public class NewCookTest {

    /** The probe's pairing name: P8, model 0, battery 1, 25 °C, offset 0, red, calibration, MAC, 4.025 V. */
    private static final String PROBE_NAME = "P8" + "0" + "1" + "25" + "0" + "1" + "0000" + "A1B2C3D" + "A25";

    /**
     * Set in setUp for every test. bridge stays null unless a test starts one, and service is set
     * by startFirst.
     */
    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice probe;
    private BridgeStandIn bridge;
    private ServiceController<GetNowCookingService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandIns.pointAppHere(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The adapter whose scanner and remote devices the scans and the GATT connection use.
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The service keeps the bridges and cooks it found in static fields: each test starts from none.
        ReflectionHelpers.setStaticField(GetNowCookingService.class, "bridgeList", new ArrayList<BridgeInfo>());
        ReflectionHelpers.setStaticField(GetNowCookingService.class, "recipeArray", new JSONArray());
        // Discovery stays on this machine's loopback.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The same device object the scan results carry, so its name and GATT shadow are the ones
        // the app sees.
        probe = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The probe over GATT: three services, the cook is written to the first characteristic of
        // whichever comes third; it answers every write with success.
        shadowOf(probe).setGattConnectionInterceptor(gatt -> {
            // Each service has one writable characteristic with a random UUID. The app finds the
            // right one by its position, not by UUID.
            for (int i = 0; i < 3; i++) {
                BluetoothGattService s = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                s.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
                shadowOf(gatt).addDiscoverableService(s);
            }
            // Reports the device as connected to the app's GATT callback, which then goes on to
            // discover the services added above.
            shadowOf(gatt).notifyConnection(probe.getAddress());
        });
    }

    @After
    public void tearDown() throws Exception {
        StandIns.stop(service);
        // bridge is null in tests that never start one.
        if (bridge != null) bridge.stop();
    }

    @Test
    public void fullFlowStartsTheCookOnTheProbeListsItAndHandsItToTheBridge() throws Exception {
        bridge = StandIns.startBridge();
        // The bridge's StationInfo.json is written before FirstActivity starts.
        bridge.write("StationInfo.json", new JSONObject("{\"CompanyID\":\"002\",\"ModelType\":2,\"BridgeVersion\":\"1.0.0\",\"BridgeMode\":2}"));
        FirstActivity first = startFirst();
        // Waits for the service to find the bridge before the flow begins, so the new cook can be
        // handed to it.
        waitFor(GetNowCookingService::isBridgeAvailable);

        clickAdd(first);
        Activity n3 = scanForProbe(first, PROBE_NAME);
        Intent probeExtras = n3.getIntent();
        n3.findViewById(R.id.imageView_n302).performClick();                        // Grill
        Activity n4 = next(n3, ActivityNew4.class);
        n4.findViewById(R.id.imageView_n401).performClick();                        // Beef
        Activity n5 = next(n4, ActivityNew5.class);
        clickRow(n5.findViewById(R.id.listView_n501), "Ribeye Steak");
        ActivityNew6 n6 = next(n5, ActivityNew6.class);
        ((Spinner) n6.findViewById(R.id.spinner_n601)).setSelection(1);             // Medium Rare
        // The spinner's selection is handled through posted work, so the looper runs before the
        // derived fields are read.
        idle(100);
        assertEquals("132°F", text(n6, R.id.editView_n602));
        assertEquals("475°F", text(n6, R.id.editView_n603));
        assertEquals("00:13", text(n6, R.id.editView_n605));                        // 1 inch, 6-7 min a side
        n6.findViewById(R.id.button_n601).performClick();
        Activity n7 = next(n6, ActivityNew7.class);
        ((EditText) n7.findViewById(R.id.editView_n701)).setText("Sunday ribeye");
        n7.findViewById(R.id.button_n701).performClick();
        // Looper time for the GATT connection, service discovery and the write.
        idle(2500);

        // The 20 bytes the probe got: prefix, 0x26, host id (|0x80 °F), udid (|0x20 Grill), 13 min,
        // at target 132 and early warning 127 (t + 58 in °F), bridge on, ambient 475.
        BluetoothGatt gatt = shadowOf(probe).getBluetoothGatts().get(0);
        // The hostid and udid ActivityNew3 received are reused here, so the expected bytes match
        // whatever values were drawn.
        int hostId = probeExtras.getIntExtra("hostid", -1), udid = probeExtras.getIntExtra("udid", -1);
        // The temperatures are sent as t + 58 in two big-endian bytes: 132 gives 190 and 127 gives
        // 185. The ambient 475 gives 533, which is 0x0215, and byte 11 holds 13 minutes.
        byte[] expected = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x26, (byte) (hostId | 0x80), (byte) (udid | 0x20),
                0, 13, 0, (byte) 190, 0, (byte) 185, 0, 1, 0x02, 0x15};
        assertArrayEquals(expected, shadowOf(gatt).getLatestWrittenBytes());
        // Index 2 is the third service. Its characteristic keeps the same 20 bytes the write sent.
        assertArrayEquals(expected, gatt.getServices().get(2).getCharacteristics().get(0).getValue());
        Activity n9 = next(n7, ActivityNew9.class);
        FirstActivity back = next(n9, FirstActivity.class);
        CookEntry cook = waitForCook(back, "Sunday ribeye");
        assertEquals(132, cook.getTargetInternalTemp());
        assertEquals(475, cook.getTargetAirTemp());
        // The key begins with the probe's MAC from PROBE_NAME.
        assertTrue(cook.getRecipeKey().startsWith("A1B2C3D"));
        assertTrue(rowTexts(back, "Sunday ribeye").contains("132\u00B0"));

        // Posts reach the bridge asynchronously, so the test waits for opcode 1.
        waitFor(() -> findPost(1) != null);
        JSONObject post = findPost(1);
        assertEquals(cook.getRecipeKey(), post.getString("RecipeKey"));
        assertEquals("Sunday ribeye", post.getString("MeatName"));
        assertEquals(132, post.getInt("AtTarget"));
        assertEquals(127, post.getInt("EarlyWarning"));
        assertEquals(999, post.getInt("AirTemperatureBelow"));                     // Grill: ambient alerts off
        assertEquals(1, post.getInt("CookingType"));
        // 13 minutes in seconds, 780.
        assertEquals(13 * 60, post.getInt("TimeToCook"));
    }

    @Test
    public void quickStartFromThePlaceholderRowListsTheCook() throws Exception {
        FirstActivity first = startFirst();
        ListView list = first.findViewById(R.id.listView30);
        // The placeholder row appears only after the adapter has been filled.
        waitFor(() -> list.getAdapter().getCount() > 0);
        clickRow(list, "WannaStartANewCookForMeatProbe");
        Activity n3 = scanForProbe(first, PROBE_NAME);
        n3.findViewById(R.id.textView_n301).performClick();                         // Quick Start
        ActivityNewQs qs = next(n3, ActivityNewQs.class);
        ((Spinner) qs.findViewById(R.id.spinner_qs_01)).setSelection(5);           // Smoke to Slice
        idle(100);
        assertEquals("185°F", text(qs, R.id.editView_nqs02));
        qs.findViewById(R.id.button_nqs01).performClick();
        Activity n7 = next(qs, ActivityNew7.class);
        assertEquals("Quick Start", text(n7, R.id.editView_n701));
        n7.findViewById(R.id.button_n701).performClick();
        idle(2500);
        byte[] written = shadowOf(shadowOf(probe).getBluetoothGatts().get(0)).getLatestWrittenBytes();
        // 185 + 58 = 243 at byte 13.
        assertEquals(185 + 58, written[13] & 0xff);                                 // no bridge: bytes 16-17 are 0
        assertEquals(0, written[17]);

        Activity n9 = next(n7, ActivityNew9.class);
        CookEntry cook = waitForCook(next(n9, FirstActivity.class), "Quick Start");
        assertEquals(185, cook.getTargetInternalTemp());
        // The air target the Quick Start screen left unchanged.
        assertEquals(225, cook.getTargetAirTemp());
    }

    @Test
    public void cutAndDonenessListsComeFromTheMeatDatabase() throws Exception {
        FirstActivity first = startFirst();
        clickAdd(first);
        Activity n3 = scanForProbe(first, PROBE_NAME);
        // A cut with five doneness levels, and one with a single level (no choice shown).
        assertEquals(Arrays.asList("Rare", "Medium Rare", "Medium", "Medium Well", "Well Done"),
                donenessOffered(n3, R.id.imageView_n302, Arrays.asList("Ribeye Steak", "Sirloin Steak", "Burger"), "Ribeye Steak"));
        // A cut with a single doneness hides the spinner, so donenessOffered returns an empty
        // list.
        assertEquals(Arrays.asList(), donenessOffered(n3, R.id.imageView_n304, Arrays.asList("Brisket", "Beef Ribs"), "Brisket"));
    }

    /** Cook type → Beef → checks the cuts listed → the cut: the doneness levels ActivityNew6 offers. */
    private static List<Object> donenessOffered(Activity n3, int cookTypeView, List<String> cuts, String cut) throws Exception {
        n3.findViewById(cookTypeView).performClick();
        Activity n4 = next(n3, ActivityNew4.class);
        n4.findViewById(R.id.imageView_n401).performClick();
        Activity n5 = next(n4, ActivityNew5.class);
        ListView list = n5.findViewById(R.id.listView_n501);
        List<String> shown = new ArrayList<>();
        // Cut names are collected in adapter order, so the assertion checks both membership and
        // order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add((String) list.getAdapter().getItem(i));
        assertEquals(cuts, shown);
        clickRow(list, cut);
        ActivityNew6 n6 = next(n5, ActivityNew6.class);
        Spinner doneness = n6.findViewById(R.id.spinner_n601);
        List<Object> offered = new ArrayList<>();
        // The loop stops at once when the spinner is not visible. This is how a single-level cut
        // yields no choices.
        for (int i = 0; doneness.getVisibility() == View.VISIBLE && i < doneness.getAdapter().getCount(); i++) {
            // Only enabled entries count as offered.
            if (((ListAdapter) doneness.getAdapter()).isEnabled(i)) offered.add(doneness.getAdapter().getItem(i));
        }
        // Even without a doneness choice, the target temperature and cook time must be filled with
        // formatted values. The cut name serves as the failure message.
        assertTrue(cut, text(n6, R.id.editView_n602).matches("\\d+°F"));
        assertTrue(cut, text(n6, R.id.editView_n605).matches("\\d\\d:\\d\\d"));
        return offered;
    }

    @Test
    public void aBeaconProbeIsStartedWithoutRadioUnderTheKeyItsAddressGives() throws Exception {
        // Changing "P80" to "P83" turns the model digit from 0 to 3.
        Activity n7 = quickStartToNew7(PROBE_NAME.replaceFirst("P80", "P83"));         // model 3
        n7.findViewById(R.id.button_n701).performClick();
        // Longer than the 2.5 s other tests allow a write, so a GATT attempt would have had time
        // to show.
        idle(3100);
        // No GATT connection was opened for this model.
        assertTrue(shadowOf(probe).getBluetoothGatts().isEmpty());
        Activity n9 = next(n7, ActivityNew9.class);
        CookEntry cook = waitForCook(next(n9, FirstActivity.class), "Quick Start");
        assertEquals("2C3D", cook.getRecipeKey());                                  // "A1B2C3D": host id 0x2C, udid 0x3D
        assertEquals(165, cook.getTargetInternalTemp());
    }

    @Test
    public void aProbeThatDropsTheLinkBeforeTheWriteGetsNoCook() throws Exception {
        // The connection reports a disconnect straight away, so no services are ever discovered.
        shadowOf(probe).setGattConnectionInterceptor(gatt -> shadowOf(gatt).getGattCallback()
                .onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
        Activity n7 = quickStartToNew7(PROBE_NAME);
        n7.findViewById(R.id.button_n701).performClick();
        idle(2500);
        // Two GATT objects: the first try and one retry.
        assertEquals(2, shadowOf(probe).getBluetoothGatts().size());                // one retry
        List<String> dialog = new ArrayList<>();
        // Gathers every text in the dialog's window to find its title.
        AppStart.collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), dialog);
        assertTrue(dialog.toString(), dialog.contains("Pairing Error"));
        // The button is back to START!, so the user can try again.
        assertEquals("START!", text(n7, R.id.button_n701));
        assertNull(shadowOf(n7).getNextStartedActivity());
    }

    @Test
    public void aProbeTheScanDoesNotFindTimesOut() throws Exception {
        FirstActivity first = startFirst();
        clickAdd(first);
        // This test drives the scan steps itself, because scanForProbe would feed the scan an
        // advertisement.
        Activity n1 = next(first, ActivityNew1.class);
        n1.findViewById(R.id.button_n101).performClick();
        ActivityNew2 n2 = next(n1, ActivityNew2.class);
        // At 40 s the scan screen is still waiting.
        idle(40000);
        assertFalse(n2.isFinishing());
        // 450 × 95 ms = 42,750 ms, which lies between the 40 s and 45 s checks.
        idle(5000);                                                                 // 450 ticks of 95 ms
        assertTrue(n2.isFinishing());
        assertEquals("PS800 not detected. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(n2).getNextStartedActivity());
    }

    /** FirstActivity as the app shows it, with the service it asks for running. */
    private FirstActivity startFirst() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // Drops activity starts made during setup, so next(first, …) finds only those the test
        // causes.
        shadowOf(first).clearNextStartedActivities();
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(GetNowCookingService.class.getName(), request.getComponent().getClassName());
        // Unlike MainScreenTest, only create() runs. No start command is sent.
        service = Robolectric.buildService(GetNowCookingService.class, request).create();
        return first;
    }

    /** The add button of FirstActivity's toolbar. */
    private static void clickAdd(FirstActivity first) {
        ((Toolbar) first.findViewById(R.id.toolbar301)).getMenu().performIdentifierAction(R.id.action_add_recipe, 0);
    }

    /** From the app's main screen: add, the probe's scan, Quick Start with its defaults, then ActivityNew7. */
    private Activity quickStartToNew7(String probeName) throws Exception {
        FirstActivity first = startFirst();
        clickAdd(first);
        Activity n3 = scanForProbe(first, probeName);
        n3.findViewById(R.id.textView_n301).performClick();
        Activity qs = next(n3, ActivityNewQs.class);
        // Every Quick Start default is kept.
        qs.findViewById(R.id.button_nqs01).performClick();
        return next(qs, ActivityNew7.class);
    }

    /** From the add step to the cook-type screen: ActivityNew1, then ActivityNew2 hears the probe. */
    private Activity scanForProbe(Activity first, String probeName) throws Exception {
        // The device's name is set before the scan, so it matches the advertised name.
        shadowOf(probe).setName(probeName);
        Activity n1 = next(first, ActivityNew1.class);
        n1.findViewById(R.id.button_n101).performClick();
        Activity n2 = next(n1, ActivityNew2.class);
        idle(3000);                                                                 // the scan starts after 3 s
        // Another advertiser's record, shorter than a probe's, comes first and is passed over.
        byte[] other = {0x02, 0x01, 0x06, 0x0b, (byte) 0xff, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("66:55:44:33:22:11"), ScanRecord.parseFromBytes(other), -70, 0));
        }
        // The record is a flags structure (length 2, type 0x01, value 0x06) followed by the name
        // structure. The name's length byte counts its type byte, so it is name length + 1.
        byte[] name = probeName.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[5 + name.length];
        System.arraycopy(new byte[]{0x02, 0x01, 0x06, (byte) (name.length + 1), 0x09}, 0, record, 0, 5);
        System.arraycopy(name, 0, record, 5, name.length);
        ScanResult advertisement = new ScanResult(probe, ScanRecord.parseFromBytes(record), -50, 0);
        // The scanner shadow hands stored results only to scans with matching filters, and this
        // scan has none, so the advertisement goes to the scan callbacks it holds.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, advertisement);
        }
        // Lets the scan screen handle the result and start ActivityNew3.
        idle(200);
        return next(n2, ActivityNew3.class);
    }

    private static void clickRow(AdapterView<?> list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows are either CookEntry objects (FirstActivity's list) or plain values such as cut
            // names. With name on the left, a null item does not throw.
            if (name.equals(item instanceof CookEntry ? ((CookEntry) item).getMeatName() : item)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Fails the test when no row matches.
        throw new AssertionError(name + " is not listed");
    }

    /** Waits until FirstActivity's list shows the cook. */
    private static CookEntry waitForCook(FirstActivity first, String name) throws Exception {
        ListView list = first.findViewById(R.id.listView30);
        // A one-element array, because a lambda cannot assign a captured local. When several rows
        // match, the last one wins.
        CookEntry[] found = new CookEntry[1];
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                CookEntry cook = (CookEntry) list.getAdapter().getItem(i);
                if (cook.getMeatName().equals(name)) found[0] = cook;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** What FirstActivity's row for the cook shows. */
    private static List<String> rowTexts(FirstActivity first, String name) {
        ListView list = first.findViewById(R.id.listView30);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((CookEntry) list.getAdapter().getItem(i)).getMeatName().equals(name)) {
                // Texts come from a freshly bound row view for every row with that name.
                AppStart.collectTexts(list.getAdapter().getView(i, null, list), texts);
            }
        }
        return texts;
    }

    private JSONObject findPost(int opcode) {
        // Returns the first post with the opcode whatever its key, holding the bridge's monitor
        // while iterating.
        synchronized (bridge) {
            for (JSONObject post : bridge.posts) {
                if (post.optInt("OperationCode") == opcode) return post;
            }
        }
        return null;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due, which is
        // how timed delays in the flow pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

}
