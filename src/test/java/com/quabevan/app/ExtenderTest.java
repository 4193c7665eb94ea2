/*
 * Drives the app's range-extender role end to end under Robolectric. Each test launches the main
 * screen, brings Wi-Fi up, then runs the services the app itself asked to start, and checks what
 * reaches files, sockets, screens and broadcasts. Probe readings are injected by calling the
 * BeaconManager's registered range and monitor notifiers directly with hand-built beacons. Peers
 * are played by real loopback TCP and UDP sockets and by HTTP requests to ports 1280, 1281 and
 * 23857. State shared across tests, such as FirstActivity.udpSocket and the BeaconManager
 * notifiers, is cleared by tearDown in a fixed order.
 */
package com.quabevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.quabevan.app.StandIns.waitFor;
import static com.quabevan.app.StandIns.write;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ListView;
import android.widget.TextView;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.BridgeStandIn;

/** The phone as a range extender: services, beacons, peers, recipe sync and alarm screens. */
@RunWith(RobolectricTestRunner.class)
public class ExtenderTest {

    /**
     * Recipe key of the cook that writeCook stores; tests find its directory, catalog entry and
     * relayed messages by it.
     */
    private static final String KEY = "extcook01";
    private Application app;
    /**
     * Every controller that run builds, in creation order, so that tearDown can destroy them
     * newest first.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandIns.pointAppHere(app);
        // Marks the slides as seen, so AppStart.launch goes straight on to FirstActivity, which
        // launchFirst asserts.
        app.getSharedPreferences("sharedVariables", Context.MODE_PRIVATE).edit().putBoolean("FirstTimeShowSlides", false).apply();
        // The phone's Wi-Fi address has to be set before any service reads it;
        // syncHelloIsAnsweredByAnotherPhone later switches it to 127.0.0.8.
        setPhoneAddress("127.0.0.9");
        // With no active network, the app has no Wi-Fi until wifiUp installs one; the first test
        // relies on this to check that ExtenderService is not requested early.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void tearDown() throws Exception {
        // The discovery holding the shared UDP port ends (and frees it) once its socket is closed.
        if (FirstActivity.udpSocket != null) FirstActivity.udpSocket.close();
        // Waiting until the static is null keeps the next test from starting while the UDP port
        // may still be bound.
        waitFor(() -> FirstActivity.udpSocket == null);
        // Newest services are destroyed first, the reverse of the order in which run built them.
        Collections.reverse(services);
        for (ServiceController<? extends Service> s : services) s.destroy();
        // Clearing every notifier keeps those registered by this test's services from being called
        // by a later test's rangeBeacon or monitor loop on the same BeaconManager.
        BeaconManager.getInstanceForApplication(app).removeAllRangeNotifiers();
        BeaconManager.getInstanceForApplication(app).removeAllMonitorNotifiers();
    }

    /**
     * Worked trace: temperatureBeacon(5, 3, 208, 308) packs the word 171131188, so id2 is 2611 and
     * id3 is 16692. The app must store the decoded reading "150.0" in RecipeDetail.json, relay it
     * to the peer as OperationCode 100, and show "150°" both in the list and in the chart that the
     * row opens.
     */
    @Test
    public void beaconIsRecordedShownAndRelayedToPeer() throws Exception {
        writeCook(KEY, 5, 3, "Brisket", 190, 203);
        FirstActivity first = launchFirst();
        // Before wifiUp, the app has not asked for ExtenderService.
        assertNull(started(ExtenderService.class));
        wifiUp();
        run(GetNowCookingService.class);
        run(ExtenderService.class);
        run(TCPConnectService.class);
        Socket peer = connectPeer("127.0.0.5");
        Thread.sleep(600); // FirstActivity refreshes its list at most once per 500 ms

        // The test encodes the internal reading as 150 + 58 and the air reading as 250 + 58, raw.
        rangeBeacon(temperatureBeacon(5, 3, 150 + 58, 250 + 58));

        assertTrue(read(new File(app.getExternalFilesDir(KEY), "RecipeDetail.json")).contains("\"InternalTemperature\":\"150.0\""));
        JSONObject relayed = readOperation(peer, 100);
        assertEquals("150.0", relayed.getJSONArray("UpdateRecipeDetailInfo").getJSONObject(0).getJSONArray("RecipeDetailInfo").getJSONObject(0).getString("InternalTemperature"));
        ListView list = first.findViewById(R.id.listView30);
        // The list is polled because it refreshes on its own schedule; rowText builds a fresh row
        // view each time.
        waitFor(() -> list.getAdapter().getCount() > 0 && "150°".equals(rowText(list, 0, R.id.textViewL01)));
        // Clicking row 0 starts ActivityShowChart1; nextStarted takes that intent from the queue,
        // and the chart is built from it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity chart = Robolectric.buildActivity(ActivityShowChart1.class, nextStarted(ActivityShowChart1.class)).setup().get();
        assertEquals("150°", ((TextView) chart.findViewById(R.id.textView_sc03)).getText().toString());

        // A second beacon under another UUID: id2 is 5 << 8 | 3 = 1283, carrying host 5 and udid 3
        // in its high and low bytes, and id3 is 1268. The app must relay it as OperationCode 105
        // naming KEY, the cook with HostID 5 and UDID 3.
        rangeBeacon(new Beacon.Builder().setId1("66554433-2211-0099-8877-665544332211").setId2("" + (5 << 8 | 3)).setId3("1268").setRssi(-60).build());
        assertEquals(KEY, readOperation(peer, 105).getJSONArray("GuardSignalInfo").getJSONObject(0).getString("RecipeKey"));
        peer.close();
    }

    @Test
    public void servesCooksOnPort1280AndAnswersDiscovery() throws Exception {
        writeCook(KEY, 5, 3, "Brisket", 190, 203);
        launchFirst();
        wifiUp();
        run(ExtenderService.class);

        // ExtenderService answers HTTP on port 1280. The catalog comes from /Recipe/Recipe.json,
        // each cook's settings from /Recipe/<key>/RecipeSetting.json, and /StationInfo.json
        // reports ModelType 1.
        assertTrue(new JSONObject(httpGet("/Recipe/Recipe.json")).getJSONArray("Recipe").getJSONObject(0).getString("RecipeKey").equals(KEY));
        assertEquals("Brisket", new JSONObject(httpGet("/Recipe/" + KEY + "/RecipeSetting.json")).getString("MeatName"));
        assertEquals(1, new JSONObject(httpGet("/StationInfo.json")).getInt("ModelType"));

        // The hello carries CompanyID "002" and an empty IP list; the reply must echo the same
        // CompanyID.
        JSONObject reply = discover("{\"Message\":\"Hello, anybody home?\",\"CompanyID\":\"002\",\"IP\":[]}");
        assertEquals(1, reply.getInt("ModelType"));
        assertEquals("002", reply.getString("CompanyID"));
    }

    @Test
    public void recipesOfPeersArePulledAndPushedIntoTheList() throws Exception {
        BridgeStandIn other = StandIns.startBridge();
        try {
            other.write("StationInfo.json", new JSONObject("{\"CompanyID\":\"002\",\"ModelType\":1,\"BridgeVersion\":\"2.1.10\",\"BridgeMode\":2}"));
            other.write("Recipe/Recipe.json", new JSONObject("{\"Recipe\":[{\"Identify\":\"u2\",\"RecipeKey\":\"peercook02\",\"HostID\":7,\"UDID\":2,\"Sync\":0,\"EndOfCooking\":0}]}"));
            writeCookFiles(new File(other.getDir(), "Recipe/peercook02"), "Pork shoulder", 180, 195);
            FirstActivity first = launchFirst();
            wifiUp();
            run(SyncRecipeService.class);
            waitFor(() -> FirstActivity.udpSocket != null); // the sync's discovery holds the shared UDP port
            run(GetNowCookingService.class);
            File recipes = new File(app.getExternalFilesDir(null), "Recipe_all.json");
            // Sync is finished once the discovery has released the port and Recipe_all.json names
            // peercook02; that cook's RecipeSetting.json must then have been copied into this
            // phone's files.
            waitFor(() -> FirstActivity.udpSocket == null && recipes.exists() && read(recipes).contains("peercook02"));
            assertTrue(read(new File(app.getExternalFilesDir("peercook02"), "RecipeSetting.json")).contains("Pork shoulder"));

            // The peer pushes a cook it started since (OperationCode 103); this phone fetches its files.
            writeCookFiles(new File(other.getDir(), "Recipe/peercook03"), "Chicken", 150, 165);
            run(TCPConnectService.class);
            Socket peer = connectPeer("127.0.0.1");
            peer.getOutputStream().write("{\"OperationCode\":103,\"RecipeInfo\":[{\"RecipeKey\":\"peercook03\",\"Identify\":\"u2\",\"HostID\":7,\"UDID\":4,\"Sync\":0}]}".getBytes());
            File pushed = new File(app.getExternalFilesDir("peercook03"), "RecipeVersion.json");
            waitFor(() -> pushed.exists() && read(recipes).contains("peercook03"));
            peer.close();

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the cook list's next poll
            ListView list = first.findViewById(R.id.listView30);
            // Two cooks are expected: peercook02 from the sync and peercook03 from the push.
            waitFor(() -> list.getAdapter().getCount() == 2);
            // Names are sorted, so the adapter's order does not matter.
            assertEquals("[Chicken, Pork shoulder]", sortedNames(list));
        } finally {
            other.stop();
        }
    }

    @Test
    public void alarmScreensOpenForEarlyWarningTargetAndDamage() throws Exception {
        // Gives every media source an empty MediaInfo, so the alarm screens can hand a sound to
        // MediaPlayer under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        writeCook(KEY, 5, 3, "Brisket", 190, 203);
        launchFirst();
        wifiUp();
        run(ExtenderService.class);

        // Internal 191 lies above the early warning of 190 and below the target of 203, so the
        // early-warning screen opens.
        rangeBeacon(temperatureBeacon(5, 3, 191 + 58, 250 + 58));
        EarlyWarningMsgActivity early = Robolectric.buildActivity(EarlyWarningMsgActivity.class, nextStarted(EarlyWarningMsgActivity.class)).setup().get();
        assertEquals("Brisket has reached the early warning temperature!", ((TextView) early.findViewById(R.id.early_warning_text1)).getText().toString());
        // The screen's own button finishes it.
        early.findViewById(R.id.early_warning_button1).performClick();
        assertTrue(early.isFinishing());

        rangeBeacon(temperatureBeacon(5, 3, 195 + 58, 250 + 58)); // past the early warning again: no new alarm
        // 204 passes the target of 203; the same activity class is started again, this time with a
        // "completerecipe" message.
        rangeBeacon(temperatureBeacon(5, 3, 204 + 58, 250 + 58));
        Intent target = nextStarted(EarlyWarningMsgActivity.class);
        assertEquals("Brisket has reached the target temperature!", target.getStringExtra("completerecipe"));
        // nextStarted consumed the target intent, so any further EarlyWarningMsgActivity start
        // still in the queue would mean a duplicate alarm.
        assertEquals(null, nextStarted(EarlyWarningMsgActivity.class));
        // Left with the back button instead of its own button, the alarm screen stops vibrating.
        Robolectric.buildActivity(EarlyWarningMsgActivity.class, target).setup().pause().stop().destroy();
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // 0x3ff = 1023 is the largest 10-bit raw value; the app must treat it as a damaged probe,
        // opening DamageWarningActivity and broadcasting DamageMeatStick.
        rangeBeacon(temperatureBeacon(5, 3, 0x3ff, 250 + 58));
        DamageWarningActivity damage = Robolectric.buildActivity(DamageWarningActivity.class, nextStarted(DamageWarningActivity.class)).setup().get();
        assertEquals("The meat stick in Brisket is damaged!", ((TextView) damage.findViewById(R.id.textView_adw_1)).getText().toString());
        assertTrue(broadcastSent("DamageMeatStick"));

        for (MonitorNotifier notifier : BeaconManager.getInstanceForApplication(app).getMonitoringNotifiers()) {
            notifier.didExitRegion(new Region("myBeaons", null, null, null)); // the probes' beacons stop
        }
        // Runs the work the exit posted, after which FirstTimeNoSignal must read false.
        ShadowLooper.idleMainLooper();
        assertFalse(app.getSharedPreferences("sharedVariables", Context.MODE_PRIVATE).getBoolean("FirstTimeNoSignal", true));
    }

    @Test
    public void stopServiceScreenStopsTheCookService() throws Exception {
        FirstActivity first = launchFirst();
        run(GetNowCookingService.class);
        Robolectric.buildActivity(StopServiceActivity1.class).setup();
        // Setting up StopServiceActivity1 alone must stop GetNowCookingService.
        assertEquals(GetNowCookingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ShadowLooper.idleMainLooper();
        assertTrue(first.isFinishing()); // switchOffBr closes the main screen
    }

    @Test
    public void syncHelloIsAnsweredByAnotherPhone() throws Exception {
        // A 15000-byte buffer, the same size discover uses, to hold the whole hello.
        DatagramPacket hello = new DatagramPacket(new byte[15000], 15000);
        // Binding port 23857 on loopback lets this socket catch SyncRecipeService's hello. The 5 s
        // timeout fails the test if none comes, and try-with-resources frees the port before
        // ExtenderService needs it.
        try (DatagramSocket otherPhone = new DatagramSocket(new InetSocketAddress("127.0.0.1", 23857))) {
            otherPhone.setSoTimeout(5000);
            launchFirst();
            wifiUp();
            run(SyncRecipeService.class);
            otherPhone.receive(hello);
        }
        setPhoneAddress("127.0.0.8"); // this app now plays the other phone, whose responder needs a CompanyID
        run(ExtenderService.class);
        // The captured hello bytes are replayed unchanged to this app's own responder.
        assertEquals(1, discover(new String(hello.getData(), 0, hello.getLength(), StandardCharsets.UTF_8)).getInt("ModelType"));
    }

    @Test
    public void bridgeCgiChangesTheAlarmSettingOfACook() throws Exception {
        writeCook(KEY, 5, 3, "Brisket", 190, 203);
        launchFirst();
        wifiUp();
        run(ExtenderService.class);
        // OperationCode 2 rewrites the cook's alarm settings; EarlyWarning drops from 190 to 140.
        String post = "{\"OperationCode\":2,\"RecipeKey\":\"" + KEY + "\",\"MeatName\":\"Brisket\",\"TargetOvenTemperature\":250,\"TargetInternalTemperature\":203,"
                + "\"EarlyWarning\":140,\"AtTarget\":203,\"AirTemperatureBelow\":999,\"AirTemperatureAbove\":999,\"SettingTimeStamp\":1}";
        assertEquals(1, new JSONObject(httpPost(post)).getInt("Result"));
        // A RecipeKey of "../.." is refused with Result 0.
        assertEquals(0, new JSONObject(httpPost("{\"OperationCode\":2,\"RecipeKey\":\"../..\"}")).getInt("Result"));
        // Idling delivers the ModifySetting broadcast that the accepted change posted.
        ShadowLooper.idleMainLooper();
        assertTrue(broadcastSent("ModifySetting"));
        // 150 is under the old early warning of 190 but over the new one of 140, so an alarm here
        // proves the new setting took effect.
        rangeBeacon(temperatureBeacon(5, 3, 150 + 58, 250 + 58));
        assertEquals("Brisket has reached the early warning temperature!", nextStarted(EarlyWarningMsgActivity.class).getStringExtra("completerecipe"));
    }

    // ---- the app's start and the services it asks for ----

    private FirstActivity launchFirst() throws Exception {
        // The first screen AppStart.launch returns; because setUp marked the slides as seen, its
        // next started activity must be FirstActivity.
        Activity welcome = AppStart.launch();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FirstActivity.class, next).setup().get();
    }

    private void setPhoneAddress(String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is enabled and given connection info, so code reading WifiManager finds the
        // address.
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The phone joins a Wi-Fi network: FirstActivity's receiver sees CONNECTING, then CONNECTED. */
    private void wifiUp() {
        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The active network is set before the broadcasts, so a receiver that queries
        // ConnectivityManager already sees connected Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up);
        for (NetworkInfo.DetailedState state : new NetworkInfo.DetailedState[]{NetworkInfo.DetailedState.CONNECTING, NetworkInfo.DetailedState.CONNECTED}) {
            // isConnected is true only for the CONNECTED state.
            NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, state == NetworkInfo.DetailedState.CONNECTED);
            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
            // Idling after each broadcast lets the receiver handle CONNECTING before CONNECTED
            // arrives.
            ShadowLooper.idleMainLooper();
        }
    }

    private Intent started(Class<? extends Service> cls) {
        // Searches every service intent started so far, including ones already run; returns null
        // when the app never asked for the class.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(cls.getName())) return intent;
        }
        return null;
    }

    /** Runs a service the app asked for, as Android would. */
    private <T extends Service> void run(Class<T> cls) {
        Intent intent = started(cls);
        assertNotNull(cls.getSimpleName() + " was not started", intent);
        // Flags 0 and startId 1; the controller is kept so that tearDown can destroy the service.
        services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
    }

    // ---- probes, peers and files ----

    /** A peer phone opening the TCP link to this phone's port 1281 from the given address; it reads the welcome. */
    private Socket connectPeer(String address) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // TCPConnectService starts its server
        // A one-element array, because the lambda cannot assign a local variable.
        Socket[] peer = new Socket[1];
        waitFor(() -> {
            try {
                // Each attempt needs a fresh socket, since a failed one is closed and cannot
                // connect again.
                peer[0] = new Socket();
                // Binding to the given loopback address with port 0 makes the phone see the peer
                // at that address, on an ephemeral port.
                peer[0].bind(new InetSocketAddress(address, 0));
                // Each try waits up to 500 ms; waitFor repeats until TCPConnectService is
                // listening.
                peer[0].connect(new InetSocketAddress("127.0.0.1", 1281), 500);
                return true;
            } catch (Exception e) {
                peer[0].close();
                return false;
            }
        });
        // A 5 s read timeout makes readFrame and readOperation throw instead of blocking forever.
        peer[0].setSoTimeout(5000);
        // The first frame on a new link must be the phone's welcome.
        assertTrue(readFrame(peer[0].getInputStream()).contains("Hello, I am meat stick system"));
        return peer[0];
    }

    private static String httpGet(String path) throws Exception {
        // ExtenderService's HTTP server; getInputStream throws IOException on an error status,
        // which fails the test.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:1280" + path).openConnection();
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String httpPost(String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:1280/Bridge.cgi").openConnection();
        // Enabling output turns the request into a POST with the body below.
        conn.setDoOutput(true);
        conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Sends a discovery hello to port 23857 (again each second, while the responder may be starting) and returns the reply. */
    private static JSONObject discover(String hello) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(1000);
            byte[] out = hello.getBytes(StandardCharsets.UTF_8);
            DatagramPacket in = new DatagramPacket(new byte[15000], 15000);
            // i runs from 0 and the timeout is rethrown when i == 5, so the hello is sent at most
            // six times, about 6 s in all.
            for (int i = 0; ; i++) {
                socket.send(new DatagramPacket(out, out.length, InetAddress.getByName("127.0.0.1"), 23857));
                try {
                    socket.receive(in);
                    return new JSONObject(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8));
                } catch (SocketTimeoutException e) {
                    if (i == 5) throw e;
                }
            }
        }
    }

    /** A temperature iBeacon: major/minor hold hostid(7) udid(5) internal(10) air(10), raw values. */
    private static Beacon temperatureBeacon(int hostId, int udid, int internalRaw, int airRaw) {
        // Example: hostId 5, udid 3, internal 208 and air 308 give 167772160 + 3145728 + 212992 +
        // 308 = 171131188. Nothing is masked, so each argument must fit its field (7, 5, 10 and 10
        // bits) or it spills into the next.
        int word = hostId << 25 | udid << 20 | internalRaw << 10 | airRaw;
        return new Beacon.Builder().setId1("11223344-5566-7788-9900-112233445566")
                .setId2("" + (word >>> 16)).setId3("" + (word & 0xffff)).setTxPower(-59).setRssi(-60).build();
    }

    private void rangeBeacon(Beacon beacon) {
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app).getRangingNotifiers()) {
            // Every registered notifier receives the beacon, with a null region.
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), null);
        }
        // Runs what the notifiers posted to the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** A cook this phone keeps: its catalog entry and its files. */
    private void writeCook(String key, int hostId, int udid, String meat, int earlyWarning, int target) throws Exception {
        // Overwrites the catalog so that it lists only this cook, with Identify "u1".
        write(new File(app.getExternalFilesDir(null), "Recipe_all.json"), "{\"Recipe\":[{\"Identify\":\"u1\",\"RecipeKey\":\"" + key
                + "\",\"HostID\":" + hostId + ",\"UDID\":" + udid + ",\"Sync\":0,\"EndOfCooking\":0}]}");
        writeCookFiles(app.getExternalFilesDir(key), meat, earlyWarning, target);
    }

    private static void writeCookFiles(File dir, String meat, int earlyWarning, int target) throws Exception {
        // Seconds counted from a fixed offset, the same offset HelpTest uses for its timestamps.
        int now = (int) (System.currentTimeMillis() / 1000 - 1483228800);
        write(new File(dir, "RecipeSetting.json"), "{\"MeatName\":\"" + meat + "\",\"TimeToCook\":3600,\"TargetOvenTemperature\":250,\"AtTarget\":" + target
                + ",\"SeriesNumber\":\"1\",\"TemperatureUnit\":1,\"EarlyWarning\":" + earlyWarning + ",\"CookingType\":0,\"AirTemperatureAbove\":999,\"AirTemperatureBelow\":999,\"ModelType\":0}");
        // One reading 60 s old, with 120.0 internal and 240.0 air.
        String reading = "{\"TimeStamp\":" + (now - 60) + ",\"AirTemperature\":\"240.0\",\"InternalTemperature\":\"120.0\"}";
        write(new File(dir, "RecipeDetail.json"), "{\"RecipeDetailInfo\":[" + reading + "]}");
        // The cook began 600 s ago, its target is 3000 s ahead, and it is at version 1 with the
        // same reading.
        write(new File(dir, "RecipeVersion.json"), "{\"RecipeVersion\":1,\"InitialTimeStamp\":" + (now - 600) + ",\"TargetTimeStamp\":" + (now + 3000)
                + ",\"RecipeDetailInfo\":[" + reading + "]}");
    }

    /** The next message with this OperationCode on a peer link (heartbeats and others are skipped). */
    private static JSONObject readOperation(Socket peer, int code) throws Exception {
        // Reads frame after frame until OperationCode matches; optInt yields 0 when the key is
        // absent. Each read is bounded by the socket's 5 s timeout.
        for (JSONObject m = new JSONObject(readFrame(peer.getInputStream())); ; m = new JSONObject(readFrame(peer.getInputStream()))) {
            if (m.optInt("OperationCode") == code) return m;
        }
    }

    /** One JSON object from a peer link (objects are sent back to back, framed by their braces). */
    private static String readFrame(InputStream in) throws Exception {
        StringBuilder b = new StringBuilder();
        // depth counts braces that are still open. For {"a":{"b":1}}, depth goes 1, 2, 1, 0, and
        // the frame is returned at the final brace; trim drops whitespace left before it.
        int depth = 0;
        for (int c = in.read(); c >= 0; c = in.read()) {
            b.append((char) c);
            if (c == '{') depth++;
            if (c == '}' && --depth == 0) return b.toString().trim();
        }
        // If the stream ends first, whatever was read so far is returned.
        return b.toString();
    }

    private Intent nextStarted(Class<? extends Activity> cls) {
        // Consumes the started-activity queue: entries of other classes, or with no component, are
        // skipped and lost, so calls must follow the order in which the app starts screens.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (cls.getName().equals(i.getComponent() != null ? i.getComponent().getClassName() : null)) return i;
        }
        return null;
    }

    private boolean broadcastSent(String action) {
        // Checks every broadcast the app has sent since the test began.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
        return false;
    }

    private static String sortedNames(ListView list) {
        List<String> names = new ArrayList<>();
        // textViewL02 holds the meat name; for example, the sync test expects "[Chicken, Pork
        // shoulder]".
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(rowText(list, i, R.id.textViewL02));
        Collections.sort(names);
        return names.toString();
    }

    private static String rowText(ListView list, int position, int id) {
        // A null convertView makes the adapter build a new row, independent of what is on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

}
