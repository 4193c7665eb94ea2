/*
 * A runnable check of the app's start rather than of one feature: it starts BridgeStandIn with
 * sample cooks and CloudStandIn, points the app at them, and launches whatever activity the
 * manifest names as LAUNCHER. It then prints the bridge's cooks and every visible text on the
 * first screen, writes a PNG of that screen to target/AppStart.png, and passes only if at least
 * one visible text was found. launch, collectTexts and savePicture are static and package-visible,
 * so other tests in this package can call them.
 */
package com.quabevan.app;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.BridgeStandIn;
import standin.CloudStandIn;

/**
 * The app's start, as its host does it: starts the stand-ins, launches the manifest's LAUNCHER
 * activity and prints what the first screen shows (and saves a picture of it).
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private BridgeStandIn bridge;
    private CloudStandIn cloud;

    @Before
    public void startStandIns() throws Exception {
        // The sample cooks are put on the bridge before the app is pointed at it and launched, so
        // the first screen can show them.
        bridge = StandIns.startBridge();
        StandIns.putSampleCooks(bridge);
        cloud = StandIns.startCloud();
        StandIns.pointAppHere(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopStandIns() {
        bridge.stop();
        cloud.stop();
    }

    @Test
    public void start() throws Exception {
        Activity first = launch();
        List<String> texts = new ArrayList<>();
        collectTexts(first.getWindow().getDecorView(), texts);
        // Recipe.json lists RecipeKey values; each key names a folder whose RecipeSetting.json
        // holds that cook's MeatName.
        JSONArray cooks = bridge.readJson("Recipe/Recipe.json").getJSONArray("Recipe");
        for (int i = 0; i < cooks.length(); i++) {
            String key = cooks.getJSONObject(i).getString("RecipeKey");
            System.out.println("Bridge stand-in cooks: " + bridge.readJson("Recipe/" + key + "/RecipeSetting.json").getString("MeatName") + " (" + key + ")");
        }
        System.out.println("First screen: " + first.getClass().getSimpleName());
        for (String t : texts) System.out.println("  " + t);
        savePicture(first, "target/AppStart.png");
        assertFalse(texts.isEmpty());
    }

    /** Launches the LAUNCHER activity from the manifest, the way a launcher does. */
    static Activity launch() throws ClassNotFoundException {
        // Resolves the package's MAIN/LAUNCHER entry from the manifest, so the test follows the
        // manifest rather than a named class.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible; idling the looper
        // then runs what those steps posted.
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static void collectTexts(View view, List<String> out) {
        // A hidden or gone view is skipped together with all its children, but only the view's own
        // visibility flag is checked.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews too, so their texts are collected as well; empty
        // texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }

    static void savePicture(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window that was never laid out has width or height 0, so 480 by 800 is used instead of
        // creating a zero-sized bitmap.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect; the path is relative
            // to the working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
