package com.quabevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/** Settings, help and FAQ, welcome slides and tutorials. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private SharedPreferences prefs;

    @Before
    public void pointHere() {
        StandIns.pointAppHere(RuntimeEnvironment.getApplication());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
    }

    /** Builds the next screen that {@code from} started, keeping its controller. */
    private static ActivityController<? extends Activity> followController(Activity from) throws Exception {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Builds the next screen that {@code from} started (skipping system intents such as settings pages). */
    private static Activity follow(Activity from) throws Exception {
        return followController(from).get();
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
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(texts(welcome).contains(welcome.getString(R.string.welcome_slide1_title)));
        for (int page = 1; page < 4; page++) {
            assertEquals(View.INVISIBLE, next.getVisibility());
            pager.setCurrentItem(page);
        }
        next.performClick();

        Activity tutorial = follow(welcome);
        assertTrue(tutorial instanceof QSTutorialT5Activity);
        tutorial.findViewById(R.id.button_qst5_2).performClick();
        Activity first = follow(tutorial);
        assertTrue(first instanceof FirstActivity);
        assertFalse(prefs.getBoolean("FirstTimeShowSlides", true));

        Activity later = AppStart.launch();
        assertTrue(later.isFinishing());
        assertTrue(follow(later) instanceof FirstActivity);

        Activity faq = drawer(first, R.id.nav_view, R.id.navigation_item_4);
        faq.findViewById(R.id.relativeLayout_faq3_tutorial).performClick();
        Activity slidesAgain = follow(faq);
        assertTrue(slidesAgain instanceof WelcomeActivity);
        assertFalse(slidesAgain.isFinishing());
        assertTrue(texts(slidesAgain).contains(welcome.getString(R.string.welcome_slide1_title)));
    }

    @Test
    public void celsiusInSettingsChangesNowCooking() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int now = (int) (System.currentTimeMillis() / 1000 - 1483228800L);
        write(new File(app.getExternalFilesDir(null), "Recipe_all.json"),
                "{\"Recipe\":[{\"RecipeKey\":\"20001\",\"EndOfCooking\":0,\"Sync\":0,\"HostID\":0,\"UDID\":0}]}");
        write(new File(app.getExternalFilesDir("20001"), "RecipeSetting.json"), "{\"MeatName\":\"Brisket\",\"TimeToCook\":0,"
                + "\"TargetOvenTemperature\":225,\"AtTarget\":203,\"SeriesNumber\":\"1\",\"TemperatureUnit\":1,\"EarlyWarning\":5}");
        write(new File(app.getExternalFilesDir("20001"), "RecipeVersion.json"), "{\"InitialTimeStamp\":" + (now - 3600)
                + ",\"TargetTimeStamp\":" + (now + 3600) + ",\"RecipeDetailInfo\":[{\"TimeStamp\":" + now
                + ",\"AirTemperature\":\"230\",\"InternalTemperature\":\"149\"}]}");
        prefs.edit().putBoolean("FirstTimeShowSlides", false).apply();

        ActivityController<? extends Activity> firstController = followController(AppStart.launch());
        Activity first = firstController.get();
        // The service that FirstActivity started, as the system would run it, on a loopback Wi-Fi.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        ServiceController<GetNowCookingService> service = Robolectric.buildService(GetNowCookingService.class).create();
        try {
            firstController.pause().resume();
            assertEquals("203\u00B0", targetShown(first));

            Activity settings = drawer(first, R.id.nav_view, R.id.navigation_item_3);
            assertTrue(settings instanceof SettingsActivity);
            settings.findViewById(R.id.radio_settings_celsius).performClick();
            settings.finish();
            firstController.pause().resume();
            assertEquals("95.0\u00B0", targetShown(first));
        } finally {
            service.destroy();
        }
    }

    /** The target temperature on the first Now Cooking row, once the list has been refreshed. */
    private static String targetShown(Activity first) throws InterruptedException {
        ListView list = first.findViewById(R.id.listView30);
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

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
    }
}
