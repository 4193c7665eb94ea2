package com.quabevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.BridgeStandIn;
import standin.CloudStandIn;

/** The bridge set-up wizard and the bridge firmware update, against the bridge and cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BridgeSetupTest {

    private Application app;
    private SharedPreferences prefs;
    private BridgeStandIn bridge;
    private CloudStandIn cloud;
    private ServiceController<GetNowCookingService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        bridge = StandIns.startBridge();
        cloud = StandIns.startCloud();
        StandIns.pointAppHere(app);
        prefs = app.getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
        // What an earlier test's service found is not this test's bridge.
        Field list = GetNowCookingService.class.getDeclaredField("bridgeList");
        list.setAccessible(true);
        list.set(null, new ArrayList<BridgeInfo>());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        onWifi("HomeNet");
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        bridge.stop();
        cloud.stop();
    }

    @Test
    public void setsUpBridgeFromDrawer() throws Exception {
        prefs.edit().putString("userAccount", "cook@example.com").apply();
        bridge.linked = false;
        writeStation("1.0.2", 2);
        scanResults(ap("MeatStickBridge", "[ESS]"), ap("HomeNet", "[WPA2-PSK-CCMP][ESS]"), ap("Cafe", "[ESS]"));
        onWifi("MeatStickBridge");

        FirstActivity first = startFirst();
        Activity b2 = drawerItem(first, R.id.navigation_item_5, MSSetupB2.class);
        b2.findViewById(R.id.button2).performClick();
        Activity c2 = next(b2, MSSetupC2.class);
        c2.findViewById(R.id.button_actmssetup_c2_1).performClick();
        Activity n1 = next(c2, BridgeSettingActivity_n1.class);
        ListView list = n1.findViewById(R.id.list_view_apcli_list1);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("HomeNet", ((TextView) row.findViewById(R.id.textView_ap_row_ssid)).getText().toString());
        list.performItemClick(row, 0, 0);

        Activity n2 = next(n1, BridgeSettingActivity_n2.class);
        ((EditText) n2.findViewById(R.id.password_edit_TI1)).setText("secret 1");
        n2.findViewById(R.id.button_abs_n2).performClick();
        waitFor(() -> !bridge.posts.isEmpty(), 0);
        JSONObject config = bridge.posts.get(0);
        assertEquals(3, config.getInt("OperationCode"));
        assertEquals("HomeNet", config.getString("SSID"));
        assertEquals("secret 1", config.getString("Password"));
        assertEquals(6, config.getInt("Channel"));
        assertEquals("WPA2PSK", config.getString("Authentication"));
        assertEquals("AES", config.getString("Encryption"));

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Activity n4 = next(n2, BridgeSettingActivity_n4.class);
        onWifi("HomeNet");
        ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS);
        View home = n4.findViewById(R.id.button_abs_n4_1);
        waitFor(() -> home.getVisibility() == View.VISIBLE, 1000);
        home.performClick();
        next(n4, FirstActivity.class);
    }

    private FirstActivity startFirst() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        Intent started = shadowOf(first).getNextStartedService();
        while (started != null && !GetNowCookingService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(first).getNextStartedService();
        }
        service = Robolectric.buildService(GetNowCookingService.class, started).create();
        ShadowLooper.idleMainLooper();
        return first;
    }

    private static <T extends Activity> T drawerItem(Activity first, int itemId, Class<T> next) {
        NavigationView nav = first.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
        return next(first, next);
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits up to 60 s for a condition of the app's background threads, running the main looper (and its clock). */
    private static void waitFor(BooleanSupplier done, long advanceMillis) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(advanceMillis, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    private void writeStation(String version, int mode) throws Exception {
        bridge.write("StationInfo.json", new JSONObject().put("CompanyID", "002").put("ModelType", 2)
                .put("BridgeVersion", version).put("BridgeMode", mode).put("MacAddress", "40-51-6C-00-00-01"));
        bridge.write("Recipe/Recipe.json", new JSONObject().put("Recipe", new org.json.JSONArray()));
    }

    private static ScanResult ap(String ssid, String capabilities) {
        return ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", capabilities, -60, ssid.equals("Cafe") ? 2462 : 2437);
    }

    private void scanResults(ScanResult... results) {
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(results));
    }

    /** The phone's Wi-Fi connection: on this machine's loopback, named ssid. */
    private void onWifi(String ssid) throws Exception {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
    }
}
