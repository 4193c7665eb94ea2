/*
 * Walks the app's onboarding, settings and help screens under Robolectric by clicking views and
 * following each started intent. nextStarted takes an activity's next explicit intent, build turns
 * an intent into a set-up activity with the main looper idled, and follow chains the two. Tests
 * reach screens through the main screen's navigation drawer and check texts, values in the
 * "sharedVariables" preferences, permission requests and outgoing intents. The Celsius test also
 * writes a cook into the app's external files and creates GetNowCookingService, so that Now
 * Cooking has a row to read.
 */
package com.quabevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.quabevan.app.StandIns.write;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Settings, help and FAQ, welcome slides and tutorials. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * The app's "sharedVariables" preferences, read after each flow to check what the screens
     * stored.
     */
    private SharedPreferences prefs;

    @Before
    public void pointHere() {
        StandIns.pointAppHere(RuntimeEnvironment.getApplication());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
    }

    /** The next screen that {@code from} started (system intents such as settings pages are skipped). */
    private static Intent nextStarted(Activity from) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** Builds the screen that {@code intent} starts, keeping its controller. */
    private static ActivityController<? extends Activity> build(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        // Idling runs the work posted during create and resume before the caller reads views.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static Activity follow(Activity from) throws Exception {
        // If from started nothing, build receives null and throws NullPointerException, which
        // fails the test.
        return build(nextStarted(from)).get();
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        AppStart.collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static Activity drawer(Activity activity, int navViewId, int itemId) throws Exception {
        ((NavigationView) activity.findViewById(navViewId)).getMenu().performIdentifierAction(itemId, 0);
        return follow(activity);
    }

    @Test
    public void firstStartShowsSlidesThenTutorialThenMainScreen() throws Exception {
        Activity welcome = AppStart.launch();
        assertTrue(welcome instanceof WelcomeActivity);
        ViewPager pager = welcome.findViewById(R.id.view_pager_welcome);
        View next = welcome.findViewById(R.id.btn_next_welcome);
        // The slide pager has four pages.
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(texts(welcome).contains(welcome.getString(R.string.welcome_slide1_title)));
        // The next button is checked on pages 0 to 2, each time before moving on, so the loop ends
        // on page 3, where the button is clicked.
        for (int page = 1; page < 4; page++) {
            assertEquals(View.INVISIBLE, next.getVisibility());
            pager.setCurrentItem(page);
        }
        next.performClick();

        Activity tutorial = follow(welcome);
        assertTrue(tutorial instanceof QSTutorialT5Activity);
        // button_qst5_2 leaves the tutorial for FirstActivity.
        tutorial.findViewById(R.id.button_qst5_2).performClick();
        Activity first = follow(tutorial);
        assertTrue(first instanceof FirstActivity);
        assertFalse(prefs.getBoolean("FirstTimeShowSlides", true));

        // On the second launch, the first screen finishes at once and hands over to FirstActivity.
        Activity later = AppStart.launch();
        assertTrue(later.isFinishing());
        assertTrue(follow(later) instanceof FirstActivity);

        Activity faq = drawer(first, R.id.nav_view, R.id.navigation_item_4);
        faq.findViewById(R.id.relativeLayout_faq3_tutorial).performClick();
        Activity slidesAgain = follow(faq);
        assertTrue(slidesAgain instanceof WelcomeActivity);
        // Opened from the FAQ, the slides stay open instead of skipping ahead.
        assertFalse(slidesAgain.isFinishing());
        assertTrue(texts(slidesAgain).contains(welcome.getString(R.string.welcome_slide1_title)));
    }

    @Test
    public void celsiusInSettingsChangesNowCooking() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Same fixed offset as ExtenderTest, so the reading below is current and the cook runs
        // from an hour ago to an hour ahead.
        int now = (int) (System.currentTimeMillis() / 1000 - 1483228800L);
        write(new File(app.getExternalFilesDir(null), "Recipe_all.json"),
                "{\"Recipe\":[{\"RecipeKey\":\"20001\",\"EndOfCooking\":0,\"Sync\":0,\"HostID\":0,\"UDID\":0}]}");
        // TemperatureUnit 1 with AtTarget 203, the value shown before the unit changes.
        write(new File(app.getExternalFilesDir("20001"), "RecipeSetting.json"), "{\"MeatName\":\"Brisket\",\"TimeToCook\":0,"
                + "\"TargetOvenTemperature\":225,\"AtTarget\":203,\"SeriesNumber\":\"1\",\"TemperatureUnit\":1,\"EarlyWarning\":5}");
        write(new File(app.getExternalFilesDir("20001"), "RecipeVersion.json"), "{\"InitialTimeStamp\":" + (now - 3600)
                + ",\"TargetTimeStamp\":" + (now + 3600) + ",\"RecipeDetailInfo\":[{\"TimeStamp\":" + now
                + ",\"AirTemperature\":\"230\",\"InternalTemperature\":\"149\"}]}");
        prefs.edit().putBoolean("FirstTimeShowSlides", false).apply();

        // Keeps FirstActivity's controller, so the test can pause and resume it to force
        // refreshes.
        ActivityController<? extends Activity> firstController = build(nextStarted(AppStart.launch()));
        Activity first = firstController.get();
        // The service that FirstActivity started, as the system would run it, on a loopback Wi-Fi.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // Created only, never started; creating it is enough to load the catalog written above.
        ServiceController<GetNowCookingService> service = Robolectric.buildService(GetNowCookingService.class).create();
        try {
            firstController.pause().resume(); // refreshes the list from the loaded catalog
            // The 203 target is shown as stored, "203°".
            assertEquals("203\u00B0", targetShown(first));

            Activity settings = drawer(first, R.id.nav_view, R.id.navigation_item_3);
            assertTrue(settings instanceof SettingsActivity);
            settings.findViewById(R.id.radio_settings_celsius).performClick();
            settings.finish();
            firstController.pause().resume();
            // (203 − 32) × 5 / 9 = 95, shown with one decimal as "95.0°".
            assertEquals("95.0\u00B0", targetShown(first));
        } finally {
            service.destroy();
            // The catalog is static: reload it empty so that later tests in this JVM start without the cook.
            new File(app.getExternalFilesDir(null), "Recipe_all.json").delete();
            Robolectric.buildService(GetNowCookingService.class).create().destroy();
        }
    }

    /** The target temperature on the first Now Cooking row, once the list has been refreshed. */
    private static String targetShown(Activity first) throws InterruptedException {
        ListView list = first.findViewById(R.id.listView30);
        // Each pass idles the main looper and then waits 100 ms, so the row has about 5 s to show
        // Brisket before the AssertionError below.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            if (list.getAdapter().getCount() > 0 && ((CookEntry) list.getAdapter().getItem(0)).getMeatName().equals("Brisket")) {
                View row = list.getAdapter().getView(0, null, list);
                return ((TextView) row.findViewById(R.id.textViewL04)).getText().toString();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the cook never showed");
    }

    @Test
    public void helpHubOpensItsRowsVideosGuideAndSupportMail() throws Exception {
        prefs.edit().putBoolean("FirstTimeShowSlides", false).apply();
        Activity faq = drawer(follow(AppStart.launch()), R.id.nav_view, R.id.navigation_item_4);
        assertTrue(faq instanceof FaqActivity_3);

        // Rows and expected screens are paired by index, 13 of each.
        int[] rows = {R.id.relativeLayout_faq3_basic3, R.id.relativeLayout_faq3_cookprobe2, R.id.relativeLayout_faq3_cookprobe3,
                R.id.relativeLayout_faq3_cookprobe4, R.id.relativeLayout_faq3_cookprobe5, R.id.relativeLayout_faq3_probefaq1,
                R.id.relativeLayout_faq3_extend2, R.id.relativeLayout_faq3_extend3, R.id.relativeLayout_faq3_extend4,
                R.id.relativeLayout_faq3_rangefaq1, R.id.relativeLayout_faq3_cookbridge2, R.id.relativeLayout_faq3_bridgefaq1,
                R.id.relativeLayout_faq3_cookbridge3};
        Class<?>[] screens = {DosAndDontsActivity.class, HelpA1Activity.class, HelpA2Activity.class, HelpA3Activity.class,
                HelpA4Activity.class, MeatProbeFAQActivity.class, HelpB1Activity.class, HelpB2Activity.class, HelpB4Activity.class,
                ExtendingRangeFAQActivity.class, HelpC1Activity.class, BridgeFAQActivity.class, MSSetupB2.class};
        for (int i = 0; i < rows.length; i++) {
            ViewGroup row = faq.findViewById(rows[i]);
            row.performClick();
            Intent started = nextStarted(faq);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Only HelpPageActivity screens are checked for a title, taken from the row's first
            // child TextView.
            if (HelpPageActivity.class.isAssignableFrom(screens[i])) {
                // The page shows the topic of the row that opened it.
                assertTrue(texts(build(started).get()).contains(((TextView) row.getChildAt(0)).getText().toString()));
            }
        }

        String[] videos = {"SBX20onIbYk", "tSrxC-4rKpM", "uQQBuWPbT2E"};
        int[] images = {R.id.image_afaq3_PS800demoYoutube1, R.id.image_afaq3_BR500demoYoutube1, R.id.image_afaq3_BR500demoYoutube2};
        // Each image starts ACTION_VIEW on a "vnd.youtube:" URI followed by that video's id.
        for (int i = 0; i < videos.length; i++) {
            faq.findViewById(images[i]).performClick();
            Intent video = shadowOf(faq).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, video.getAction());
            assertEquals("vnd.youtube:" + videos[i], video.getDataString());
        }

        Toolbar toolbar = faq.findViewById(R.id.toolbar_faq3);
        toolbar.getMenu().performIdentifierAction(R.id.faq3_guide, 0);
        WebView guide = follow(faq).findViewById(R.id.webview_act_use_guide_1);
        assertEquals("file:///android_asset/UseGuide/UseGuide.htm", shadowOf(guide).getLastLoadedUrl());
        // Opening the asset throws if the file is missing, so the URL the guide loaded points at a
        // real page.
        faq.getAssets().open("UseGuide/UseGuide.htm").close();

        toolbar.getMenu().performIdentifierAction(R.id.faq3_support, 0);
        // The started intent carries the actual mail in its EXTRA_INTENT extra.
        Intent mail = shadowOf(faq).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // With nobody logged in, the subject begins "[Not login]".
        assertEquals("[Not login] Support Requested", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The report is passed as the assertion message, so a failure shows the whole text.
        assertTrue(report, report.contains("Device info") && report.contains("Currently connected: No"));
    }

    @Test
    public void quickStartWalksThroughASampleCook() throws Exception {
        prefs.edit().putBoolean("FirstTimeShowSlides", false).apply();
        Activity faq = drawer(follow(AppStart.launch()), R.id.nav_view, R.id.navigation_item_4);
        faq.findViewById(R.id.relativeLayout_faq3_basic3).performClick();
        Activity dos = follow(faq);
        dos.findViewById(R.id.button_adosanddonts1).performClick();
        // Without the checkbox ticked, the button shows only a warning dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // not agreed yet: only a warning
        dos.findViewById(R.id.checkbox_adosanddonts1).performClick();
        dos.findViewById(R.id.button_adosanddonts1).performClick();
        Activity quickStart = follow(dos);
        quickStart.findViewById(R.id.button_help_next).performClick();

        Activity walk = follow(quickStart);
        // The walkthrough uses a sample list whose first cook is a Ribeye.
        ListView list = walk.findViewById(R.id.listView30_fake_second);
        assertEquals("Ribeye", ((CookEntry) list.getAdapter().getItem(0)).getMeatName());
        View previous = null;
        // Each pass expects a new prompt view, taps it with ACTION_DOWN at (1, 1), and idles 2 s
        // so the next prompt can appear.
        for (int step = 0; step < 5; step++) { // five prompts in turn, each tapped away
            View prompt = walk.findViewById(uk.co.samuelwall.materialtaptargetprompt.R.id.material_target_prompt_view);
            assertNotSame(previous, prompt);
            previous = prompt;
            long now = SystemClock.uptimeMillis();
            prompt.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        }
        // After the fifth prompt, the walkthrough hands over to FirstActivity.
        assertEquals(FirstActivity.class.getName(), nextStarted(walk).getComponent().getClassName());
    }

    @Test
    public void bridgeTutorialLeadsIntoTheBridgeSetUp() throws Exception {
        prefs.edit().putBoolean("FirstTimeShowSlides", false).apply();
        // Drawer item 5 opens the bridge set-up.
        Activity setup = drawer(follow(AppStart.launch()), R.id.nav_view, R.id.navigation_item_5);
        setup.findViewById(R.id.button2).performClick(); // no bridge yet, nobody logged in
        Activity tutorial = follow(setup);
        assertTrue(tutorial instanceof QSTutorialT5ForBridge);
        tutorial.findViewById(R.id.button_qst5_1).performClick();
        assertEquals(LoginActivity_n1.class.getName(), nextStarted(tutorial).getComponent().getClassName());
        // After the login, LoginActivity_n1 goes back into the set-up, at MSSetupC2.
        assertTrue(prefs.getBoolean("GoBackToBridgeSetting", false));
        assertTrue(prefs.getBoolean("ShouldGoToCheckApp1", false));
    }

    @Test
    public void aSeenBridgeNetworkOffersTheTutorialWhoseLoginGoesOnToTheNetworkList() throws Exception {
        prefs.edit().putBoolean("FirstTimeShowSlides", false).apply();
        Activity first = follow(AppStart.launch());
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // One scan result, an open network with a bridge-style SSID at 2412 MHz and −60 dBm.
        shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("MeatStickBridge_01", "00:11:22:33:44:55", "[ESS]", -60, 2412)));
        // The broadcast, followed by idling, lets FirstActivity's scan receiver show its dialog.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Activity tutorial = follow(first);
        assertTrue(tutorial instanceof QSTutorialT5ForBridge);
        tutorial.findViewById(R.id.button_qst5_1).performClick();
        assertEquals(LoginActivity_n1.class.getName(), nextStarted(tutorial).getComponent().getClassName());
        assertTrue(prefs.getBoolean("GoBackToBridgeSetting", false));
        assertFalse(prefs.getBoolean("ShouldGoToCheckApp1", true)); // the bridge's network is already known
    }

    @Test
    public void skipAsksForThePermissionsThenGoesOn() throws Exception {
        Activity welcome = AppStart.launch();
        ((Toolbar) welcome.findViewById(R.id.toolbar_welcome_1)).getMenu().performIdentifierAction(R.id.skip_welcome_1, 0);
        Activity permissions = follow(welcome);
        assertTrue(permissions instanceof PermissionSettingActivity1);
        permissions.findViewById(R.id.button_aps1_allow).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        // Both permissions are requested together in one call, in this order.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        // The user allows both.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Hands the activity the grant result for both permissions, as the system would.
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(follow(permissions) instanceof FirstActivity);
        // Skipping still marks the slides as seen.
        assertFalse(prefs.getBoolean("FirstTimeShowSlides", true));
    }
}
