package com.quabevan.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.XAxis.XAxisPosition;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the chart's selection listener so that tapping a plotted point reaches
 * onValueSelected, which shows that point's readings and holds back the timer's clock updates for
 * a few ticks.
 */
public class ActivityShowChart1 extends AppCompatActivity implements OnChartValueSelectedListener {

    Toolbar toolbar;
    LineChart lineChart;
    TextView meatNameText;
    TextView airTempText;
    TextView internalTempText;
    TextView targetAirTempText;
    TextView targetInternalTempText;
    TextView timeElapsedText;
    TextView timeRemainingText;
    TextView ambientLabelText;
    TextView rssiText;
    TextView debugText;
    TextView beaconTimeText;
    TextView batteryPercentText;
    ImageView sourceIcon;
    ImageView lostConnectionIcon;
    ImageView animalImage;
    ImageView batteryIcon;
    LinearLayout sc11Layout;
    LinearLayout sc12Layout;
    LinearLayout asc1Layout;
    RelativeLayout colorCodeLayout;
    Button plusButton;

    /**
     * Cook name from the launch extras; modifyReceiver replaces it when a ModifySetting broadcast
     * arrives, and refreshDisplay writes it back into the header.
     */
    String meatName;
    /**
     * Elapsed time as "H:MM:SS" with unbounded hours. The timer thread parses this string every
     * tick and writes it back one second later, so whoever assigns it sets the clock.
     */
    String timeElapsed;
    /**
     * Remaining time as "HH:MM", "00:00", "00:01" or the dash placeholder; the timer thread and
     * refreshDisplay both overwrite it.
     */
    String timeRemaining;
    String recipeKey;
    /**
     * Unit code of the stored readings, read from RecipeSetting.json as TemperatureUnit; it stays
     * 1 when that file cannot be read or parsed, and it decides which freezing band and no-reading
     * threshold apply.
     */
    int recipeTempUnit;
    int targetAirTemp;
    int targetInternalTemp;
    int recordSource;
    int syncCloud;
    /**
     * Timestamp of the newest reading found by refreshDisplay or the plus button, in the same
     * shifted-seconds clock as the files; loadChartData starts its local copy from it.
     */
    int lastTimeStamp;
    /**
     * Cook start time in shifted seconds, set only in onCreate from RecipeVersion.json.
     * updateBeaconTime measures from it, so it stays 0 when that file is missing; refreshDisplay
     * declares a local of the same name and leaves this field alone.
     */
    int initialTimeStamp;
    /**
     * Parsed from the SeriesNumber string in RecipeSetting.json. Its range picks the animal
     * picture, and the value 0 makes the remaining time show dashes until the internal temperature
     * passes a threshold.
     */
    int seriesNumber;
    /**
     * Countdown in seconds behind the remaining-time text. onCreate and refreshDisplay reset it
     * from RecipeVersion.json, and the timer thread lowers it by one per tick, clamps it and
     * formats it.
     */
    int remainingSeconds;
    /**
     * Number of timer ticks during which the clock texts are not written, set to 5 by
     * onValueSelected so a tapped point's time stays on screen for about five seconds before the
     * live clock returns.
     */
    private int refreshCountdown;
    /**
     * Internal temperature, in recipe units, at which the status layouts take the lighter warning
     * tint; 100 until RecipeSetting.json supplies EarlyWarning.
     */
    int earlyWarning;
    /**
     * Chooses between the two server hosts for download and upload: 1 picks the first, any other
     * value the second. Read from preferences with a default of 1.
     */
    int companyIdentifier;
    /**
     * Display unit code from preferences, default 1; every header and chart branch compares it
     * with recipeTempUnit to pick a conversion.
     */
    private int temperatureUnit;
    double currentAirTemp;
    double currentInternalTemp;
    double latestAirTemp;
    double latestInternalTemp;
    /**
     * Highest internal reading met while building the chart, kept in recipe units so it compares
     * directly with targetInternalTemp. It starts at 0 and is only raised, so once it reaches the
     * target the remaining time stays at zero even if later readings fall.
     */
    double maxInternalTemp;
    /**
     * Set from the launch extras and later battery broadcasts; the icon logic uses the value
     * passed in, not this field, after onCreate.
     */
    double batteryVoltage;
    /**
     * The two probe values change only when a refresh broadcast for this key carries both
     * Internal1 and Internal2; refreshDisplay shows them with six decimals in the debug text.
     */
    double probe1Temp;
    double probe2Temp;
    /**
     * Cleared on the lost-link path and set again by updateSourceIcon for bluetooth, wifi or
     * cloud; the remove-stick case leaves it as it was.
     */
    private boolean connectionOk;
    private boolean keepScreenOn;
    /**
     * Opened in onCreate before onResume or getRecordSource read it; both rely on that lifecycle
     * order.
     */
    private SharedPreferences sharedPrefs;

    /**
     * The four lists are refilled by loadChartData, which only appends, so refreshDisplay clears
     * them first. onValueSelected reads readings straight from airTempEntries and
     * internalTempEntries, which already hold values converted to the display unit.
     */
    List<Entry> airTempEntries;
    List<Entry> internalTempEntries;
    List<String> timeLabels;
    List<ILineDataSet> chartDataSets;

    /**
     * Five receivers created and registered in onCreate; onDestroy unregisters all five.
     */
    BroadcastReceiver refreshReceiver;
    BroadcastReceiver sensorReceiver;
    BroadcastReceiver modifyReceiver;
    BroadcastReceiver cloudReceiver;
    BroadcastReceiver finishReceiver;
    /**
     * The activity sends needToSendTempAction after a manual reading and listens on the other
     * four, plus a literal past-cook action registered in onCreate.
     */
    private final String nowCookingAction = "GetNowCooking";
    private final String needToSendTempAction = "needtosendtempBr";
    private final String guardSignalAction = "notifygetguardsignalBr";
    private final String modifySettingAction = "ModifySetting";
    private final String cloudDetailAction = "getDetailFromCloudBr";
    /**
     * Loop flag for CookTimerThread: set true just before the thread starts and false in
     * onDestroy; the thread sees the change only after its current one-second sleep.
     */
    private boolean running = false;
    /**
     * Last percent handed to updateBatteryIcon while it lay inside 0 to 100.
     */
    int batteryPercent = 100;
    /**
     * Read from RecipeSetting.json. Values 0 and 2 store readings as one RecipeDetailInfo array
     * with both temperatures per entry; other values keep InternalDetailInfo and
     * ExternalDetailInfo apart. Values 3 and 4 also get a merged plot file on download, and 4
     * shows its own charging image.
     */
    int modelType = 0;
    /**
     * Readings waiting for upload, one object per recipe key holding its RecipeDetailInfo list.
     * recordTemperature appends to it and posts the whole array each time; only a response with
     * Result 1 empties it, so after a failure the next post resends everything queued.
     */
    private JSONArray pendingDetailInfo = new JSONArray();


    /**
     * Order matters here: views are bound first, fields and lists are initialised before any
     * receiver is registered, settings are read from file before the timer thread and
     * loadChartData use modelType and recipeTempUnit, and the timer starts only after running is
     * set. The extras bundle is read without a null check, so the launching Intent must carry one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_chart1);
        // Every view field is null until bindViews runs, so it must precede any code that touches
        // a view.
        bindViews();
        // Kept hidden until the record-source branch further down decides whether a lost-link or
        // remove-stick image is needed.
        lostConnectionIcon.setVisibility(View.GONE);

        setSupportActionBar(toolbar);
        toolbar.inflateMenu(R.menu.menu_showchart1);
        toolbar.setOnMenuItemClickListener(menuClickListener);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // CompanyIden and temperatureunit both default to 1 when the preference file lacks them.
        sharedPrefs = getSharedPreferences("sharedVariables", MODE_PRIVATE);
        companyIdentifier = sharedPrefs.getInt("CompanyIden", 1);
        temperatureUnit = sharedPrefs.getInt("temperatureunit", 1);
        // These defaults stand until RecipeSetting.json or RecipeVersion.json override them; with
        // no settings file the early warning stays at 100 and the series at 0.
        refreshCountdown = 0;
        maxInternalTemp = 0;
        seriesNumber = 0;
        earlyWarning = 100;
        probe1Temp = 0.0;
        probe2Temp = 0.0;
        initialTimeStamp = 0;
        batteryVoltage = 0.0;
        connectionOk = true;


        airTempEntries = new ArrayList<>();
        internalTempEntries = new ArrayList<>();
        timeLabels = new ArrayList<>();
        chartDataSets = new ArrayList<>();

        Bundle myData = getIntent().getExtras();
        meatName = myData.getString("meatname");
        timeElapsed = myData.getString("timeelapsed");
        timeRemaining = myData.getString("timeremaining");
        recipeKey = myData.getString("recipekey");
        currentAirTemp = myData.getDouble("currentairtemp");
        // The latest temperatures start equal to the launch values so the timer thread's target
        // check has something to compare before the first refreshDisplay.
        latestAirTemp = currentAirTemp;
        currentInternalTemp = myData.getDouble("currentinternaltemp");
        latestInternalTemp = currentInternalTemp;
        targetAirTemp = myData.getInt("targetairtemp");
        targetInternalTemp = myData.getInt("targetinternaltemp");
        recordSource = myData.getInt("recordsource");
        syncCloud = myData.getInt("SyncCloud");
        lastTimeStamp = 0;

        // Takes the new target internal temperature and name from a ModifySetting broadcast and
        // redraws; it does not compare recipe keys, so any such broadcast changes this screen.
        modifyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                targetInternalTemp = intent.getExtras().getInt("AtTarget");
                meatName = intent.getExtras().getString("MeatName");
                refreshDisplay();
            }
        };

        // Probe values and beacon time change only for a broadcast naming this key, while
        // refreshDisplay runs for every broadcast on the action, including ones without extras or
        // for another cook.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras()!=null) {
                    if (intent.getExtras().getString("RecipeKey").equalsIgnoreCase(recipeKey)) {
                        if (intent.getExtras().containsKey("Internal1") && intent.getExtras().containsKey("Internal2")){
                            probe1Temp = intent.getExtras().getDouble("Internal1");
                            probe2Temp = intent.getExtras().getDouble("Internal2");
                        }
                        updateBeaconTime();
                    }
                }

                Log.d("TOBIN-1", "Refresh debug!!!");
                refreshDisplay();
            }
        };

        // Battery broadcasts carry a voltage; the icon and beacon time update only when their key
        // matches this one. Broadcasts without a voltage just refresh the beacon time for a
        // matching key. Both branches expect extras with a RecipeKey.
        sensorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras().containsKey("voltage")) {
                    double vol = intent.getExtras().getDouble("voltage");
                    int rssi = intent.getExtras().getInt("rssi");
                    String recipeKey2 = intent.getExtras().getString("RecipeKey");
                    int inChargingFlag = intent.getExtras().getInt("inChargeFlag");
                    int percent = voltageToPercent(vol);
                    Log.d("TOBIN-K", "In Show Chart, key1: " + recipeKey2 + ", key2: " + recipeKey + ", vol: " + vol + ", percent: " + percent);
                    if (recipeKey2.equalsIgnoreCase(recipeKey)) {
                        updateBatteryIcon(vol, rssi, percent, inChargingFlag);
                        updateBeaconTime();
                    }
                }
                else {
                    if (intent.getExtras().getString("RecipeKey").equalsIgnoreCase(recipeKey)) {
                        updateBeaconTime();
                    }
                }
            }
        };

        // Each broadcast starts its own download thread when sync is on, because
        // downloadRecipeDetail does blocking network work that cannot run on the UI thread.
        cloudReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (syncCloud == 1) {
                    new Thread(new Runnable() {
                        public void run() {
                            downloadRecipeDetail();
                        }
                    }).start();
                }
            }
        };

        // Closes this screen when the broadcast names this cook's key; broadcasts without a key
        // are ignored.
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras().containsKey("RecipeKey")) {
                    if (intent.getExtras().getString("RecipeKey").equalsIgnoreCase(recipeKey))
                        finish();
                }
            }
        };

        // Registered only after every field the receivers touch has been set; onDestroy removes
        // all five.
        registerReceiver(refreshReceiver, new IntentFilter(nowCookingAction));
        registerReceiver(sensorReceiver, new IntentFilter(guardSignalAction));
        registerReceiver(modifyReceiver, new IntentFilter(modifySettingAction));
        registerReceiver(cloudReceiver, new IntentFilter(cloudDetailAction));
        registerReceiver(finishReceiver, new IntentFilter("HasBeenMoveToPastCook"));

        // Battery and signal come from the extras so the icon shows before the first sensor
        // broadcast arrives.
        batteryVoltage = myData.getDouble("battVoltage");
        int rssi = myData.getInt("bleRssi");
        int inChargingFlag = myData.getInt("inChargeFlag");
        updateBatteryIcon(batteryVoltage, rssi, voltageToPercent(batteryVoltage), inChargingFlag);

        // File.length() is 0 for a missing file, so the buffer is empty and the FileInputStream
        // constructor throws FileNotFoundException, caught as an IOException, which leaves the
        // defaults below in place.
        File newDetailFolder = getApplicationContext().getExternalFilesDir(recipeKey);
        File recipeSetting = new File(newDetailFolder, "RecipeSetting.json");
        int length = (int)recipeSetting.length();
        byte[] bytes = new byte[length];

        // Fallbacks if reading fails: unit 1, and colour code 15, which matches none of the cases
        // 0 to 4 and so leaves the colour strip transparent.
        recipeTempUnit = 1;
        int colorCode = 15;
        try {
            FileInputStream in = new FileInputStream(recipeSetting);
            in.read(bytes);
            in.close();
            String content = new String(bytes);
            JSONObject rootObject = new JSONObject(content);
            recipeTempUnit = rootObject.getInt("TemperatureUnit");
            // SeriesNumber is stored as a string and parsed to an int here.
            seriesNumber = Integer.parseInt(rootObject.getString("SeriesNumber"));
            earlyWarning = rootObject.getInt("EarlyWarning");
            modelType = rootObject.getInt("ModelType");
            // ColorCode is optional; without it the fallback 15 is kept.
            if (rootObject.has("ColorCode")) {
                colorCode = rootObject.getInt("ColorCode");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        }

        // Colour strip: 0 black, 1 red, 2 yellow, 3 green, 4 blue, any other value transparent.
        // refreshDisplay repeats this mapping whenever the settings file has ColorCode.
        if (colorCode == 0) {
            colorCodeLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
        }
        else if (colorCode == 1) {
            colorCodeLayout.setBackgroundColor(getResources().getColor(R.color.mscolor_red));
        }
        else if (colorCode == 2) {
            colorCodeLayout.setBackgroundColor(getResources().getColor(R.color.mscolor_yellow));
        }
        else if (colorCode == 3) {
            colorCodeLayout.setBackgroundColor(getResources().getColor(R.color.mscolor_green));
        }
        else if (colorCode == 4) {
            colorCodeLayout.setBackgroundColor(getResources().getColor(R.color.mscolor_blue));
        }
        else {
            colorCodeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

        // Picture by series range: 1 to 21 cow, 22 to 47 chicken, 48 to 62 pig, 63 to 73 sheep, 74
        // to 85 whole fish; 0, negatives and 86 upward fall back to the cow. For example
        // seriesNumber 30 shows the chicken.
        if (seriesNumber > 0 && seriesNumber < 22) {
            animalImage.setImageResource(R.drawable.cow_400);
        }
        else if (seriesNumber > 21 && seriesNumber < 48) {
            animalImage.setImageResource(R.drawable.chicken_400);
        }
        else if (seriesNumber > 47 && seriesNumber < 63) {
            animalImage.setImageResource(R.drawable.pig_400);
        }
        else if (seriesNumber > 62 && seriesNumber < 74) {
            animalImage.setImageResource(R.drawable.sheep_400);
        }
        else if (seriesNumber > 73 && seriesNumber < 86) {
            animalImage.setImageResource(R.drawable.wholefish_400);
        }
        else {
            animalImage.setImageResource(R.drawable.cow_400);
        }

        // Tint from the launch internal temperature: at or above target the strong tint, at or
        // above the early warning the light one, below both the layouts keep their layout-file
        // background. Example: target 63, warning 58, current 60 gives the light tint.
        if (currentInternalTemp >= targetInternalTemp) {
            sc11Layout.setBackgroundColor(Color.argb(180,255,30,70));
            sc12Layout.setBackgroundColor(Color.argb(180,255,30,70));
            asc1Layout.setBackgroundColor(Color.argb(180,255,30,70));
        }
        else if (currentInternalTemp >= earlyWarning) {
            sc11Layout.setBackgroundColor(Color.argb(180,255,170,230));
            sc12Layout.setBackgroundColor(Color.argb(180,255,170,230));
            asc1Layout.setBackgroundColor(Color.argb(180,255,170,230));
        }

        if (currentInternalTemp > targetInternalTemp) {
            meatNameText.setText(meatName);
        }
        else {
            meatNameText.setText(meatName);
        }
        timeElapsedText.setText(timeElapsed);
        timeRemainingText.setText(timeRemaining);
        beaconTimeText.setText("");

        // When RecipeVersion.json exists its stamps replace the elapsed and remaining values taken
        // from the extras.
        File externalFilesDir = getApplicationContext().getExternalFilesDir(recipeKey);
        File localRecipeVersion = new File(externalFilesDir, "RecipeVersion.json");
        if (localRecipeVersion.exists()) {
            byte[] bytes2 = new byte[(int)localRecipeVersion.length()];
            try {
                FileInputStream inn = new FileInputStream(localRecipeVersion);
                inn.read(bytes2);
                inn.close();
                String jsonContentt = new String(bytes2);
                JSONObject cloudRecipeObj = new JSONObject(jsonContentt);
                // Current time in the shifted-seconds clock shared by every stamp in the files:
                // Unix seconds minus a fixed offset, cast to int.
                int time_now = (int) (System.currentTimeMillis() / 1000L - 1483228800);
                initialTimeStamp = cloudRecipeObj.getInt("InitialTimeStamp");
                int targetTimeStamp = cloudRecipeObj.getInt("TargetTimeStamp");
                int timeDiff = time_now - initialTimeStamp;
                // Formatted as H:MM:SS with hours not wrapped at 24. Example: now 10000 and start
                // 6400 give 3600 seconds, shown as "01:00:00".
                timeElapsed = String.format("%02d", timeDiff / 3600) + ":" + String.format("%02d", timeDiff % 3600 / 60) + ":" + String.format("%02d", timeDiff % 3600 % 60);

                // Sixty seconds are added before the floor, so the HH:MM text shows the next whole
                // minute up. Example: target 12000 and now 10000 give 2060 seconds, shown as
                // "00:34".
                int diff_time = (int) (targetTimeStamp - time_now + 60);
                int minRemaining = 0;
                if (cloudRecipeObj.has("MINRemaining")) {
                    minRemaining = cloudRecipeObj.getInt("MINRemaining");
                }
                // MINRemaining, when present, is a floor: with MINRemaining 300 a computed value
                // of -500 becomes 300, shown as "00:05".
                if (diff_time < minRemaining) {
                    diff_time = minRemaining;
                }

                // A value of zero or less shows "00:00"; the timer thread later raises
                // remainingSeconds to 90 while the internal temperature is still below target.
                if (diff_time > 0) {
                    timeRemaining = String.format("%02d", diff_time / 3600) + ":" + String.format("%02d", diff_time % 3600 / 60);
                    remainingSeconds = diff_time;
                }
                else {
                    timeRemaining = "00:00";
                    remainingSeconds = 0;
                }

                // Only the elapsed text is written here; timeRemainingText keeps the launch value
                // until the timer's first tick writes the recomputed timeRemaining.
                timeElapsedText.setText(timeElapsed);
            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (IOException e1){
                e1.printStackTrace();
            }
        }

        // Four cases by display unit against recipe unit. With matching units the targets show as
        // stored and the air reading passes through adjustTemperature; unit 0 rounds air with a
        // +0.6 bias and shows internal with one decimal, unit 1 truncates both to whole degrees.
        // Example: unit 0 air 24.4 becomes (int)25.0, shown "25°".
        if (temperatureUnit == recipeTempUnit) {
            if (recipeTempUnit == 0) {
                targetAirTempText.setText(targetAirTemp + "°");
                targetInternalTempText.setText(targetInternalTemp + "°");

                // An air value below -200 serves as the no-reading marker, and both temperatures
                // then show dashes.
                if (currentAirTemp < -200.0) {
                    airTempText.setText("---°");
                    internalTempText.setText("---°");
                }
                else {
                    airTempText.setText(String.format("%d", (int) (adjustTemperature(recipeTempUnit, currentInternalTemp, currentAirTemp) + 0.6)) + "°");
                    internalTempText.setText(String.format("%.1f", currentInternalTemp) + "°");
                }
            }
            else {
                targetAirTempText.setText(targetAirTemp + "°");
                targetInternalTempText.setText(targetInternalTemp + "°");

                if (currentAirTemp < -200.0) {
                    airTempText.setText("---°");
                    internalTempText.setText("---°");
                }
                else {
                    airTempText.setText(String.format("%d", (int) adjustTemperature(recipeTempUnit, currentInternalTemp, currentAirTemp)) + "°");
                    internalTempText.setText(String.format("%d", (int) currentInternalTemp) + "°");
                }
            }
        } else if (temperatureUnit == 0) {
            if (recipeTempUnit == 0) {
                targetAirTempText.setText(targetAirTemp + "°");
                targetInternalTempText.setText(targetInternalTemp + "°");

                airTempText.setText(String.format("%d", (int) (adjustTemperature(recipeTempUnit, currentInternalTemp, currentAirTemp) + 0.6)) + "°");
                internalTempText.setText(String.format("%.1f", currentInternalTemp) + "°");
            } else {
                int alternatedAirTemp = toCelsiusWithOffset(adjustTemperature(recipeTempUnit, currentInternalTemp, currentAirTemp));
                double alternatedInternalTemp = toCelsiusHalf(currentInternalTemp);
                int alternatedTargetAirTemp = toCelsiusRounded(targetAirTemp);
                double alternatedTargetInternalTemp = toCelsiusHalf(targetInternalTemp);

                targetAirTempText.setText(String.format("%d", alternatedTargetAirTemp) + "°");
                targetInternalTempText.setText(String.format("%.1f", alternatedTargetInternalTemp) + "°");

                if (currentAirTemp < -200.0) {
                    airTempText.setText("---°");
                    internalTempText.setText("---°");
                }
                else {
                    airTempText.setText(String.format("%d", alternatedAirTemp) + "°");
                    internalTempText.setText(String.format("%.1f", alternatedInternalTemp) + "°");
                }
            }
        } else {
            if (recipeTempUnit == 0) {
                int alternatedAirTemp = toFahrenheit(adjustTemperature(recipeTempUnit, currentInternalTemp, currentAirTemp));
                int alternatedInternalTemp = toFahrenheit(currentInternalTemp);
                int alternatedTargetAirTemp = toFahrenheit(targetAirTemp);
                int alternatedTargetInternalTemp = toFahrenheit(targetInternalTemp);

                targetAirTempText.setText(String.format("%d", alternatedTargetAirTemp) + "°");
                targetInternalTempText.setText(String.format("%d", alternatedTargetInternalTemp) + "°");

                if (currentAirTemp < -200.0) {
                    airTempText.setText("---°");
                    internalTempText.setText("---°");
                }
                else {
                    airTempText.setText(String.format("%d", alternatedAirTemp) + "°");
                    internalTempText.setText(String.format("%d", alternatedInternalTemp) + "°");
                }
            } else {
                targetAirTempText.setText(targetAirTemp + "°");
                targetInternalTempText.setText(targetInternalTemp + "°");

                airTempText.setText(String.format("%d", (int) adjustTemperature(recipeTempUnit, currentInternalTemp, currentAirTemp)) + "°");
                internalTempText.setText(String.format("%d", (int) currentInternalTemp) + "°");
            }
        }

        // Applied after the unit branches, so these texts win: the recipe's own unit sets the
        // thresholds. Unit 0: at or below -2.9 shows dashes, and within ±0.6 shows freezing as
        // "0.0°" for display 0 or "32°" otherwise. Unit 1: at or below 26.1 shows dashes, and 31
        // to 32 shows freezing the same way.
        if (recipeTempUnit == 0) {
            if (currentAirTemp <= -2.9) {
                airTempText.setText("---°");
            }
            else if (currentAirTemp <= 0.6 && currentAirTemp >= -0.6) {
                if (temperatureUnit == 0) {
                    airTempText.setText("0.0°");
                }
                else {
                    airTempText.setText("32°");
                }
            }

            if (currentInternalTemp <= -2.9) {
                internalTempText.setText("---°");
            }
            else if (currentInternalTemp <= 0.6 && currentInternalTemp >= -0.6) {
                if (temperatureUnit == 0) {
                    internalTempText.setText("0.0°");
                }
                else {
                    internalTempText.setText("32°");
                }
            }
        } else if (recipeTempUnit == 1) {
            if (currentAirTemp <= 26.1) {
                airTempText.setText("---°");
            }
            else if (currentAirTemp <= 32.0 && currentAirTemp >= 31.0) {
                if (temperatureUnit == 0) {
                    airTempText.setText("0.0°");
                }
                else {
                    airTempText.setText("32°");
                }
            }

            if (currentInternalTemp <= 26.1) {
                internalTempText.setText("---°");
            }
            else if (currentInternalTemp <= 32.0 && currentInternalTemp >= 31.0) {
                if (temperatureUnit == 0) {
                    internalTempText.setText("0.0°");
                }
                else {
                    internalTempText.setText("32°");
                }
            }
        }

        // Launch source code: 0 bluetooth, 1 online, 2 cloud, 999 the remove-stick image, any
        // other value the lost-link image. The timer thread rechecks every ten ticks through
        // updateSourceIcon.
        if (recordSource == 0) {
            sourceIcon.setImageResource(R.drawable.bluetooth);
            lostConnectionIcon.setVisibility(View.GONE);
        }
        else if (recordSource == 1) {
            sourceIcon.setImageResource(R.drawable.online_100);
            lostConnectionIcon.setVisibility(View.GONE);
        }
        else if (recordSource == 2) {
            sourceIcon.setImageResource(R.drawable.cloud_100);
            lostConnectionIcon.setVisibility(View.GONE);
        }
        else if (recordSource == 999) {
            sourceIcon.setImageResource(android.R.color.transparent);
            lostConnectionIcon.setImageResource(R.drawable.remove_stick_from_charger2);
            lostConnectionIcon.setVisibility(View.VISIBLE);
        }
        else {
            sourceIcon.setImageResource(android.R.color.transparent);
            lostConnectionIcon.setImageResource(R.drawable.lost_connection_large);
            lostConnectionIcon.setVisibility(View.VISIBLE);
            if (connectionOk) {
                connectionOk = false;
            }
        }

        // Adds a manual reading: finds the newest entry in RecipeVersion.json's RecipeDetailInfo,
        // stores it in the latest fields, then records internal plus one degree with the same air
        // value. Example: newest 55.0 internal and 110.0 air records 56.0 and 110.0. With no file
        // nothing happens; with an empty array it records 1.0 and 0.0. File work runs on the UI
        // thread; the upload goes through Volley's queue.
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tempStamp = 0;
                double tempInternal = 0.0;
                double tempAir = 0.0;
                File fileFolder = getApplicationContext().getExternalFilesDir(recipeKey);
                File newRecipeVersionFile = new File(fileFolder, "RecipeVersion.json");
                if (newRecipeVersionFile.exists()) {
                    byte[] bytes2 = new byte[(int)newRecipeVersionFile.length()];
                    try {
                        FileInputStream inn = new FileInputStream(newRecipeVersionFile);
                        inn.read(bytes2);
                        inn.close();
                        String jsonContentt = new String(bytes2);
                        JSONObject cloudRecipeObj = new JSONObject(jsonContentt);

                        JSONArray recipeDetailInfos = cloudRecipeObj.getJSONArray("RecipeDetailInfo");
                        for (int i=0; i<recipeDetailInfos.length(); i++) {
                            // Strictly greater, so among entries sharing the newest stamp the
                            // first one found is kept.
                            if (recipeDetailInfos.getJSONObject(i).getInt("TimeStamp") > tempStamp) {
                                tempStamp = recipeDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                tempAir = Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("AirTemperature"));
                                tempInternal = Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                                latestInternalTemp = tempInternal;
                                latestAirTemp = tempAir;
                                lastTimeStamp = tempStamp;
                            }
                        }

                        // recordTemperature rewrites the local files, redraws, broadcasts the
                        // reading and, for synced cooks, uploads it.
                        recordTemperature(recipeKey, tempInternal + 1.0, tempAir);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1){
                        e1.printStackTrace();
                    }
                }
            }
        });

        // running must be true before start, or the thread's loop test fails at once and it exits.
        running = true;
        new CookTimerThread().start();

        // First chart draw; onResume's refreshDisplay then clears the lists and draws again from
        // the files.
        loadChartData();

        // The first download happens only when the launch extras say SyncCloud is 1; later ones
        // come from cloudReceiver.
        if (syncCloud==1) {
            new Thread(new Runnable() {
                public void run() {
                    downloadRecipeDetail();
                }
            }).start();
        }

    }

    /**
     * Reapplies the keep-screen-on preference, default true, on every resume so a change made on
     * another screen takes effect on return, then does a full refresh.
     */
    @Override
    public void onResume() {
        super.onResume();

        keepScreenOn = sharedPrefs.getBoolean("screenOnDuringCook", true);
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        refreshDisplay();
    }

    /**
     * Clearing running lets the timer loop end after its next wake; unregistering a receiver that
     * is not registered throws IllegalArgumentException, which is logged here rather than
     * crashing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        try {
            unregisterReceiver(refreshReceiver);
            unregisterReceiver(sensorReceiver);
            unregisterReceiver(modifyReceiver);
            unregisterReceiver(cloudReceiver);
            unregisterReceiver(finishReceiver);
        } catch (IllegalArgumentException e){
            Log.d("Tobin", "The receiver has been unregistered. It is unregistered again and therefore throws exception here.");
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_showchart1, menu);
        return true;
    }

    /**
     * Looks up each view field by id in activity_show_chart1; it must run after setContentView,
     * otherwise every lookup returns null.
     */
    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_sc01);
        lineChart = (LineChart) findViewById(R.id.lineChart01);
        meatNameText = (TextView) findViewById(R.id.textView_sc01);
        airTempText = (TextView) findViewById(R.id.textView_sc02);
        internalTempText = (TextView) findViewById(R.id.textView_sc03);
        targetAirTempText = (TextView) findViewById(R.id.textView_sc04);
        targetInternalTempText = (TextView) findViewById(R.id.textView_sc05);
        timeElapsedText = (TextView) findViewById(R.id.textView_sc08);
        timeRemainingText = (TextView) findViewById(R.id.textView_sc09);
        sourceIcon = (ImageView) findViewById(R.id.imageView_sc01);
        lostConnectionIcon = (ImageView) findViewById(R.id.imageView_asc1_fg1);
        animalImage = (ImageView) findViewById(R.id.imageView_asc1_bg1);
        sc11Layout = (LinearLayout) findViewById(R.id.linear_layout_sc11);
        sc12Layout = (LinearLayout) findViewById(R.id.linear_layout_sc12);
        asc1Layout = (LinearLayout) findViewById(R.id.linear_layout_asc1_1);
        plusButton = (Button) findViewById(R.id.button_sc_plus1);
        ambientLabelText = (TextView) findViewById(R.id.textView_sc01_1);
        rssiText = (TextView) findViewById(R.id.textView_sc01_2);
        debugText = (TextView) findViewById(R.id.textView_sc01_temp_debug);
        beaconTimeText = (TextView) findViewById(R.id.textView_sc01_beacon_ts);
        batteryPercentText = (TextView) findViewById(R.id.textView_sc01_batt_p);
        batteryIcon = (ImageView) findViewById(R.id.imageView_asc1_batt_icon);
        colorCodeLayout = (RelativeLayout) findViewById(R.id.rLayout_4color_code_detail1);
    }

    /**
     * Only the modify item acts: it opens ActivityNewMs with this key and a freshly computed
     * source, and getRecordSource may rewrite TempRecordSource.json on the way. Every item returns
     * true, so the toolbar treats all clicks as handled.
     */
    private Toolbar.OnMenuItemClickListener menuClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()){
                case R.id.modify_warning_sc1:
                    Log.d("ModifyClick", "Modify clicked!");
                    Intent intent = new Intent();
                    intent.setClass(ActivityShowChart1.this, ActivityNewMs.class);
                    Bundle myBundle = new Bundle();
                    myBundle.putString("recipekey", recipeKey);
                    myBundle.putInt("datasource", getRecordSource(recipeKey));
                    intent.putExtras(myBundle);
                    startActivity(intent);
                    break;
                default:break;
            }
            return true;
        }
    };  // note: the option is defined in the menu file. Refer to res/menu/menu_showchart1.xml.

    /**
     * The up arrow closes the screen; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Background ticker: once a second it advances the elapsed clock, counts the remaining time
     * down with clamps, and posts both texts unless a chart tap is holding them; every tenth tick
     * it recomputes the link source. It keeps no clock of its own: each tick re-parses the shared
     * timeElapsed string, so when refreshDisplay rewrites that string from the file stamps the
     * timer follows.
     */
    private class CookTimerThread extends Thread
    {
        int elapsedSeconds;
        int totalSeconds;
        int index;
        String elapsedString;
        String remainingString;
        String[] elapsedStringArray;
        /**
         * Ticks since the thread started; a multiple of ten triggers the source check.
         */
        int count = 0;

        public void run()
        {
            while (running)
            {
                try {
                    // The sleep comes first, so the first update lands one second after start.
                    sleep(1000);
                    count ++;
                    if (count % 10 == 0) {
                        // updateSourceIcon reads and may rewrite TempRecordSource.json on this
                        // thread and posts only the view changes.
                        updateSourceIcon();
                    }
                    elapsedString = timeElapsed;
                    remainingString = timeRemaining;
                    elapsedSeconds = 0;
                    totalSeconds = 0;
                    // Splits "H:MM:SS" and sums hours times 3600, minutes times 60 and seconds;
                    // parts beyond the third are ignored. Example: "01:59:59" gives 7199, plus one
                    // tick 7200, written back as "02:00:00".
                    elapsedStringArray = elapsedString.split(":");
                    index=0;
                    for (String s: elapsedStringArray)
                    {
                        if (index == 0) {
                            elapsedSeconds += Integer.parseInt(s)*3600;
                        }
                        else if (index == 1) {
                            elapsedSeconds += Integer.parseInt(s)*60;
                        }
                        else if (index == 2) {
                            elapsedSeconds += Integer.parseInt(s);
                        }
                        index++;
                    }
                    elapsedSeconds ++;
                    // The countdown stops at 0 rather than going negative.
                    if (remainingSeconds > 0) {
                        remainingSeconds --;
                    }

                    // At or past target, by the newest reading or the highest seen, the countdown
                    // is forced to 0. Below target it is held at no less than 90 seconds, which
                    // formats as "00:01", so the clock does not read finished while the food is
                    // short of target.
                    if (latestInternalTemp >= targetInternalTemp || maxInternalTemp >= targetInternalTemp) {
                        remainingSeconds = 0;
                    } else if (latestInternalTemp < targetInternalTemp) {
                        if (remainingSeconds < 90)
                            remainingSeconds = 90;
                    }

                    timeElapsed = String.format("%02d", elapsedSeconds / 3600) + ":" + String.format("%02d", elapsedSeconds % 3600 / 60) + ":" + String.format("%02d", elapsedSeconds % 3600 % 60);

                    // Series 0 shows dashes until the internal reading reaches 30 for unit 0 or 86
                    // for unit 1, the same temperature in both scales; other series always show
                    // HH:MM from the countdown.
                    if (seriesNumber == 0) {
                        if (recipeTempUnit == 0 && latestInternalTemp < 30.0) {
                            timeRemaining = "- - : - -";
                        }
                        else if (recipeTempUnit == 1 && latestInternalTemp < 86.0) {
                            timeRemaining = "- - : - -";
                        }
                        else {
                            timeRemaining = String.format("%02d", remainingSeconds / 3600) + ":" + String.format("%02d", remainingSeconds % 3600 / 60);
                        }
                    }
                    else {
                        timeRemaining = String.format("%02d", remainingSeconds / 3600) + ":" + String.format("%02d", remainingSeconds % 3600 / 60);
                    }

                    // While refreshCountdown is positive the texts are left alone and the counter
                    // drops by one; the strings keep advancing, so the clock jumps to the current
                    // values when the hold ends.
                    if (refreshCountdown <= 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                timeElapsedText.setText(timeElapsed);
                                timeRemainingText.setText(timeRemaining);
                            }
                        });
                    }
                    else {
                        refreshCountdown--;
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on a background thread. Fetches RecipeDetail.json for this key with a GET from the host
     * picked by companyIdentifier, saves it over the local file, and appends the reading count to
     * CloudSignalCheck.txt. For models 3 and 4 it also merges the two series into
     * RecipeDetailForPlot.json; finally it posts refreshDisplay. The body is saved before it is
     * parsed, so a body that fails to parse still replaces the local file.
     */
    private void downloadRecipeDetail() {
        String fileName;
        String suffix = ".json";
        String nameKey = "Recipe";
        URL recipeDetailURL = null;
        HttpURLConnection connection;
        String recipeDetailContent = "";

        File newDetailFolder = getApplicationContext().getExternalFilesDir(recipeKey);
        File recipeDetailGet = new File(newDetailFolder, "RecipeDetail"+suffix);

        // Both hosts share the path layout Recipe/<key>/RecipeDetail.json; only the host differs.
        if (companyIdentifier == 1) {
            fileName = "https://recipes-one.example/"+nameKey+"/"+recipeKey+"/RecipeDetail"+suffix;
        } else {
            fileName = "https://recipes-two.example/"+nameKey+"/"+recipeKey+"/RecipeDetail"+suffix;
        }
        try {
            recipeDetailURL = new URL(fileName);
        } catch (MalformedURLException e1) {
            Log.d("TOBIN", "bad RecipeSetting url for cloud.");
            e1.printStackTrace();
        }

        try {
            connection = (HttpURLConnection)recipeDetailURL.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            InputStream in = connection.getInputStream();
            // Reads UTF-8 lines and rejoins them with "\n", so line endings are normalised and the
            // content is otherwise kept.
            BufferedReader in1 = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String newdata;
            while ((newdata = in1.readLine()) != null) {
                recipeDetailContent += newdata;
                recipeDetailContent += "\n";
            }
            in.close();
            connection.disconnect();

            FileOutputStream out = new FileOutputStream(recipeDetailGet);
            byte[] data = recipeDetailContent.getBytes();
            out.write(data);
            out.close();
            JSONObject got = new JSONObject(recipeDetailContent);
            // The count comes from RecipeDetailInfo when present, else from InternalDetailInfo; a
            // body with neither throws JSONException and takes the failure path.
            logCloudCheck(got.getJSONArray(got.has("RecipeDetailInfo") ? "RecipeDetailInfo" : "InternalDetailInfo").length() + " readings");

            if (modelType == 3 || modelType == 4) {
                JSONObject jsonObject = new JSONObject(recipeDetailContent);
                // Both series are sorted, stripped of near-duplicates and have flat runs
                // interpolated before merging.
                JSONArray recipeInternalDetailInfos = filterInternalSeries(jsonObject.getJSONArray("InternalDetailInfo"));
                JSONArray recipeAirDetailInfos = filterAirSeries(jsonObject.getJSONArray("ExternalDetailInfo"));

                // merge the internal and air series into one list ordered by timestamp
                JSONArray newTempDetailInfos = new JSONArray();
                // Last value seen on each side, carried into entries taken from the other side so
                // every merged entry has both temperatures.
                String internalTemp = "0.0";
                String airTemp = "0.0";
                int internalTimeStamp = 0;
                int airTimeStamp = 0;
                int n=0;
                int m=0;
                int loopCount = 0;
                // If either filtered series is empty no merge happens and an empty
                // RecipeDetailInfo array is written.
                if (recipeInternalDetailInfos.length() > 0 && recipeAirDetailInfos.length() > 0) {
                    while (n < recipeInternalDetailInfos.length() || m < recipeAirDetailInfos.length()) {
                        loopCount++;
                        // The first step pairs the first reading of each series under the later of
                        // their two stamps, so the merged list starts only once both sides have a
                        // value. Example: internal first at 100 and air first at 150 give a first
                        // entry at 150 holding both first values.
                        if (n == 0 && m == 0) {
                            JSONObject newObject = new JSONObject();
                            if (recipeInternalDetailInfos.getJSONObject(n).getInt("TimeStamp") >= recipeAirDetailInfos.getJSONObject(m).getInt("TimeStamp")) {
                                newObject.put("TimeStamp", recipeInternalDetailInfos.getJSONObject(n).getInt("TimeStamp"));
                            }
                            else {
                                newObject.put("TimeStamp", recipeAirDetailInfos.getJSONObject(m).getInt("TimeStamp"));
                            }
                            newObject.put("InternalTemperature", recipeInternalDetailInfos.getJSONObject(n).getString("InternalTemperature"));
                            newObject.put("AirTemperature", recipeAirDetailInfos.getJSONObject(m).getString("AirTemperature"));
                            newTempDetailInfos.put(newObject);

                            internalTimeStamp = recipeInternalDetailInfos.getJSONObject(n).getInt("TimeStamp");
                            airTimeStamp = recipeAirDetailInfos.getJSONObject(m).getInt("TimeStamp");
                            internalTemp = recipeInternalDetailInfos.getJSONObject(n).getString("InternalTemperature");
                            airTemp = recipeAirDetailInfos.getJSONObject(m).getString("AirTemperature");

                            n++; m++;

                            // 999999999 marks a series as exhausted: being larger than any real
                            // stamp, it makes the other series win every later comparison.
                            if (n >= recipeInternalDetailInfos.length()) {
                                internalTimeStamp = 999999999;
                            }
                            if (m >= recipeAirDetailInfos.length()) {
                                airTimeStamp = 999999999;
                            }
                        }
                        else {
                            // Example: internal stamps 100, 160 and air stamps 100, 130, 200 merge
                            // to 100 with both firsts, 130 with air's second and internal's first,
                            // 160 with internal's second and air's second, then 200 with air's
                            // third and internal's second once internal is exhausted.
                            JSONObject newObject = new JSONObject();

                            // Stamps are re-read only for series not yet exhausted; an exhausted
                            // one keeps the marker.
                            if (n < recipeInternalDetailInfos.length()) {
                                internalTimeStamp = recipeInternalDetailInfos.getJSONObject(n).getInt("TimeStamp");
                            }

                            if (m < recipeAirDetailInfos.length()) {
                                airTimeStamp = recipeAirDetailInfos.getJSONObject(m).getInt("TimeStamp");
                            }

                            // Equal stamps combine into one entry and advance both sides.
                            if (internalTimeStamp == airTimeStamp) {
                                newObject.put("TimeStamp", internalTimeStamp);
                                newObject.put("InternalTemperature", recipeInternalDetailInfos.getJSONObject(n).getString("InternalTemperature"));
                                newObject.put("AirTemperature", recipeAirDetailInfos.getJSONObject(m).getString("AirTemperature"));
                                newTempDetailInfos.put(newObject);
                                internalTemp = recipeInternalDetailInfos.getJSONObject(n).getString("InternalTemperature");
                                airTemp = recipeAirDetailInfos.getJSONObject(m).getString("AirTemperature");
                                n++; m++;

                                if (n >= recipeInternalDetailInfos.length()) {
                                    internalTimeStamp = 999999999;
                                }
                                if (m >= recipeAirDetailInfos.length()) {
                                    airTimeStamp = 999999999;
                                }
                            }
                            else if (internalTimeStamp < airTimeStamp) {
                                // The earlier side supplies the stamp and its reading, and the
                                // other side contributes its last value.
                                newObject.put("TimeStamp", internalTimeStamp);
                                newObject.put("InternalTemperature", recipeInternalDetailInfos.getJSONObject(n).getString("InternalTemperature"));
                                newObject.put("AirTemperature", airTemp);
                                newTempDetailInfos.put(newObject);
                                internalTemp = recipeInternalDetailInfos.getJSONObject(n).getString("InternalTemperature");
                                n++;
                                if (n >= recipeInternalDetailInfos.length()) {
                                    internalTimeStamp = 999999999;
                                }
                            }
                            else {
                                newObject.put("TimeStamp", airTimeStamp);
                                newObject.put("InternalTemperature", internalTemp);
                                newObject.put("AirTemperature", recipeAirDetailInfos.getJSONObject(m).getString("AirTemperature"));
                                newTempDetailInfos.put(newObject);
                                airTemp = recipeAirDetailInfos.getJSONObject(m).getString("AirTemperature");
                                m++;
                                if (m >= recipeAirDetailInfos.length()) {
                                    airTimeStamp = 999999999;
                                }
                            }
                        }

                        // The count caps the merge at 5000 passes; each pass writes one entry, so
                        // the plot file holds at most 5000 entries.
                        if (loopCount > 5000) {
                            break;
                        }
                    }
                }

                // Written in the same RecipeDetailInfo shape as the combined files of models 0 and
                // 2, with both temperatures in every entry.
                JSONObject rootDetailObject = new JSONObject();
                rootDetailObject.put("RecipeDetailInfo", newTempDetailInfos);

                File localFile = new File(newDetailFolder, "RecipeDetailForPlot"+suffix);
                FileOutputStream out1 = new FileOutputStream(localFile);
                byte[] data1 = rootDetailObject.toString().getBytes();
                out1.write(data1);
                out1.close();

            }

            // refreshDisplay touches views, so it is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshDisplay();
                }
            });

        } catch (JSONException e1) {
            // Parse and network failures go to the console and to CloudSignalCheck.txt, and the
            // screen is not refreshed.
            e1.printStackTrace();
            logCloudCheck("failed: " + e1);
        } catch (IOException e1){
            e1.printStackTrace();
            logCloudCheck("failed: " + e1);
        }
    }

    /** Adds this check of the cloud to the cook's CloudSignalCheck.txt, which DisplayDebugInfo1Activity shows. */
    private void logCloudCheck(String answer) {
        // Writes the whole file back as its previous contents plus one line stamped with Date's
        // default text form, so it grows by one line per download attempt; called from the
        // download thread.
        File file = new File(getApplicationContext().getExternalFilesDir(recipeKey), "CloudSignalCheck.txt");
        GetNowCookingService.writeFile(file, GetNowCookingService.readFile(file) + new Date() + " cloud: " + answer + "\n");
    }

    /**
     * Shows the time since cook start in brackets as H:MM:SS, for example 4000 seconds as
     * "(01:06:40)". Receivers call it when a signal for this key arrives, so it shows how far into
     * the cook that signal came.
     */
    private void updateBeaconTime() {
        int time_now = (int) (System.currentTimeMillis() / 1000L - 1483228800);
        int beaconStamp = time_now - initialTimeStamp;
        beaconTimeText.setText("(" + String.format("%02d", beaconStamp / 3600) + ":" + String.format("%02d", beaconStamp % 3600 / 60) + ":" + String.format("%02d", beaconStamp % 3600 % 60) + ")");
    }

    /**
     * Appends a reading taken now: extends RecipeDetail.json, rebuilds RecipeVersion.json around
     * it, redraws, broadcasts it on needToSendTempAction, and, when Recipe_all.json marks the key
     * as synced, queues and posts it. Files get the temperatures in Double's default text form,
     * such as 56.0, while the upload gets one decimal.
     */
    private void recordTemperature(String key, double internalTemp, double airTemp) {
        File newRecipeFolder = getApplicationContext().getExternalFilesDir(key);
        File localFile = new File(newRecipeFolder, "RecipeDetail.json");
        File localFileVersion = new File(newRecipeFolder, "RecipeVersion.json");
        int timeStamp;
        int recipeVersion = 0;
        String timeStampText;
        // Stamp in the shifted-seconds clock used by every file.
        timeStamp = (int) (System.currentTimeMillis()/1000 - 1483228800);
        timeStampText = Long.valueOf(timeStamp).toString();
        int initStamp = 0;
        int RTstamp = 0;

        // Only files with a RecipeDetailInfo array are extended; a file with separate internal and
        // external arrays throws JSONException, which is swallowed, leaving the file unchanged.
        if (localFile.exists()) {
            byte[] bytes = new byte[(int)localFile.length()];
            try {
                FileInputStream in = new FileInputStream(localFile);
                in.read(bytes);
                in.close();
                String jsonContent = new String(bytes);
                JSONObject rootObject = new JSONObject(jsonContent);
                JSONArray recipeDetailInfos = rootObject.getJSONArray("RecipeDetailInfo");

                // The JSON text is assembled by hand: every old entry is copied in order with
                // TimeStamp as a number and both temperatures as strings, and top-level keys other
                // than RecipeDetailInfo are not carried over.
                StringBuilder newRecipeDetail = new StringBuilder();
                newRecipeDetail.append("{\n\t\"RecipeDetailInfo\":[\n");

                for (int i=0; i<recipeDetailInfos.length(); i++) {
                    JSONObject newObject = recipeDetailInfos.getJSONObject(i);
                    newRecipeDetail.append("\t\t{\n");
                    newRecipeDetail.append("\t\t\t\"TimeStamp\":" + (newObject.getInt("TimeStamp")) + ",\n");
                    newRecipeDetail.append("\t\t\t\"AirTemperature\":\"" + (newObject.getString("AirTemperature")) +"\",\n");
                    newRecipeDetail.append("\t\t\t\"InternalTemperature\":\"" + (newObject.getString("InternalTemperature")) + "\"\n");
                    newRecipeDetail.append("\t\t},\n");
                }
                // The new reading goes last, without a trailing comma, before the array and object
                // are closed.
                newRecipeDetail.append("\t\t{\n");
                newRecipeDetail.append("\t\t\t\"TimeStamp\":" + timeStampText + ",\n");
                newRecipeDetail.append("\t\t\t\"AirTemperature\":\"" + airTemp + "\",\n");
                newRecipeDetail.append("\t\t\t\"InternalTemperature\":\"" + internalTemp + "\"\n");
                newRecipeDetail.append("\t\t}\n");
                newRecipeDetail.append("\t]\n}");

                FileOutputStream out = new FileOutputStream(localFile);
                out.write(newRecipeDetail.toString().getBytes());
                out.close();

                Log.d("Tobin", "Record logged! Timestamp: " + timeStampText);
            } catch (JSONException e1) {
            } catch (IOException e1){
            }
        }

        // RecipeVersion.json is rebuilt from scratch, so keys such as MINRemaining, BatteryVoltage
        // and InChargerFlag are not written back.
        if (localFileVersion.exists()) {
            byte[] bytes2 = new byte[(int)localFileVersion.length()];
            try {
                FileInputStream inn = new FileInputStream(localFileVersion);
                inn.read(bytes2);
                inn.close();
                String jsonContentt = new String(bytes2);
                JSONObject cloudRecipeObj = new JSONObject(jsonContentt);
                // The version rises by one and the start stamp is kept, while the target stamp
                // read from this file is replaced by start plus TimeToCook from
                // RecipeSetting.json. Example: start 5000 and TimeToCook 7200 give a target of
                // 12200. RecipeDetailInfo then holds only the new reading.
                recipeVersion = cloudRecipeObj.getInt("RecipeVersion");
                initStamp = cloudRecipeObj.getInt("InitialTimeStamp");
                RTstamp = cloudRecipeObj.getInt("TargetTimeStamp");

                File recipeSetting = new File(newRecipeFolder, "RecipeSetting.json");
                int length = (int)recipeSetting.length();
                byte[] bytes = new byte[length];
                FileInputStream in = new FileInputStream(recipeSetting);
                in.read(bytes);
                in.close();
                String jsonContent = new String(bytes);
                JSONObject rootObject = new JSONObject(jsonContent);
                RTstamp = initStamp + rootObject.getInt("TimeToCook");
                FileOutputStream out = new FileOutputStream(localFileVersion);
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append("{\n\t\"RecipeVersion\":"+(recipeVersion+1)+",\n");
                strBuilder.append("\t\"InitialTimeStamp\":"+initStamp+",\n");
                strBuilder.append("\t\"TargetTimeStamp\":"+RTstamp+",\n");
                strBuilder.append("\t\"RecipeDetailInfo\":[\n");
                strBuilder.append("\t\t{\n");
                strBuilder.append("\t\t\t\"TimeStamp\":"+timeStampText+",\n");
                strBuilder.append("\t\t\t\"AirTemperature\":\""+airTemp+"\",\n");
                strBuilder.append("\t\t\t\"InternalTemperature\":\""+internalTemp+"\"\n");
                strBuilder.append("\t\t}\n");
                strBuilder.append("\t]\n}");
                out.write(strBuilder.toString().getBytes());
                out.close();
            } catch (JSONException e1) {
                Log.d("Tobin", "Parsing json file error.");
            } catch (IOException e1){
            }
        }

        // The redraw follows the file writes so the new reading shows at once; the broadcast then
        // carries key, stamp and both temperatures to any receiver of that action.
        refreshDisplay();
        Intent myIntent = new Intent(needToSendTempAction);
        Bundle myBundle = new Bundle();
        myBundle.putString("RecipeKey", key);
        myBundle.putInt("TimeStamp", timeStamp);
        myBundle.putDouble("AirTemperature", airTemp);
        myBundle.putDouble("InternalTemperature", internalTemp);
        myIntent.putExtras(myBundle);
        sendBroadcast(myIntent);

        // Upload happens only if Recipe_all.json lists this key with Sync 1; a missing or
        // unparsable file leaves this false and skips the upload.
        boolean loginMode = false;

        File recipeAll = getApplicationContext().getExternalFilesDir(null);
        File recipeAllFile = new File(recipeAll, "Recipe_all.json");
        if (recipeAllFile.exists()) {
            byte[] bytes2 = new byte[(int)recipeAllFile.length()];
            try {
                FileInputStream inn = new FileInputStream(recipeAllFile);
                inn.read(bytes2);
                inn.close();
                String jsonContentt = new String(bytes2);
                JSONObject cloudAllObj = new JSONObject(jsonContentt);
                JSONArray cloudAllObject = cloudAllObj.getJSONArray("Recipe");
                for (int i=0; i<cloudAllObject.length(); i++) {
                    Log.d("Tobin", "RecipeKey is " + cloudAllObject.getJSONObject(i).getString("RecipeKey") +
                            ", and Sync is " + cloudAllObject.getJSONObject(i).getInt("Sync"));
                    if ((cloudAllObject.getJSONObject(i).getString("RecipeKey").equals(key))
                            && (cloudAllObject.getJSONObject(i).getInt("Sync")==1)) {
                        loginMode = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e){
                e.printStackTrace();
            }
        }

        Log.d("Tobin", "Sync is --> "+loginMode);
        boolean recipeKeyExists = false;

        // If the queue already has an entry for this key the reading is appended and the entry's
        // version set to the file version plus one; otherwise a new entry is added with version,
        // start and target taken from RecipeVersion.json, or 0 when that file was absent. The
        // whole queue, for every key, goes out as UpdateRecipeDetailInfo.
        if (loginMode) {
            JSONObject dataToPost = new JSONObject();
            for (int i=0; i<pendingDetailInfo.length(); i++) {
                try {
                    if (pendingDetailInfo.getJSONObject(i).getString("RecipeKey").equals(key)) {
                        JSONArray detailOfThisKey = pendingDetailInfo.getJSONObject(i).getJSONArray("RecipeDetailInfo");
                        JSONObject newRecord = new JSONObject();
                        pendingDetailInfo.getJSONObject(i).put("RecipeVersion", recipeVersion+1);
                        // Parsing the text form back gives the same int as timeStamp.
                        newRecord.put("TimeStamp", Integer.parseInt(timeStampText));
                        newRecord.put("AirTemperature", String.format("%.1f", airTemp));
                        newRecord.put("InternalTemperature", String.format("%.1f", internalTemp));
                        detailOfThisKey.put(newRecord);
                        dataToPost.put("UpdateRecipeDetailInfo", pendingDetailInfo);
                        Log.d("TOBIN", "UPDATE_DETAIL: " + dataToPost.toString());
                        recipeKeyExists = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!recipeKeyExists) {
                try {
                    JSONObject word2 = new JSONObject();
                    word2.put("TimeStamp", Integer.parseInt(timeStampText));
                    word2.put("AirTemperature", String.format("%.1f", airTemp));
                    word2.put("InternalTemperature", String.format("%.1f", internalTemp));
                    JSONArray words = new JSONArray();
                    words.put(word2);

                    JSONObject recipeObj = new JSONObject();
                    recipeObj.put("RecipeKey", key);
                    recipeVersion = recipeVersion + 1;
                    recipeObj.put("RecipeVersion", recipeVersion);
                    recipeObj.put("InitialTimeStamp", initStamp);
                    recipeObj.put("TargetTimeStamp", RTstamp);
                    recipeObj.put("RecipeDetailInfo", words);
                    pendingDetailInfo.put(recipeObj);

                    dataToPost.put("UpdateRecipeDetailInfo", pendingDetailInfo);
                    Log.d("TOBIN", "UPDATE_DETAIL: " + dataToPost.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            String postUrl = "";
            String apiName = "UpdateRecipeDetailInfo";
            if (companyIdentifier == 1) {
                postUrl = "https://api-one.example/"+apiName;
            } else {
                postUrl = "https://api-two.example/"+apiName;
            }
            // Shared request queue from VolleyQueueHolder; Volley delivers the callbacks below on
            // the main thread.
            RequestQueue requestQueue = VolleyQueueHolder.getInstance(this).getRequestQueue();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(postUrl, dataToPost,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("Tobin", "Volley response --> " + response.toString());
                            try {
                                // Only Result 1 empties the queue; any other Result, or a network
                                // error, keeps it for the next post.
                                if (response.getInt("Result") == 1) {
                                    Log.d("Tobin", "Temperatures update to cloud success.");
                                    pendingDetailInfo = new JSONArray();
                                }
                                else {
                                    Log.d("Tobin", "Temperatures update to cloud failed.");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Tobin", "There is a volley error --> " + error.toString());
                }
            }) {
            };

            // No caching and a 20 second timeout with zero retries, so a failed post is retried
            // only when the next reading is recorded.
            jsonObjectRequest.setShouldCache(false);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
            requestQueue.add(jsonObjectRequest);
            Log.d("Tobin", "Volley post --> " + dataToPost.toString());

        }   // end of if (loginMode)

    }

    /**
     * Sets the battery image, percent text and RSSI text. A percent outside 0 to 100 shows the
     * full image and leaves the text and batteryPercent untouched. Flag 1 picks from the plain
     * image set by rising thresholds; other flags pick the c-suffixed set by falling thresholds,
     * or for model 4 a single image. Inside the range the image depends only on the percent,
     * whatever the voltage branch.
     */
    private void updateBatteryIcon(double vol, int rssi, int percent, int inCharging) {
        Log.d("RSSI", "Rssi3: "+vol+", "+rssi);

        // Above 4.9 volts the icon is hidden, but the rest still runs, so the image behind the
        // hidden view is still updated.
        if (vol > 4.9) {
            batteryIcon.setVisibility(View.INVISIBLE);
        }
        else {
            batteryIcon.setVisibility(View.VISIBLE);
        }

        if (percent < 0 || percent > 100) {
            batteryIcon.setImageResource(R.drawable.battery_c6);
        }
        else {
            // Example with flag 1: percent 50 passes the 15 and 40 tests and stops at 65, giving
            // battery_c3 and "50%".
            if (inCharging == 1) {
                if (vol > 900 && percent > 900) {
                    batteryIcon.setImageResource(R.drawable.battery_c6);
                }
                else if (vol > 900.0) {
                    if (percent <= 5) {
                        batteryIcon.setImageResource(R.drawable.battery_c0);
                    }
                    else if (percent <= 15) {
                        batteryIcon.setImageResource(R.drawable.battery_c1);
                    }
                    else if (percent <= 40) {
                        batteryIcon.setImageResource(R.drawable.battery_c2);
                    }
                    else if (percent <= 65) {
                        batteryIcon.setImageResource(R.drawable.battery_c3);
                    }
                    else if (percent <= 80) {
                        batteryIcon.setImageResource(R.drawable.battery_c4);
                    }
                    else if (percent <= 90) {
                        batteryIcon.setImageResource(R.drawable.battery_c5);
                    }
                    else {
                        batteryIcon.setImageResource(R.drawable.battery_c6);
                    }

                    batteryPercentText.setText(percent+"%");
                } else {
                    if (percent > 900) {
                        batteryIcon.setImageResource(R.drawable.battery_c6);
                    }
                    else {
                        if (percent <= 5) {
                            batteryIcon.setImageResource(R.drawable.battery_c0);
                        }
                        else if (percent <= 15) {
                            batteryIcon.setImageResource(R.drawable.battery_c1);
                        }
                        else if (percent <= 40) {
                            batteryIcon.setImageResource(R.drawable.battery_c2);
                        }
                        else if (percent <= 65) {
                            batteryIcon.setImageResource(R.drawable.battery_c3);
                        }
                        else if (percent <= 80) {
                            batteryIcon.setImageResource(R.drawable.battery_c4);
                        }
                        else if (percent <= 90) {
                            batteryIcon.setImageResource(R.drawable.battery_c5);
                        }
                        else {
                            batteryIcon.setImageResource(R.drawable.battery_c6);
                        }

                        batteryPercentText.setText(percent + "%");
                    }
                }

                batteryPercent = percent;
            } else {
                // Model 4 with flag not 1 shows one fixed image and does not update the percent
                // text.
                if (modelType == 4) {
                    batteryIcon.setImageResource(R.drawable.p840_incharge1);
                }
                else {
                    if (vol > 900 && percent > 900) {
                        batteryIcon.setImageResource(R.drawable.battery_c6c);
                    }
                    else if (vol > 900.0) {
                        // Example: percent 50 fails 95, 80 and 65 and meets 40, giving
                        // battery_c3c.
                        if (percent >= 95) {
                            batteryIcon.setImageResource(R.drawable.battery_c6c);
                        }
                        else if (percent >= 80) {
                            batteryIcon.setImageResource(R.drawable.battery_c5c);
                        }
                        else if (percent >= 65) {
                            batteryIcon.setImageResource(R.drawable.battery_c4c);
                        }
                        else if (percent >= 40) {
                            batteryIcon.setImageResource(R.drawable.battery_c3c);
                        }
                        else if (percent >= 15) {
                            batteryIcon.setImageResource(R.drawable.battery_c2c);
                        }
                        else {
                            batteryIcon.setImageResource(R.drawable.battery_c1c);
                        }
                        batteryPercentText.setText(percent+"%");
                    } else {
                        if (percent > 900) {
                            batteryIcon.setImageResource(R.drawable.battery_c6c);
                        }
                        else {
                            if (percent >= 95) {
                                batteryIcon.setImageResource(R.drawable.battery_c6c);
                            }
                            else if (percent >= 80) {
                                batteryIcon.setImageResource(R.drawable.battery_c5c);
                            }
                            else if (percent >= 65) {
                                batteryIcon.setImageResource(R.drawable.battery_c4c);
                            }
                            else if (percent >= 40) {
                                batteryIcon.setImageResource(R.drawable.battery_c3c);
                            }
                            else if (percent >= 15) {
                                batteryIcon.setImageResource(R.drawable.battery_c2c);
                            }
                            else {
                                batteryIcon.setImageResource(R.drawable.battery_c1c);
                            }
                            batteryPercentText.setText(percent + "%");
                        }
                    }
                }

                batteryPercent = percent;
            }
        }

        // An RSSI above 900 is the no-signal marker and shows dashes; refreshDisplay passes 901
        // for that reason.
        if (rssi > 900) {
            rssiText.setText("RSSI: --- dBm");
        }
        else {
            rssiText.setText("RSSI: " + String.format("%d",rssi) + "dBm");
        }
    }

    /**
     * Main redraw, run on the UI thread from onResume, the receivers, the download thread's post
     * and recordTemperature. It rereads RecipeVersion.json for battery, times, newest readings and
     * status tint, rebuilds the chart from RecipeDetail.json, then reapplies the colour strip from
     * RecipeSetting.json. Each file is handled in its own try, so a failure in one leaves that
     * part of the screen as it was.
     */
    private void refreshDisplay() {
        File externalFilesDir = getApplicationContext().getExternalFilesDir(recipeKey);
        File localRecipeVersion = new File(externalFilesDir, "RecipeVersion.json");
        if (localRecipeVersion.exists()) {
            byte[] bytes = new byte[(int)localRecipeVersion.length()];
            try {
                FileInputStream in = new FileInputStream(localRecipeVersion);
                in.read(bytes);
                in.close();
                String jsonContent = new String(bytes);
                JSONObject cloudRecipeObj = new JSONObject(jsonContent);

                // Battery data from this file is used only when both keys are present; 901 hides
                // the RSSI since the file carries no signal value.
                if (cloudRecipeObj.has("BatteryVoltage") && cloudRecipeObj.has("InChargerFlag")) {
                    double vol2 = cloudRecipeObj.getDouble("BatteryVoltage");
                    int inChargingFlag2 = cloudRecipeObj.getInt("InChargerFlag");
                    updateBatteryIcon(vol2, 901, voltageToPercent(vol2), inChargingFlag2);
                }

                int time_now = (int) (System.currentTimeMillis() / 1000L - 1483228800);
                int initialTimeStamp = cloudRecipeObj.getInt("InitialTimeStamp");
                int targetTimeStamp = cloudRecipeObj.getInt("TargetTimeStamp");
                // The extra second makes this elapsed value one second ahead of the plain
                // difference.
                int timeDiff = time_now - initialTimeStamp + 1;
                String timeElapsed2 = String.format("%02d", timeDiff / 3600) + ":" + String.format("%02d", timeDiff % 3600 / 60) + ":" + String.format("%02d", timeDiff % 3600 % 60);

                // Here the MINRemaining floor comes first and 60 seconds are added only to a
                // positive result. Example: target minus now of 100 becomes 160, shown "00:02";
                // -30 with no MINRemaining shows "00:00" and sets the countdown to 0.
                int diff_time = (int) (targetTimeStamp - time_now);
                int minRemaining = 0;
                if (cloudRecipeObj.has("MINRemaining")) {
                    minRemaining = cloudRecipeObj.getInt("MINRemaining");
                }
                if (diff_time < minRemaining) {
                    diff_time = minRemaining;
                }

                String timeRemaining2;
                if (diff_time > 0) {
                    diff_time += 60;
                    timeRemaining2 = String.format("%02d", diff_time / 3600) + ":" + String.format("%02d", diff_time % 3600 / 60);
                    remainingSeconds = diff_time;
                }
                else {
                    timeRemaining2 = "00:00";
                    remainingSeconds = 0;
                }

                double tempInternal = 0.0;
                double tempAir = 0.0;
                // Models 0 and 2: the entry with the newest stamp gives both temperatures. Air at
                // or below 0.01 for unit 0, or 33.01 for unit 1, is not copied into latestAirTemp,
                // which keeps the last good value for display, while tempAir still holds the raw
                // value for the threshold checks below.
                if (modelType == 0 || modelType == 2) {
                    JSONArray recipeDetailInfos = cloudRecipeObj.getJSONArray("RecipeDetailInfo");
                    int temp = 0;
                    for (int i = 0; i < recipeDetailInfos.length(); i++) {
                        if (recipeDetailInfos.getJSONObject(i).getInt("TimeStamp") > temp) {
                            temp = recipeDetailInfos.getJSONObject(i).getInt("TimeStamp");
                            tempAir = Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("AirTemperature"));
                            tempInternal = Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                            latestInternalTemp = tempInternal;
                            if (recipeTempUnit == 0) {
                                if (tempAir > 0.01) {
                                    latestAirTemp = tempAir;
                                }
                            } else {
                                if (tempAir > 33.01) {
                                    latestAirTemp = tempAir;
                                }
                            }
                            lastTimeStamp = temp;
                        }
                    }
                }
                else {
                    // Other models: the newest entry of each array is found separately and
                    // lastTimeStamp takes the later stamp; an empty array leaves its temperature
                    // at 0.0.
                    JSONArray recipeInternalDetailInfos = cloudRecipeObj.getJSONArray("InternalDetailInfo");
                    JSONArray recipeExternalDetailInfos = cloudRecipeObj.getJSONArray("ExternalDetailInfo");
                    int temp1=0;
                    int temp2=0;
                    int len1 = recipeInternalDetailInfos.length();
                    int len2 = recipeExternalDetailInfos.length();
                    if (len1 > 0) {
                        for (int i = 0; i < len1; i++) {
                            if (temp1 < recipeInternalDetailInfos.getJSONObject(i).getInt("TimeStamp")) {
                                temp1 = recipeInternalDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                tempInternal = Double.parseDouble(recipeInternalDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                            }
                        }
                    }

                    if (len2 > 0) {
                        for (int i = 0; i < len2; i++) {
                            if (temp2 < recipeExternalDetailInfos.getJSONObject(i).getInt("TimeStamp")) {
                                temp2 = recipeExternalDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                tempAir = Double.parseDouble(recipeExternalDetailInfos.getJSONObject(i).getString("AirTemperature"));
                            }
                        }
                    }

                    latestInternalTemp = tempInternal;
                    if (recipeTempUnit == 0) {
                        if (tempAir > 0.01) {
                            latestAirTemp = tempAir;
                        }
                    } else {
                        if (tempAir > 33.01) {
                            latestAirTemp = tempAir;
                        }
                    }

                    if (temp1 > temp2) {
                        lastTimeStamp = temp1;
                    }
                    else {
                        lastTimeStamp = temp2;
                    }

                }

                // Remaining-text overrides: at or above target it reads "00:00"; below target with
                // the countdown at 0 it reads "00:01" so it does not look finished.
                if (tempInternal >= targetInternalTemp) {
                    timeRemaining2 = "00:00";
                }
                else if (remainingSeconds == 0) {
                    timeRemaining2 = "00:01";
                }

                // update cook status layout
                if (tempInternal >= targetInternalTemp) {
                    sc11Layout.setBackgroundColor(Color.argb(180,255,30,70));
                    sc12Layout.setBackgroundColor(Color.argb(180,255,30,70));
                    asc1Layout.setBackgroundColor(Color.argb(180,255,30,70));
                    meatNameText.setText(meatName);
                }
                else if (tempInternal >= earlyWarning) {
                    sc11Layout.setBackgroundColor(Color.argb(180,255,170,230));
                    sc12Layout.setBackgroundColor(Color.argb(180,255,170,230));
                    asc1Layout.setBackgroundColor(Color.argb(180,255,170,230));
                }
                else {
                    // Unlike onCreate, the below-warning case clears the layouts to fully
                    // transparent, so a tint goes away once the temperature drops or the target is
                    // raised.
                    sc11Layout.setBackgroundColor(Color.argb(0,255,255,255));
                    sc12Layout.setBackgroundColor(Color.argb(0,255,255,255));
                    asc1Layout.setBackgroundColor(Color.argb(0,255,255,255));
                    meatNameText.setText(""+meatName);
                }

                // update image
                if (seriesNumber > 0 && seriesNumber < 22) {
                    // seriesNumber is set only in onCreate, so this picks the same picture on
                    // every refresh.
                    animalImage.setImageResource(R.drawable.cow_400);
                }
                else if (seriesNumber > 21 && seriesNumber < 48) {
                    animalImage.setImageResource(R.drawable.chicken_400);
                }
                else if (seriesNumber > 47 && seriesNumber < 63) {
                    animalImage.setImageResource(R.drawable.pig_400);
                }
                else if (seriesNumber > 62 && seriesNumber < 74) {
                    animalImage.setImageResource(R.drawable.sheep_400);
                }
                else if (seriesNumber > 73 && seriesNumber < 86) {
                    animalImage.setImageResource(R.drawable.wholefish_400);
                }
                else {
                    animalImage.setImageResource(R.drawable.cow_400);
                }

                // Assigning the shared string resynchronises the timer thread's clock with the
                // file stamps.
                timeElapsed = timeElapsed2;

                // update remaining time
                if (seriesNumber == 0) {
                    if (recipeTempUnit == 0 && latestInternalTemp < 30.0) {
                        timeRemaining = "- - : - -";
                    }
                    else if (recipeTempUnit == 1 && latestInternalTemp < 86.0) {
                        timeRemaining = "- - : - -";
                    }
                    else {
                        timeRemaining = timeRemaining2;
                    }
                }
                else {
                    timeRemaining = timeRemaining2;
                }

                // Once the highest internal reading has reached target, "00:00" overrides both the
                // dashes and the countdown.
                if (maxInternalTemp >= targetInternalTemp) {
                    timeRemaining = "00:00";
                }
                timeRemainingText.setText(timeRemaining);

                // Both values exactly 0.0 are treated as no readings, for example an array with no
                // entries, and show dashes.
                if (tempInternal == 0.0 && tempAir == 0.0) {
                    if (temperatureUnit == 0) {
                        airTempText.setText(" - °");
                        internalTempText.setText(" - °");
                    } else {
                        airTempText.setText(" - °");
                        internalTempText.setText(" - °");
                    }
                } else {
                    // Same unit rules as onCreate, but air uses latestAirTemp, the last good
                    // value, and internal uses the newest reading; the target air text is not
                    // touched here.
                    if (temperatureUnit == recipeTempUnit) {
                        if (recipeTempUnit == 0) {
                            airTempText.setText(String.format("%d", (int) (adjustTemperature(recipeTempUnit, tempInternal, latestAirTemp) + 0.6)) + "°");
                            internalTempText.setText(String.format("%.1f", tempInternal) + "°");
                            targetInternalTempText.setText(targetInternalTemp + "°");
                        } else {
                            airTempText.setText(String.format("%d", (int) adjustTemperature(recipeTempUnit, tempInternal, latestAirTemp)) + "°");
                            internalTempText.setText(String.format("%d", (int) tempInternal) + "°");
                            targetInternalTempText.setText(targetInternalTemp + "°");
                        }
                    } else if (temperatureUnit == 0) {
                        if (recipeTempUnit == 0) {
                            airTempText.setText(String.format("%d", (int) (adjustTemperature(recipeTempUnit, tempInternal, latestAirTemp) + 0.6)) + "°");
                            internalTempText.setText(String.format("%.1f", tempInternal) + "°");
                            targetInternalTempText.setText(targetInternalTemp + "°");
                        } else {
                            int alternatedAirTemp = toCelsiusWithOffset(adjustTemperature(recipeTempUnit, tempInternal, latestAirTemp));
                            double alternatedInternalTemp = toCelsiusHalf(tempInternal);
                            double alternatedTargetInternalTemp = toCelsiusHalf(targetInternalTemp);

                            airTempText.setText(String.format("%d", alternatedAirTemp) + "°");
                            internalTempText.setText(String.format("%.1f", alternatedInternalTemp) + "°");
                            targetInternalTempText.setText(String.format("%.1f", alternatedTargetInternalTemp) + "°");
                        }
                    } else {
                        if (recipeTempUnit == 0) {
                            int alternatedAirTemp = toFahrenheit(adjustTemperature(recipeTempUnit, tempInternal, latestAirTemp));
                            int alternatedInternalTemp = toFahrenheit(tempInternal);
                            int alternatedTargetInternalTemp = toFahrenheit(targetInternalTemp);

                            airTempText.setText(String.format("%d", alternatedAirTemp) + "°");
                            internalTempText.setText(String.format("%d", alternatedInternalTemp) + "°");
                            targetInternalTempText.setText(String.format("%d", alternatedTargetInternalTemp) + "°");
                        } else {
                            airTempText.setText(String.format("%d", (int) adjustTemperature(recipeTempUnit, tempInternal, latestAirTemp)) + "°");
                            internalTempText.setText(String.format("%d", (int) tempInternal) + "°");
                            targetInternalTempText.setText(targetInternalTemp + "°");
                        }
                    }

                    if (recipeTempUnit == 0) {
                        if (tempInternal <= 0.6 && tempInternal >= -0.6) {
                            if (temperatureUnit == 0) {
                                internalTempText.setText("0.0°");
                            }
                            else {
                                internalTempText.setText("32°");
                            }
                        }
                        if (tempAir <= 0.6 && tempAir >= -0.6) {
                            if (temperatureUnit == 0) {
                                airTempText.setText("0.0°");
                            }
                            else {
                                airTempText.setText("32°");
                            }
                        }
                    } else {
                        if (tempInternal <= 32.0 && tempInternal >= 31.0) {
                            if (temperatureUnit == 0) {
                                internalTempText.setText("0.0°");
                            }
                            else {
                                internalTempText.setText("32°");
                            }
                        }
                        if (tempAir <= 32.0 && tempAir >= 31.0) {
                            if (temperatureUnit == 0) {
                                airTempText.setText("0.0°");
                            }
                            else {
                                airTempText.setText("32°");
                            }
                        }
                    }
                }

                // Final thresholds on the raw newest values, not latestAirTemp: unit 0 shows
                // dashes at or below -2.9, unit 1 at or below 26.1, and the freezing bands are
                // applied again.
                if (recipeTempUnit == 0) {
                    if (tempAir <= -2.9) {
                        airTempText.setText(" - °");
                    }
                    else if (tempAir <= 0.6 && tempAir >= -0.6) {
                        if (temperatureUnit == 0) {
                            airTempText.setText("0.0°");
                        }
                        else {
                            airTempText.setText("32°");
                        }
                    }

                    if (tempInternal <= -2.9) {
                        internalTempText.setText(" - °");
                    }
                    else if (tempInternal <= 0.6 && tempInternal >= -0.6) {
                        if (temperatureUnit == 0) {
                            internalTempText.setText("0.0°");
                        }
                        else {
                            internalTempText.setText("32°");
                        }
                    }
                } else if (recipeTempUnit == 1) {
                    if (tempAir <= 26.1) {
                        airTempText.setText(" - °");
                    }
                    else if (tempAir <= 32.0 && tempAir >= 31.0) {
                        if (temperatureUnit == 0) {
                            airTempText.setText("0.0°");
                        }
                        else {
                            airTempText.setText("32°");
                        }
                    }

                    if (tempInternal <= 26.1) {
                        internalTempText.setText(" - °");
                    }
                    else if (tempInternal <= 32.0 && tempInternal >= 31.0) {
                        if (temperatureUnit == 0) {
                            internalTempText.setText("0.0°");
                        }
                        else {
                            internalTempText.setText("32°");
                        }
                    }
                }

            } catch (IOException e1){
                e1.printStackTrace();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }

        // Debug line with the two probe values from the last matching refresh broadcast.
        debugText.setText("C: "+String.format("%.6f",probe1Temp)+", R: "+String.format("%.6f",probe2Temp));

        // loadChartData only appends, so the lists and datasets are emptied first to avoid
        // duplicate points.
        airTempEntries.clear();
        internalTempEntries.clear();
        timeLabels.clear();
        chartDataSets.clear();
        loadChartData();

        // The colour strip is reread on every refresh, so a ColorCode change shows without
        // reopening the screen; a missing key leaves the current colour.
        File recipeFolder = getApplicationContext().getExternalFilesDir(recipeKey);
        File recipeSettings = new File(recipeFolder, "RecipeSetting.json");
        int len1 = (int)recipeSettings.length();
        byte[] bytes2 = new byte[len1];

        try {
            FileInputStream in = new FileInputStream(recipeSettings);
            in.read(bytes2);
            in.close();
            String jsonContent2 = new String(bytes2);
            JSONObject rootObject2 = new JSONObject(jsonContent2);
            if (rootObject2.has("ColorCode")) {
                int colorCode2 = rootObject2.getInt("ColorCode");
                if (colorCode2 == 0) {
                    colorCodeLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
                }
                else if (colorCode2 == 1) {
                    colorCodeLayout.setBackgroundColor(getResources().getColor(R.color.mscolor_red));
                }
                else if (colorCode2 == 2) {
                    colorCodeLayout.setBackgroundColor(getResources().getColor(R.color.mscolor_yellow));
                }
                else if (colorCode2 == 3) {
                    colorCodeLayout.setBackgroundColor(getResources().getColor(R.color.mscolor_green));
                }
                else if (colorCode2 == 4) {
                    colorCodeLayout.setBackgroundColor(getResources().getColor(R.color.mscolor_blue));
                }
                else {
                    colorCodeLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        }

    }

    /**
     * Fills the entry lists and hands the chart two datasets, air then internal. Models 0 and 2
     * read the combined RecipeDetailInfo through smoothSeries; other models read separate arrays
     * through the two filter methods. Each shape has three unit branches: matching units plot
     * stored values, display 0 converts from Fahrenheit, the rest convert from Celsius. X is
     * seconds since the first reading, and maxInternalTemp is raised with raw values along the
     * way.
     */
    private void loadChartData() {
        File newRecipeFolder = getApplicationContext().getExternalFilesDir(recipeKey);

        // A missing RecipeDetail.json leaves the chart untouched; parse errors are logged and the
        // chart gets no new data.
        if (modelType != 0 && modelType != 2) {
            File recipeDetailFile = new File(newRecipeFolder, "RecipeDetail.json");
            int initialTimeStamp = 0;
            if (recipeDetailFile.exists()) {
                byte[] bytes = new byte[(int) recipeDetailFile.length()];
                try {
                    FileInputStream in = new FileInputStream(recipeDetailFile);
                    in.read(bytes);
                    in.close();
                    String jsonRecipeDetail = new String(bytes);
                    JSONObject rootObject3 = new JSONObject(jsonRecipeDetail);
                    JSONArray internalDetailInfos = rootObject3.getJSONArray("InternalDetailInfo");
                    JSONArray externalDetailInfos = rootObject3.getJSONArray("ExternalDetailInfo");
                    JSONArray recipeInternalDetailInfos = filterInternalSeries(internalDetailInfos);
                    JSONArray recipeAirDetailInfos = filterAirSeries(externalDetailInfos);

                    // extend the shorter series so both cover the same time span
                    int internalSpan = recipeInternalDetailInfos.getJSONObject(recipeInternalDetailInfos.length() - 1).getInt("TimeStamp")
                            - recipeInternalDetailInfos.getJSONObject(0).getInt("TimeStamp");
                    // Example: internal spanning 100 to 700 (600 seconds) and air spanning 150 to
                    // 450 (300) add one air entry at 750 carrying the last air value, so air also
                    // spans 600. The pad is added after filtering, so it is never removed as a
                    // duplicate. If either array is empty the lookup at index -1 throws
                    // JSONException, caught below, and no chart is drawn.
                    int airSpan = recipeAirDetailInfos.getJSONObject(recipeAirDetailInfos.length() - 1).getInt("TimeStamp")
                            - recipeAirDetailInfos.getJSONObject(0).getInt("TimeStamp");
                    if (internalSpan > airSpan) {
                        JSONObject padObject = new JSONObject();
                        padObject.put("TimeStamp", internalSpan + recipeAirDetailInfos.getJSONObject(recipeAirDetailInfos.length() - 1).getInt("TimeStamp") - airSpan);
                        padObject.put("AirTemperature", recipeAirDetailInfos.getJSONObject(recipeAirDetailInfos.length() - 1).getString("AirTemperature"));
                        recipeAirDetailInfos.put(padObject);
                    }
                    else if (airSpan > internalSpan) {
                        JSONObject padObject = new JSONObject();
                        padObject.put("TimeStamp", airSpan + recipeInternalDetailInfos.getJSONObject(recipeInternalDetailInfos.length() - 1).getInt("TimeStamp") - internalSpan);
                        padObject.put("InternalTemperature", recipeInternalDetailInfos.getJSONObject(recipeInternalDetailInfos.length() - 1).getString("InternalTemperature"));
                        recipeInternalDetailInfos.put(padObject);
                    }

                    int internalLength = recipeInternalDetailInfos.length();
                    int airLength = recipeAirDetailInfos.length();
                    int lastTimeStamp2 = lastTimeStamp;
                    // Matching units plot the stored values except the freezing bands, which snap
                    // to 0 for unit 0 (within ±0.6) or to 32 for unit 1 (31 to 32).
                    if (temperatureUnit == recipeTempUnit) {
                        if (internalLength > 0) {
                            for (int i = 0; i < internalLength; i++) {
                                if (i == 0) {
                                    float tempY = (float) Double.parseDouble(recipeInternalDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                                    if (recipeTempUnit == 0 && tempY <= 0.6 && tempY >= -0.6) {
                                        internalTempEntries.add(new Entry(0, 0));
                                    } else if (recipeTempUnit == 1 && tempY <= 32.0 && tempY >= 31.0) {
                                        internalTempEntries.add(new Entry(0, 32));
                                    } else {
                                        internalTempEntries.add(new Entry(0, tempY));
                                    }
                                    // Each series is measured from its own first stamp; the air
                                    // loop reassigns this local, so both series start at x 0 even
                                    // when their first stamps differ.
                                    initialTimeStamp = recipeInternalDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                } else {
                                    int plottingTime = recipeInternalDetailInfos.getJSONObject(i).getInt("TimeStamp") - initialTimeStamp;
                                    float tempY = (float) Double.parseDouble(recipeInternalDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                                    if (recipeTempUnit == 0 && tempY <= 0.6 && tempY >= -0.6) {
                                        internalTempEntries.add(new Entry(plottingTime, 0));
                                    } else if (recipeTempUnit == 1 && tempY <= 32.0 && tempY >= 31.0) {
                                        internalTempEntries.add(new Entry(plottingTime, 32));
                                    } else {
                                        internalTempEntries.add(new Entry(plottingTime, tempY));
                                    }

                                    if (i == (internalLength - 1)) {
                                        lastTimeStamp2 = recipeInternalDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                    }
                                }

                                // The comparison uses raw recipe-unit values, so the maximum stays
                                // comparable with the target.
                                if (maxInternalTemp < Double.parseDouble(recipeInternalDetailInfos.getJSONObject(i).getString("InternalTemperature"))) {
                                    maxInternalTemp = Double.parseDouble(recipeInternalDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                                }
                            }
                        }

                        if (airLength > 0) {
                            for (int i = 0; i < airLength; i++) {
                                if (i == 0) {
                                    float tempA = (float) Double.parseDouble(recipeAirDetailInfos.getJSONObject(i).getString("AirTemperature"));
                                    if (recipeTempUnit == 0 && tempA <= 0.6 && tempA >= -0.6) {
                                        airTempEntries.add(new Entry(0, 0));
                                    } else if (recipeTempUnit == 1 && tempA <= 32.0 && tempA >= 31.0) {
                                        airTempEntries.add(new Entry(0, 32));
                                    } else {
                                        airTempEntries.add(new Entry(0, tempA));
                                    }
                                    initialTimeStamp = recipeAirDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                } else {
                                    int plottingTime = recipeAirDetailInfos.getJSONObject(i).getInt("TimeStamp") - initialTimeStamp;
                                    float tempA = (float) Double.parseDouble(recipeAirDetailInfos.getJSONObject(i).getString("AirTemperature"));
                                    if (recipeTempUnit == 0 && tempA <= 0.6 && tempA >= -0.6) {
                                        airTempEntries.add(new Entry(plottingTime, 0));
                                    } else if (recipeTempUnit == 1 && tempA <= 32.0 && tempA >= 31.0) {
                                        airTempEntries.add(new Entry(plottingTime, 32));
                                    } else {
                                        airTempEntries.add(new Entry(plottingTime, tempA));
                                    }

                                    if (i == (airLength - 1)) {
                                        lastTimeStamp2 = recipeAirDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                    }
                                }
                            }
                        }

                        // Air is added first and internal second; onValueSelected reads the entry
                        // lists directly, not these datasets.
                        LineDataSet lineDataSetA = new LineDataSet(airTempEntries, "Ambient Temp");
                        LineDataSet lineDataSetI = new LineDataSet(internalTempEntries, "Internal Temp");
                        lineDataSetA.b(getResources().getColor(R.color.colorAmbientCircle));
                        lineDataSetA.b(false);
                        lineDataSetA.a(false);
                        lineDataSetA.f(getResources().getColor(R.color.colorAmbientCircle));
                        lineDataSetA.g(65);
                        lineDataSetA.c(true);
                        lineDataSetI.b(getResources().getColor(R.color.colorInternalCircle));
                        lineDataSetI.b(false);
                        lineDataSetI.a(false);
                        lineDataSetI.f(getResources().getColor(R.color.colorInternalCircle));
                        lineDataSetI.g(65);
                        lineDataSetI.c(true);
                        chartDataSets.add(lineDataSetA);
                        chartDataSets.add(lineDataSetI);

                        LineData lineData = new LineData(chartDataSets);

                        // The formatter turns x seconds into "HH:MM"; for example 5400 becomes
                        // "01:30". It is replaced on every load.
                        XAxis xAxis = lineChart.getXAxis();
                        xAxis.setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                int valueInt = (int) value;
                                return String.format("%02d", valueInt / 3600) + ":" + String.format("%02d", (valueInt / 60) % 60);
                            }
                        });

                        xAxis.setPosition(XAxisPosition.BOTTOM);
                        xAxis.a(false);

                        YAxis yAxis = lineChart.getAxisLeft();
                        yAxis.a(false);

                        lineChart.setDrawBorders(true);
                        lineChart.setBorderColor(Color.BLACK);
                        lineChart.setBorderWidth(0.5f);
                        lineChart.setDescription(null);
                        YAxis yAxisRight = lineChart.getAxisRight();
                        yAxisRight.b(false);

                        // Registering the listener on every load is harmless; setData then
                        // invalidate makes the chart redraw with the new sets.
                        lineChart.setOnChartValueSelectedListener(this);
                        lineChart.setData(lineData);
                        lineChart.invalidate();
                    } else if (temperatureUnit == 0) {
                        if (internalLength > 0) {
                            for (int i = 0; i < internalLength; i++) {
                                if (i == 0) {
                                    double tempY = Double.parseDouble(recipeInternalDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                                    if (tempY <= 32.0 && tempY >= 31.0) {
                                        internalTempEntries.add(new Entry(0, 0));
                                    } else {
                                        double tempY2 = toCelsiusHalf(tempY);
                                        internalTempEntries.add(new Entry(0, (float) tempY2));
                                    }
                                    initialTimeStamp = recipeInternalDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                } else {
                                    int plottingTime = recipeInternalDetailInfos.getJSONObject(i).getInt("TimeStamp") - initialTimeStamp;
                                    double tempY = Double.parseDouble(recipeInternalDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                                    if (tempY <= 32.0 && tempY >= 31.0) {
                                        internalTempEntries.add(new Entry(plottingTime, 0));
                                    } else {
                                        double tempY2 = toCelsiusHalf(tempY);
                                        internalTempEntries.add(new Entry(plottingTime, (float) tempY2));
                                    }

                                    if (i == (internalLength - 1)) {
                                        lastTimeStamp2 = recipeInternalDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                    }
                                }

                                if (maxInternalTemp < Double.parseDouble(recipeInternalDetailInfos.getJSONObject(i).getString("InternalTemperature"))) {
                                    maxInternalTemp = Double.parseDouble(recipeInternalDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                                }
                            }
                        }

                        if (airLength > 0) {
                            for (int i = 0; i < airLength; i++) {
                                if (i == 0) {
                                    double tempA = Double.parseDouble(recipeAirDetailInfos.getJSONObject(i).getString("AirTemperature"));
                                    if (tempA <= 32.0 && tempA >= 31.0) {
                                        airTempEntries.add(new Entry(0, 0));
                                    } else {
                                        double tempA2 = toCelsius(tempA);
                                        airTempEntries.add(new Entry(0, (float) tempA2));
                                    }
                                    initialTimeStamp = recipeAirDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                } else {
                                    int plottingTime = recipeAirDetailInfos.getJSONObject(i).getInt("TimeStamp") - initialTimeStamp;
                                    double tempA = Double.parseDouble(recipeAirDetailInfos.getJSONObject(i).getString("AirTemperature"));
                                    if (tempA <= 32.0 && tempA >= 31.0) {
                                        airTempEntries.add(new Entry(plottingTime, 0));
                                    } else {
                                        double tempA2 = toCelsius(tempA);
                                        airTempEntries.add(new Entry(plottingTime, (float) tempA2));
                                    }

                                    if (i == (airLength - 1)) {
                                        lastTimeStamp2 = recipeAirDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                    }
                                }
                            }
                        }

                        LineDataSet lineDataSetA = new LineDataSet(airTempEntries, "Ambient Temp");
                        LineDataSet lineDataSetI = new LineDataSet(internalTempEntries, "Internal Temp");
                        lineDataSetA.b(getResources().getColor(R.color.colorAmbientCircle));
                        lineDataSetA.b(false);
                        lineDataSetA.a(false);
                        lineDataSetA.f(getResources().getColor(R.color.colorAmbientCircle));
                        lineDataSetA.g(65);
                        lineDataSetA.c(true);
                        lineDataSetI.b(getResources().getColor(R.color.colorInternalCircle));
                        lineDataSetI.b(false);
                        lineDataSetI.a(false);
                        lineDataSetI.f(getResources().getColor(R.color.colorInternalCircle));
                        lineDataSetI.g(65);
                        lineDataSetI.c(true);
                        chartDataSets.add(lineDataSetA);
                        chartDataSets.add(lineDataSetI);

                        LineData lineData = new LineData(chartDataSets);

                        XAxis xAxis = lineChart.getXAxis();
                        xAxis.setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                int valueInt = (int) value;
                                return String.format("%02d", valueInt / 3600) + ":" + String.format("%02d", (valueInt / 60) % 60);
                            }
                        });

                        xAxis.setPosition(XAxisPosition.BOTTOM);
                        xAxis.a(false);

                        YAxis yAxis = lineChart.getAxisLeft();
                        yAxis.a(false);

                        lineChart.setDrawBorders(true);
                        lineChart.setBorderColor(Color.BLACK);
                        lineChart.setBorderWidth(0.5f);
                        lineChart.setDescription(null);
                        YAxis yAxisRight = lineChart.getAxisRight();
                        yAxisRight.b(false);

                        lineChart.setOnChartValueSelectedListener(this);
                        lineChart.setData(lineData);
                        lineChart.invalidate();
                    } else {
                        if (internalLength > 0) {
                            for (int i = 0; i < internalLength; i++) {
                                if (i == 0) {
                                    double tempY = Double.parseDouble(recipeInternalDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                                    if (tempY <= 0.6 && tempY >= -0.6) {
                                        internalTempEntries.add(new Entry(0, 32));
                                    } else {
                                        double tempY2 = toFahrenheitExact(tempY);
                                        internalTempEntries.add(new Entry(0, (float) tempY2));
                                    }
                                    initialTimeStamp = recipeInternalDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                } else {
                                    int plottingTime = recipeInternalDetailInfos.getJSONObject(i).getInt("TimeStamp") - initialTimeStamp;
                                    double tempY = Double.parseDouble(recipeInternalDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                                    if (tempY <= 0.6 && tempY >= -0.6) {
                                        internalTempEntries.add(new Entry(plottingTime, 32));
                                    } else {
                                        double tempY2 = toFahrenheitExact(tempY);
                                        internalTempEntries.add(new Entry(plottingTime, (float) tempY2));
                                    }

                                    if (i == (internalLength - 1)) {
                                        lastTimeStamp2 = recipeInternalDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                    }
                                }

                                if (maxInternalTemp < Double.parseDouble(recipeInternalDetailInfos.getJSONObject(i).getString("InternalTemperature"))) {
                                    maxInternalTemp = Double.parseDouble(recipeInternalDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                                }
                            }
                        }

                        if (airLength > 0) {
                            for (int i = 0; i < airLength; i++) {
                                if (i == 0) {
                                    double tempA = Double.parseDouble(recipeAirDetailInfos.getJSONObject(i).getString("AirTemperature"));
                                    if (tempA <= 0.6 && tempA >= -0.6) {
                                        airTempEntries.add(new Entry(0, 32));
                                    } else {
                                        double tempA2 = toFahrenheitExact(tempA);
                                        airTempEntries.add(new Entry(0, (float) tempA2));
                                    }
                                    initialTimeStamp = recipeAirDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                } else {
                                    int plottingTime = recipeAirDetailInfos.getJSONObject(i).getInt("TimeStamp") - initialTimeStamp;
                                    double tempA = Double.parseDouble(recipeAirDetailInfos.getJSONObject(i).getString("AirTemperature"));
                                    if (tempA <= 0.6 && tempA >= -0.6) {
                                        airTempEntries.add(new Entry(plottingTime, 32));
                                    } else {
                                        double tempA2 = toFahrenheitExact(tempA);
                                        airTempEntries.add(new Entry(plottingTime, (float) tempA2));
                                    }

                                    if (i == (airLength - 1)) {
                                        lastTimeStamp2 = recipeAirDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                    }
                                }
                            }
                        }

                        LineDataSet lineDataSetA = new LineDataSet(airTempEntries, "Ambient Temp");
                        LineDataSet lineDataSetI = new LineDataSet(internalTempEntries, "Internal Temp");
                        lineDataSetA.b(getResources().getColor(R.color.colorAmbientCircle));
                        lineDataSetA.b(false);
                        lineDataSetA.a(false);
                        lineDataSetA.f(getResources().getColor(R.color.colorAmbientCircle));
                        lineDataSetA.g(65);
                        lineDataSetA.c(true);
                        lineDataSetI.b(getResources().getColor(R.color.colorInternalCircle));
                        lineDataSetI.b(false);
                        lineDataSetI.a(false);
                        lineDataSetI.f(getResources().getColor(R.color.colorInternalCircle));
                        lineDataSetI.g(65);
                        lineDataSetI.c(true);
                        chartDataSets.add(lineDataSetA);
                        chartDataSets.add(lineDataSetI);

                        LineData lineData = new LineData(chartDataSets);

                        XAxis xAxis = lineChart.getXAxis();
                        xAxis.setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                int valueInt = (int) value;
                                return String.format("%02d", valueInt / 3600) + ":" + String.format("%02d", (valueInt / 60) % 60);
                            }
                        });

                        xAxis.setPosition(XAxisPosition.BOTTOM);
                        xAxis.a(false);

                        YAxis yAxis = lineChart.getAxisLeft();
                        yAxis.a(false);

                        lineChart.setDrawBorders(true);
                        lineChart.setBorderColor(Color.BLACK);
                        lineChart.setBorderWidth(0.5f);
                        lineChart.setDescription(null);
                        YAxis yAxisRight = lineChart.getAxisRight();
                        yAxisRight.b(false);

                        lineChart.setOnChartValueSelectedListener(this);
                        lineChart.setData(lineData);
                        lineChart.invalidate();
                    }

                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                } catch (JSONException e1){
                    e1.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            // Models 0 and 2: each smoothed entry adds one point to each list at the same x, so
            // the two lists stay index-aligned, which onValueSelected relies on for these models.
            File recipeDetailFile = new File(newRecipeFolder, "RecipeDetail.json");
            if (recipeDetailFile.exists()) {
                byte[] bytes = new byte[(int) recipeDetailFile.length()];
                try {
                    FileInputStream in = new FileInputStream(recipeDetailFile);
                    in.read(bytes);
                    in.close();
                    String jsonRecipeDetail = new String(bytes);
                    JSONObject rootObject3 = new JSONObject(jsonRecipeDetail);
                    JSONArray recipeDetailInfos = smoothSeries(rootObject3.getJSONArray("RecipeDetailInfo"));

                    int length = recipeDetailInfos.length();
                    int lastTimeStamp2 = lastTimeStamp;
                    if (temperatureUnit == recipeTempUnit) {
                        if (length > 0) {
                            // Base stamp of the first entry after sorting, so x starts at 0.
                            int initialTimeStamp = 0;
                            for (int i=0; i<length; i++) {
                                if (i == 0) {
                                    float tempY = (float) Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                                    float tempA = (float) Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("AirTemperature"));
                                    if (recipeTempUnit == 0 && tempY <= 0.6 && tempY >= -0.6) {
                                        internalTempEntries.add(new Entry(0, 0));
                                    } else if (recipeTempUnit == 1 && tempY <= 32.0 && tempY >= 31.0) {
                                        internalTempEntries.add(new Entry(0, 32));
                                    } else {
                                        internalTempEntries.add(new Entry(0, tempY));
                                    }

                                    if (recipeTempUnit == 0 && tempA <= 0.6 && tempA >= -0.6) {
                                        airTempEntries.add(new Entry(0, 0));
                                    } else if (recipeTempUnit == 1 && tempA <= 32.0 && tempA >= 31.0) {
                                        airTempEntries.add(new Entry(0, 32));
                                    } else {
                                        airTempEntries.add(new Entry(0, tempA));
                                    }

                                    // Labels are "00:00" first and then minutes and seconds
                                    // without padding, so 125 seconds gives "2:5".
                                    timeLabels.add("00:00");
                                    initialTimeStamp = recipeDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                } else {
                                    int plottingTime = recipeDetailInfos.getJSONObject(i).getInt("TimeStamp") - initialTimeStamp;

                                    float tempY = (float) Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                                    float tempA = (float) Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("AirTemperature"));
                                    if (recipeTempUnit == 0 && tempY <= 0.6 && tempY >= -0.6) {
                                        internalTempEntries.add(new Entry(plottingTime, 0));
                                    } else if (recipeTempUnit == 1 && tempY <= 32.0 && tempY >= 31.0) {
                                        internalTempEntries.add(new Entry(plottingTime, 32));
                                    } else {
                                        internalTempEntries.add(new Entry(plottingTime, tempY));
                                    }

                                    if (recipeTempUnit == 0 && tempA <= 0.6 && tempA >= -0.6) {
                                        airTempEntries.add(new Entry(plottingTime, 0));
                                    } else if (recipeTempUnit == 1 && tempA <= 32.0 && tempA >= 31.0) {
                                        airTempEntries.add(new Entry(plottingTime, 32));
                                    } else {
                                        airTempEntries.add(new Entry(plottingTime, tempA));
                                    }

                                    timeLabels.add((plottingTime / 60) + ":" + (plottingTime % 60));

                                    if (i == (length - 1)) {
                                        lastTimeStamp2 = recipeDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                    }
                                }

                                if (maxInternalTemp < Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("InternalTemperature"))) {
                                    maxInternalTemp = Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                                }
                            }

                            LineDataSet lineDataSetA = new LineDataSet(airTempEntries, "Ambient Temp");
                            LineDataSet lineDataSetI = new LineDataSet(internalTempEntries, "Internal Temp");
                            lineDataSetA.b(getResources().getColor(R.color.colorAmbientCircle));
                            lineDataSetA.b(false);
                            lineDataSetA.a(false);
                            lineDataSetA.f(getResources().getColor(R.color.colorAmbientCircle));
                            lineDataSetA.g(65);
                            lineDataSetA.c(true);
                            lineDataSetI.b(getResources().getColor(R.color.colorInternalCircle));
                            lineDataSetI.b(false);
                            lineDataSetI.a(false);
                            lineDataSetI.f(getResources().getColor(R.color.colorInternalCircle));
                            lineDataSetI.g(65);
                            lineDataSetI.c(true);
                            chartDataSets.add(lineDataSetA);
                            chartDataSets.add(lineDataSetI);

                            LineData lineData = new LineData(chartDataSets);

                            XAxis xAxis = lineChart.getXAxis();

                            xAxis.setValueFormatter(new IAxisValueFormatter() {
                                @Override
                                public String getFormattedValue(float value, AxisBase axis) {
                                    int valueInt = (int) value;
                                    return String.format("%02d", valueInt / 3600) + ":" + String.format("%02d", (valueInt / 60) % 60);
                                }
                            });

                            xAxis.setPosition(XAxisPosition.BOTTOM);
                            xAxis.a(false);

                            YAxis yAxis = lineChart.getAxisLeft();
                            yAxis.a(false);

                            lineChart.setDrawBorders(true);
                            lineChart.setBorderColor(Color.BLACK);
                            lineChart.setBorderWidth(0.5f);
                            lineChart.setDescription(null);
                            YAxis yAxisRight = lineChart.getAxisRight();
                            yAxisRight.b(false);

                            lineChart.setOnChartValueSelectedListener(this);
                            lineChart.setData(lineData);
                            lineChart.invalidate();
                        }
                    }
                    else {
                        if (temperatureUnit == 0) {
                            if (length > 0) {
                                int initialTimeStamp = 0;
                                for (int i=0; i<length; i++) {
                                    if (i == 0) {
                                        double tempY = Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                                        double tempA = Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("AirTemperature"));
                                        if (tempY <= 32.0 && tempY >= 31.0) {
                                            internalTempEntries.add(new Entry(0,0));
                                        }
                                        else {
                                            // Same split as the separate-series branch: internal
                                            // in half-degree steps, air exact.
                                            double tempY2 = toCelsiusHalf(tempY);
                                            internalTempEntries.add(new Entry(0, (float)tempY2));
                                        }

                                        if (tempA <= 32.0 && tempA >= 31.0) {
                                            airTempEntries.add(new Entry(0,0));
                                        }
                                        else {
                                            double tempA2 = toCelsius(tempA);
                                            airTempEntries.add(new Entry(0, (float)tempA2));
                                        }
                                        timeLabels.add("00:00");
                                        initialTimeStamp = recipeDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                    }
                                    else {
                                        int plottingTime = recipeDetailInfos.getJSONObject(i).getInt("TimeStamp") - initialTimeStamp;
                                        double tempY = Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                                        double tempA = Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("AirTemperature"));
                                        if (tempY <= 32.0 && tempY >= 31.0) {
                                            internalTempEntries.add(new Entry(plottingTime,0));
                                        }
                                        else {
                                            double tempY2 = toCelsiusHalf(tempY);
                                            internalTempEntries.add(new Entry(plottingTime, (float)tempY2));
                                        }

                                        if (tempA <= 32.0 && tempA >= 31.0) {
                                            airTempEntries.add(new Entry(plottingTime,0));
                                        }
                                        else {
                                            double tempA2 = toCelsius(tempA);
                                            airTempEntries.add(new Entry(plottingTime, (float)tempA2));
                                        }

                                        timeLabels.add((plottingTime/60)+":"+(plottingTime%60));

                                        if (i == (length-1)) {
                                            lastTimeStamp2 = recipeDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                        }
                                    }

                                    if (maxInternalTemp < Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("InternalTemperature"))) {
                                        maxInternalTemp = Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                                    }
                                }

                                LineDataSet lineDataSetA = new LineDataSet(airTempEntries, "Ambient Temp");
                                LineDataSet lineDataSetI = new LineDataSet(internalTempEntries, "Internal Temp");
                                lineDataSetA.b(getResources().getColor(R.color.colorAmbientCircle));
                                lineDataSetA.b(false);
                                lineDataSetA.a(false);
                                lineDataSetA.f(getResources().getColor(R.color.colorAmbientCircle));
                                lineDataSetA.g(65);
                                lineDataSetA.c(true);
                                lineDataSetI.b(getResources().getColor(R.color.colorInternalCircle));
                                lineDataSetI.b(false);
                                lineDataSetI.a(false);
                                lineDataSetI.f(getResources().getColor(R.color.colorInternalCircle));
                                lineDataSetI.g(65);
                                lineDataSetI.c(true);
                                chartDataSets.add(lineDataSetA);
                                chartDataSets.add(lineDataSetI);

                                LineData lineData = new LineData(chartDataSets);

                                XAxis xAxis = lineChart.getXAxis();

                                xAxis.setValueFormatter(new IAxisValueFormatter() {
                                    @Override
                                    public String getFormattedValue(float value, AxisBase axis) {
                                        int valueInt = (int) value;
                                        return String.format("%02d", valueInt / 3600) + ":" + String.format("%02d", (valueInt / 60) % 60);
                                    }
                                });
                                xAxis.setPosition(XAxisPosition.BOTTOM);
                                xAxis.a(false);

                                YAxis yAxis = lineChart.getAxisLeft();
                                yAxis.a(false);

                                lineChart.setDrawBorders(true);
                                lineChart.setBorderColor(Color.BLACK);
                                lineChart.setBorderWidth(0.5f);
                                lineChart.setDescription(null);
                                YAxis yAxisRight = lineChart.getAxisRight();
                                yAxisRight.b(false);

                                lineChart.setOnChartValueSelectedListener(this);
                                lineChart.setData(lineData);
                                lineChart.invalidate();
                            }
                        }
                        else {
                            if (length > 0) {
                                int initialTimeStamp = 0;
                                for (int i=0; i<length; i++) {
                                    if (i == 0) {
                                        double tempY = Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                                        double tempA = Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("AirTemperature"));
                                        if (tempY <= 0.6 && tempY >= -0.6) {
                                            internalTempEntries.add(new Entry(0,32));
                                        }
                                        else {
                                            double tempY2 = toFahrenheitExact(tempY);
                                            internalTempEntries.add(new Entry(0, (float)tempY2));
                                        }

                                        if (tempA <= 0.6 && tempA >= -0.6) {
                                            airTempEntries.add(new Entry(0,32));
                                        }
                                        else {
                                            double tempA2 = toFahrenheitExact(tempA);
                                            airTempEntries.add(new Entry(0, (float)tempA2));
                                        }
                                        timeLabels.add("00:00");
                                        initialTimeStamp = recipeDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                    }
                                    else {
                                        int plottingTime = recipeDetailInfos.getJSONObject(i).getInt("TimeStamp") - initialTimeStamp;
                                        double tempY = Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                                        double tempA = Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("AirTemperature"));
                                        if (tempY <= 0.6 && tempY >= -0.6) {
                                            internalTempEntries.add(new Entry(plottingTime,32));
                                        }
                                        else {
                                            double tempY2 = toFahrenheitExact(tempY);
                                            internalTempEntries.add(new Entry(plottingTime, (float)tempY2));
                                        }

                                        if (tempA <= 0.6 && tempA >= -0.6) {
                                            airTempEntries.add(new Entry(plottingTime,32));
                                        }
                                        else {
                                            double tempA2 = toFahrenheitExact(tempA);
                                            airTempEntries.add(new Entry(plottingTime, (float)tempA2));
                                        }

                                        timeLabels.add((plottingTime/60)+":"+(plottingTime%60));

                                        if (i == (length-1)) {
                                            lastTimeStamp2 = recipeDetailInfos.getJSONObject(i).getInt("TimeStamp");
                                        }
                                    }

                                    if (maxInternalTemp < Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("InternalTemperature"))) {
                                        maxInternalTemp = Double.parseDouble(recipeDetailInfos.getJSONObject(i).getString("InternalTemperature"));
                                    }
                                }

                                LineDataSet lineDataSetA = new LineDataSet(airTempEntries, "Ambient Temp");
                                LineDataSet lineDataSetI = new LineDataSet(internalTempEntries, "Internal Temp");
                                lineDataSetA.b(getResources().getColor(R.color.colorAmbientCircle));
                                lineDataSetA.b(false);
                                lineDataSetA.a(false);
                                lineDataSetA.f(getResources().getColor(R.color.colorAmbientCircle));
                                lineDataSetA.g(65);
                                lineDataSetA.c(true);
                                lineDataSetI.b(getResources().getColor(R.color.colorInternalCircle));
                                lineDataSetI.b(false);
                                lineDataSetI.a(false);
                                lineDataSetI.f(getResources().getColor(R.color.colorInternalCircle));
                                lineDataSetI.g(65);
                                lineDataSetI.c(true);
                                chartDataSets.add(lineDataSetA);
                                chartDataSets.add(lineDataSetI);

                                LineData lineData = new LineData(chartDataSets);

                                XAxis xAxis = lineChart.getXAxis();
                                xAxis.setValueFormatter(new IAxisValueFormatter() {
                                    @Override
                                    public String getFormattedValue(float value, AxisBase axis) {
                                        int valueInt = (int) value;
                                        return String.format("%02d", valueInt / 3600) + ":" + String.format("%02d", (valueInt / 60) % 60);
                                    }
                                });
                                xAxis.setPosition(XAxisPosition.BOTTOM);
                                xAxis.a(false);

                                YAxis yAxis = lineChart.getAxisLeft();
                                yAxis.a(false);

                                lineChart.setDrawBorders(true);
                                lineChart.setBorderColor(Color.BLACK);
                                lineChart.setBorderWidth(0.5f);
                                lineChart.setDescription(null);
                                YAxis yAxisRight = lineChart.getAxisRight();
                                yAxisRight.b(false);

                                lineChart.setOnChartValueSelectedListener(this);
                                lineChart.setData(lineData);
                                lineChart.invalidate();
                            }
                        }
                    }
                }  catch (NumberFormatException e1) {
                    // Parse failures are logged; the lists keep whatever was appended before the
                    // failure.
                    e1.printStackTrace();
                } catch (JSONException e1){
                    e1.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * Prepares combined readings for plotting: fills in missing air values, sorts by stamp, and
     * replaces flat runs of each temperature with a straight line between the surrounding changes.
     * The edits are made on the JSONObjects of the input array, so the caller's array sees them;
     * the returned array is a new one in time order.
     */
    private JSONArray smoothSeries(JSONArray oldJsonArray) {
        JSONArray newJsonArray = new JSONArray();

        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        try {
            // Air at or below 0.01 counts as missing and is replaced by the last good value in
            // array order, before sorting, or by 50.0 if none came yet. Example: air 0.0, 0.0,
            // 120.5 becomes "50.0", "50.0", 120.5.
            double oldAirTemp = 50.0;
            for (int i=0; i<oldJsonArray.length(); i++) {
                if (Double.parseDouble(oldJsonArray.getJSONObject(i).getString("AirTemperature")) > 0.01) {
                    oldAirTemp = Double.parseDouble(oldJsonArray.getJSONObject(i).getString("AirTemperature"));
                }
                else {
                    oldJsonArray.getJSONObject(i).put("AirTemperature", String.format("%.1f", oldAirTemp));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            for (int i=0; i<oldJsonArray.length(); i++) {
                jsonValues.add(oldJsonArray.getJSONObject(i));
            }
        } catch (JSONException jse) {
            jse.printStackTrace();
        }

        // Ascending by stamp; Collections.sort is stable, so entries with equal stamps keep their
        // order.
        Collections.sort( jsonValues, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int valA = 0;
                int valB = 0;
                try {
                    valA = a.getInt("TimeStamp");
                    valB = b.getInt("TimeStamp");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                return valA-valB;
            }
        });

        // interpolate runs of unchanged readings between two changed ones
        int timePrevious = 0;
        // The anchor is the last reading whose value changed by more than 0.1. When the next
        // change arrives after a gap, every entry in between is set on the straight line from the
        // anchor. Example: stamps 0, 60, 120, 180 with internal 20, 20, 20, 23 rewrite the middle
        // two as "21.000" and "22.000". Drifts within 0.1 of the anchor count as unchanged, and
        // entries after the last change stay as stored.
        int indexPrevious = -1;
        double tempPrevious = -1000.0;
        // The loop bound is the input length, which equals the list size when every element was
        // read.
        for (int i = 0; i < oldJsonArray.length(); i++) {
            try {
                if (i == 0) {
                    indexPrevious = i;
                    tempPrevious = Double.parseDouble(jsonValues.get(i).getString("InternalTemperature"));
                    timePrevious = jsonValues.get(i).getInt("TimeStamp");
                } else {
                    double temp = Double.parseDouble(jsonValues.get(i).getString("InternalTemperature"));
                    int timeStamp = jsonValues.get(i).getInt("TimeStamp");
                    if ((temp - tempPrevious > 0.1) || (temp - tempPrevious < -0.1)) {
                        if (i - indexPrevious == 1) {
                            timePrevious = timeStamp;
                            tempPrevious = temp;
                            indexPrevious = i;
                        } else {
                            for (int j = indexPrevious + 1; j < i; j++) {
                                double newTemp = tempPrevious + (temp - tempPrevious) * (jsonValues.get(j).getInt("TimeStamp") - timePrevious) / (timeStamp - timePrevious);
                                jsonValues.get(j).put("InternalTemperature", String.format("%.3f", newTemp));
                            }
                            timePrevious = timeStamp;
                            tempPrevious = temp;
                            indexPrevious = i;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Same interpolation applied to the air values, with its own anchor starting again at the
        // first entry.
        for (int i = 0; i < oldJsonArray.length(); i++) {
            try {
                if (i == 0) {
                    indexPrevious = i;
                    tempPrevious = Double.parseDouble(jsonValues.get(i).getString("AirTemperature"));
                    timePrevious = jsonValues.get(i).getInt("TimeStamp");
                } else {
                    double temp = Double.parseDouble(jsonValues.get(i).getString("AirTemperature"));
                    int timeStamp = jsonValues.get(i).getInt("TimeStamp");
                    if ((temp - tempPrevious > 0.1) || (temp - tempPrevious < -0.1)) {
                        if (i - indexPrevious == 1) {
                            timePrevious = timeStamp;
                            tempPrevious = temp;
                            indexPrevious = i;
                        } else {
                            for (int j = indexPrevious + 1; j < i; j++) {
                                double newTemp = tempPrevious + (temp - tempPrevious) * (jsonValues.get(j).getInt("TimeStamp") - timePrevious) / (timeStamp - timePrevious);
                                jsonValues.get(j).put("AirTemperature", String.format("%.3f", newTemp));
                            }
                            timePrevious = timeStamp;
                            tempPrevious = temp;
                            indexPrevious = i;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < oldJsonArray.length(); i++) {
            newJsonArray.put(jsonValues.get(i));
        }

        return newJsonArray;
    }

    /**
     * For a separate internal series: sorts by stamp, drops near-duplicates, then interpolates
     * flat runs as smoothSeries does. The input array's order is left alone, but kept objects are
     * shared with it and the interpolation edits them.
     */
    private JSONArray filterInternalSeries(JSONArray oldJsonArray) {
        JSONArray newJsonArray = new JSONArray();

        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        try {
            for (int i=0; i<oldJsonArray.length(); i++) {
                jsonValues.add(oldJsonArray.getJSONObject(i));
            }
        } catch (JSONException jse) {
            jse.printStackTrace();
        }

        Collections.sort( jsonValues, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int valA = 0;
                int valB = 0;
                try {
                    valA = a.getInt("TimeStamp");
                    valB = b.getInt("TimeStamp");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                return valA-valB;
            }
        });

        // drop readings that nearly duplicate a kept one (within 0.1 degree and 60 seconds)
        List<JSONObject> jsonValues2 = new ArrayList<JSONObject>();
        // A reading is dropped when it lies within 0.1 degree and 60 seconds, both strictly, of
        // any reading already kept. Example: with 50.0 kept at 100, 50.05 at 130 is dropped, but
        // 50.05 at 160 is kept because 60 is not under 60. Each check scans every kept reading, so
        // the cost grows with the square of the length.
        for (int i = 0; i < jsonValues.size(); i++) {
            try {
                if (i==0) {
                    jsonValues2.add(jsonValues.get(i));
                }
                else {
                    double tempCheck = Double.parseDouble(jsonValues.get(i).getString("InternalTemperature"));
                    int timeCheck = jsonValues.get(i).getInt("TimeStamp");
                    boolean found = false;

                    for (int j = 0; j < jsonValues2.size(); j++) {
                        double tempKeep = Double.parseDouble(jsonValues2.get(j).getString("InternalTemperature"));
                        int timeKeep = jsonValues2.get(j).getInt("TimeStamp");
                        if ((tempCheck-tempKeep < 0.1) && (tempCheck-tempKeep > -0.1) && (timeCheck-timeKeep < 60) && (timeCheck-timeKeep > -60)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        jsonValues2.add(jsonValues.get(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Interpolation runs over the kept readings only, so dropped duplicates never become
        // anchors.
        int timePrevious = 0;
        int indexPrevious = -1;
        double tempPrevious = -1000.0;

        for (int i = 0; i < jsonValues2.size(); i++) {
            try {
                if (i == 0) {
                    indexPrevious = i;
                    tempPrevious = Double.parseDouble(jsonValues2.get(i).getString("InternalTemperature"));
                    timePrevious = jsonValues2.get(i).getInt("TimeStamp");
                } else {
                    double temp = Double.parseDouble(jsonValues2.get(i).getString("InternalTemperature"));
                    int timeStamp = jsonValues2.get(i).getInt("TimeStamp");
                    if ((temp - tempPrevious > 0.1) || (temp - tempPrevious < -0.1)) {
                        if (i - indexPrevious == 1) {
                            timePrevious = timeStamp;
                            tempPrevious = temp;
                            indexPrevious = i;
                        } else {
                            for (int j = indexPrevious + 1; j < i; j++) {
                                double newTemp = tempPrevious + (temp - tempPrevious) * (jsonValues2.get(j).getInt("TimeStamp") - timePrevious) / (timeStamp - timePrevious);
                                jsonValues2.get(j).put("InternalTemperature", String.format("%.3f", newTemp));
                            }
                            timePrevious = timeStamp;
                            tempPrevious = temp;
                            indexPrevious = i;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < jsonValues2.size(); i++) {
            newJsonArray.put(jsonValues2.get(i));
        }

        return newJsonArray;
    }

    /**
     * Same sort, duplicate drop and interpolation as filterInternalSeries, on AirTemperature;
     * unlike smoothSeries it does not replace zero air values.
     */
    private JSONArray filterAirSeries(JSONArray oldJsonArray) {
        JSONArray newJsonArray = new JSONArray();

        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        try {
            for (int i=0; i<oldJsonArray.length(); i++) {
                jsonValues.add(oldJsonArray.getJSONObject(i));
            }
        } catch (JSONException jse) {
            jse.printStackTrace();
        }

        Collections.sort( jsonValues, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int valA = 0;
                int valB = 0;
                try {
                    valA = a.getInt("TimeStamp");
                    valB = b.getInt("TimeStamp");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                return valA-valB;
            }
        });

        List<JSONObject> jsonValues2 = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonValues.size(); i++) {
            try {
                if (i==0) {
                    jsonValues2.add(jsonValues.get(i));
                }
                else {
                    double tempCheck = Double.parseDouble(jsonValues.get(i).getString("AirTemperature"));
                    int timeCheck = jsonValues.get(i).getInt("TimeStamp");
                    boolean found = false;

                    for (int j = 0; j < jsonValues2.size(); j++) {
                        double tempKeep = Double.parseDouble(jsonValues2.get(j).getString("AirTemperature"));
                        int timeKeep = jsonValues2.get(j).getInt("TimeStamp");
                        // Same 0.1 degree and 60 second window as the internal filter.
                        if ((tempCheck-tempKeep < 0.1) && (tempCheck-tempKeep > -0.1) && (timeCheck-timeKeep < 60) && (timeCheck-timeKeep > -60)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        jsonValues2.add(jsonValues.get(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Interpolation over the kept air readings, as in the internal filter.
        int timePrevious = 0;
        int indexPrevious = -1;
        double tempPrevious = -1000.0;
        for (int i = 0; i < jsonValues2.size(); i++) {
            try {
                if (i == 0) {
                    indexPrevious = i;
                    tempPrevious = Double.parseDouble(jsonValues2.get(i).getString("AirTemperature"));
                    timePrevious = jsonValues2.get(i).getInt("TimeStamp");
                } else {
                    double temp = Double.parseDouble(jsonValues2.get(i).getString("AirTemperature"));
                    int timeStamp = jsonValues2.get(i).getInt("TimeStamp");
                    if ((temp - tempPrevious > 0.1) || (temp - tempPrevious < -0.1)) {
                        if (i - indexPrevious == 1) {
                            timePrevious = timeStamp;
                            tempPrevious = temp;
                            indexPrevious = i;
                        } else {
                            for (int j = indexPrevious + 1; j < i; j++) {
                                double newTemp = tempPrevious + (temp - tempPrevious) * (jsonValues2.get(j).getInt("TimeStamp") - timePrevious) / (timeStamp - timePrevious);
                                jsonValues2.get(j).put("AirTemperature", String.format("%.3f", newTemp));
                            }
                            timePrevious = timeStamp;
                            tempPrevious = temp;
                            indexPrevious = i;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < jsonValues2.size(); i++) {
            newJsonArray.put(jsonValues2.get(i));
        }

        return newJsonArray;
    }

    /**
     * Shows the tapped point's time and readings in the header and holds the timer's clock writes
     * for five ticks.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        refreshCountdown = 5;

        double yValue = 0.0;
        double yValue2 = 0.0;
        // The number from i() is cast to int and formatted as seconds since the first reading; for
        // example 3725 shows "01:02:05".
        int xValue = (int) e.i();

        timeElapsedText.setText(String.format("%02d", xValue / 3600) + ":" + String.format("%02d", (xValue % 3600) / 60) + ":" + String.format("%02d", (xValue % 3600) % 60));
        // A past point has no remaining time, so dashes are shown.
        timeRemainingText.setText("- - : - -");

        // Models 0 and 2 have index-aligned lists: the air entry with the same whole x gives the
        // index, and internal is read at that index. With no match both values stay 0.0.
        if (modelType == 0 || modelType == 2) {
            for (int i=0; i<airTempEntries.size(); i++) {
                if ((int)(airTempEntries.get(i).i())==xValue) {
                    yValue2 = airTempEntries.get(i).b();
                    yValue = internalTempEntries.get(i).b();
                    break;
                }
            }
        }
        else {
            // Separate series: in each list the last entry at or before the tapped x wins,
            // starting from the first entry; this relies on the lists being in ascending x order.
            for (int i=0; i<airTempEntries.size(); i++) {
                if (i==0) {
                    yValue2 = airTempEntries.get(i).b();
                }
                if ((int)(airTempEntries.get(i).i())<=xValue) {
                    yValue2 = airTempEntries.get(i).b();
                }
            }

            for (int i=0; i<internalTempEntries.size(); i++) {
                if (i==0) {
                    yValue = internalTempEntries.get(i).b();
                }
                if ((int)(internalTempEntries.get(i).i())<=xValue) {
                    yValue = internalTempEntries.get(i).b();
                }
            }
        }

        // List values are already in display units, so only formatting differs: matching unit 0
        // rounds air with +0.6 and shows internal with one decimal; matching unit 1 truncates
        // both; display 0 from another unit truncates air and shows internal with one decimal; the
        // rest truncate both.
        if (temperatureUnit == recipeTempUnit) {
            if (temperatureUnit == 0) {
                airTempText.setText(String.format("%d", (int) (yValue2 + 0.6)) + "°");
                internalTempText.setText(String.format("%.1f", yValue) + "°");
            } else {
                airTempText.setText(String.format("%d", (int) yValue2) + "°");
                internalTempText.setText(String.format("%d", (int) yValue) + "°");
            }
        } else if (temperatureUnit == 0) {
            airTempText.setText(String.format("%d", (int) yValue2) + "°");
            internalTempText.setText(String.format("%.1f", (float) yValue) + "°");
        } else {
            airTempText.setText(String.format("%d", (int) yValue2) + "°");
            internalTempText.setText(String.format("%d", (int) yValue) + "°");
        }

    }

    /**
     * Rewrites the header from the launch-time readings and the stored targets, converting to the
     * display unit as onCreate does but without its no-reading and freezing overrides; the clock
     * texts get the current shared strings.
     */
    @Override
    public void a() {
        if (currentInternalTemp > targetInternalTemp) {
            meatNameText.setText(meatName);
        }
        else {
            meatNameText.setText(meatName);
        }
        timeElapsedText.setText(timeElapsed);
        timeRemainingText.setText(timeRemaining);

        if (temperatureUnit == recipeTempUnit) {

            targetAirTempText.setText(targetAirTemp + "°");
            targetInternalTempText.setText(targetInternalTemp + "°");

            if (recipeTempUnit == 0) {
                airTempText.setText(String.format("%d", (int) (adjustTemperature(recipeTempUnit, currentInternalTemp, currentAirTemp) + 0.6)) + "°");
                internalTempText.setText(String.format("%.1f", currentInternalTemp) + "°");
            } else {
                airTempText.setText(String.format("%d", (int) adjustTemperature(recipeTempUnit, currentInternalTemp, currentAirTemp)) + "°");
                internalTempText.setText(String.format("%d", (int) currentInternalTemp) + "°");
            }

        } else if (temperatureUnit == 0) {
            int alternatedTargetAirTemp = toCelsiusRounded(targetAirTemp);
            double alternatedTargetInternalTemp = toCelsiusHalf(targetInternalTemp);
            int alternatedAirTemp = toCelsiusWithOffset(adjustTemperature(recipeTempUnit, currentInternalTemp, currentAirTemp));
            double alternatedInternalTemp = toCelsiusHalf(currentInternalTemp);

            targetAirTempText.setText(String.format("%d", alternatedTargetAirTemp) + "°");
            targetInternalTempText.setText(String.format("%.1f", alternatedTargetInternalTemp) + "°");
            airTempText.setText(String.format("%d", alternatedAirTemp) + "°");
            internalTempText.setText(String.format("%.1f", alternatedInternalTemp) + "°");

        } else {
            int alternatedTargetAirTemp = toFahrenheit(targetAirTemp);
            int alternatedTargetInternalTemp = toFahrenheit(targetInternalTemp);
            int alternatedAirTemp = toFahrenheit(adjustTemperature(recipeTempUnit, currentInternalTemp, currentAirTemp));
            int alternatedInternalTemp = toFahrenheit(currentInternalTemp);

            targetAirTempText.setText(String.format("%d", alternatedTargetAirTemp) + "°");
            targetInternalTempText.setText(String.format("%d", alternatedTargetInternalTemp) + "°");
            airTempText.setText(String.format("%d", alternatedAirTemp) + "°");
            internalTempText.setText(String.format("%d", alternatedInternalTemp) + "°");
        }
    }

    /**
     * Truncates the scaled Celsius value toward zero before adding 32: 63.0 gives 113 and then
     * 145, while -5 gives -9 and then 23.
     */
    private int toFahrenheit(double cTemp) {
        return (int)(cTemp*1.8) + 32;
    }

    /**
     * Adds 0.5 before truncating, which rounds to nearest for results at or above -0.5; lower
     * results round toward zero. Example: 225 gives 107.72 and then 107, while 20 gives -6.17 and
     * then -6.
     */
    private int toCelsiusRounded(double fTemp) {
        return (int)((fTemp-32.0)*5.0/9.0 + 0.5);
    }

    /**
     * Snaps to half degrees by the fractional part: above 0.75 rounds up, above 0.25 gives .5,
     * else down. Example: 145 gives 62.78 and then 63.0, 141 gives 60.56 and then 60.5, 140 gives
     * 60.0. For negative results the fraction is negative, so the whole part toward zero is
     * returned.
     */
    private double toCelsiusHalf(double fTemp) {
        double initTemp = (fTemp-32.0)*5.0/9.0;
        return (initTemp-(int)initTemp > 0.75) ? (int)initTemp+1 : ((initTemp-(int)initTemp > 0.25) ? (int)initTemp+0.5 : (int)initTemp);
    }

    /**
     * Exact conversion, used for chart points where no rounding is wanted.
     */
    private double toFahrenheitExact(double cTemp) {
        return cTemp*1.8 + 32.0;
    }

    /**
     * Exact conversion, used for air chart points.
     */
    private double toCelsius(double fTemp) {
        return (fTemp-32.0)*5.0/9.0;
    }

    /**
     * Half-degree snap as in toCelsiusHalf, then plus 0.6 and truncation: whole values stay and
     * halves round up. Example: 224 gives 106.67, snaps to 106.5, becomes 107; 225 gives 107.22,
     * snaps to 107.0, stays 107.
     */
    private int toCelsiusWithOffset(double fTemp) {
        double initTemp = (fTemp-32.0)*5.0/9.0;
        return (int) ((initTemp-(int)initTemp > 0.75) ? (int)initTemp+1 : ((initTemp-(int)initTemp > 0.25) ? (int)initTemp+0.5 : (int)initTemp) + 0.6);
    }

    /**
     * Called from the timer thread: the source is computed there, with its file reads and writes,
     * and only the icon changes are posted to the UI thread. Same mapping as onCreate, plus
     * connectionOk set true for bluetooth, online and cloud.
     */
    private void updateSourceIcon() {

        final int source = getRecordSource(recipeKey);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (source==0) {
                    sourceIcon.setImageResource(R.drawable.bluetooth);
                    lostConnectionIcon.setVisibility(View.GONE);
                    connectionOk = true;
                }
                else if (source==1) {
                    sourceIcon.setImageResource(R.drawable.online_100);
                    lostConnectionIcon.setVisibility(View.GONE);
                    connectionOk = true;
                }
                else if (source==2) {
                    sourceIcon.setImageResource(R.drawable.cloud_100);
                    lostConnectionIcon.setVisibility(View.GONE);
                    connectionOk = true;
                }
                else if (source == 999) {
                    sourceIcon.setImageResource(android.R.color.transparent);
                    lostConnectionIcon.setImageResource(R.drawable.remove_stick_from_charger2);
                    lostConnectionIcon.setVisibility(View.VISIBLE);
                }
                else {
                    sourceIcon.setImageResource(android.R.color.transparent);
                    lostConnectionIcon.setImageResource(R.drawable.lost_connection_large);
                    lostConnectionIcon.setVisibility(View.VISIBLE);
                    if (connectionOk) {
                        connectionOk = false;
                    }
                }
            }
        });
    }

    /**
     * Pulls the ambient value toward internal when internal lies in 15 to 30 for unit 0 or 59 to
     * 86 for unit 1 (the same band in both scales) and the gap is moderate: above 1 up to 2.5, or
     * above 2 up to 5. The result sits 0.5 or 1.0 from internal on the ambient side. Example, unit
     * 0: internal 20 with ambient 22 gives 20.5, with ambient 24 the gap of 4 leaves 24.
     */
    private double adjustTemperature(int unit, double internal, double ambient) {
        double result = ambient;

        if (unit == 0) {
            if (internal >= 15.0 && internal <= 30.0) {
                double diff = Math.abs(ambient-internal);
                if (diff > 1.0 && diff <= 2.5) {
                    if (ambient >= internal) {
                        result = internal+0.5;
                    }
                    else {
                        result = internal-0.5;
                    }
                }
            }
        } else {
            if (internal >= 59.0 && internal <= 86.0) {
                double diff = Math.abs(ambient-internal);
                if (diff > 2.0 && diff <= 5.0) {
                    if (ambient >= internal) {
                        result = internal+1.0;
                    }
                    else {
                        result = internal-1.0;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Decides the current link from the last-seen stamps in TempRecordSource.json: 0 bluetooth, 1
     * wifi, 2 cloud, 100 none, and after the final check 999 for the remove-stick case.
     * PreviousSource is written back when the answer changes, which gives cloud its stickiness. A
     * missing or empty file returns 0.
     */
    private int getRecordSource(String key) {
        int result = 0;
        File recipeFolder = getApplicationContext().getExternalFilesDir(key);
        File connection = new File(recipeFolder, "TempRecordSource.json");
        int time_now = (int) (System.currentTimeMillis()/1000 - 1483228800);
        if (connection.exists() && connection.length()>0) {
            byte[] bytes = new byte[(int)connection.length()];
            try {
                FileInputStream in = new FileInputStream(connection);
                in.read(bytes);
                in.close();
                String jsonRecipeDetail = new String(bytes);
                JSONObject rootObject = new JSONObject(jsonRecipeDetail);
                int t1 = rootObject.getInt("bluetooth");
                int t2 = rootObject.getInt("wifi");
                int t3 = rootObject.getInt("cloud");
                // -1 when PreviousSource is absent, which counts as not already on cloud.
                int recordedRecordSource = -1;
                if (rootObject.has("PreviousSource")) {
                    recordedRecordSource = rootObject.getInt("PreviousSource");
                }
                // With XtenderAvailable at 0, bluetooth wins if seen within 170 seconds, then wifi
                // within 170. Example: now 10000, bluetooth at 9700 and wifi at 9900 give wifi, 1.
                if (sharedPrefs.getInt("XtenderAvailable",0) == 0) {
                    if (time_now - t1 < 170) {
                        result = 0;
                    } else {
                        if (time_now - t2 < 170) {
                            result = 1;
                        } else {
                            // Cloud needs a stamp under 160 seconds old to be entered, but once
                            // PreviousSource is 2 it holds until 600 seconds. Example: a cloud
                            // stamp 400 seconds old gives 100 coming from wifi but keeps 2 if
                            // cloud was already current.
                            if (time_now - t3 < 600) {
                                if (recordedRecordSource != 2) {
                                    if (time_now - t3 < 160) {
                                        result = 2;
                                    }
                                    else {
                                        result = 100;
                                    }
                                }
                                else {
                                    result = 2;
                                }
                            } else {
                                result = 100;
                            }
                        }
                    }

                    // Written only on change; the whole object is rewritten through toString.
                    if (result != recordedRecordSource) {
                        rootObject.put("PreviousSource", result);
                        FileOutputStream out = new FileOutputStream(connection);
                        byte[] data = rootObject.toString().getBytes();
                        out.write(data);
                        out.close();
                    }
                }
                else {
                    // With XtenderAvailable set, a stamp from GetNowCookingService older than 120
                    // seconds forces 100; otherwise the windows are 105 for bluetooth and wifi,
                    // 120 to enter cloud and 600 to stay.
                    if (time_now - GetNowCookingService.getLastXtenderTimeStamp() > 120) {
                        result = 100;
                    }
                    else {
                        if (time_now - t1 < 105) {
                            result = 0;
                        } else {
                            if (time_now - t2 < 105) {
                                result = 1;
                            } else {
                                if (time_now - t3 < 600) {
                                    if (recordedRecordSource != 2) {
                                        if (time_now - t3 < 120) {
                                            result = 2;
                                        }
                                        else {
                                            result = 100;
                                        }
                                    }
                                    else {
                                        result = 2;
                                    }
                                } else {
                                    result = 100;
                                }
                            }
                        }
                    }

                    if (result != recordedRecordSource) {
                        rootObject.put("PreviousSource", result);
                        FileOutputStream out = new FileOutputStream(connection);
                        byte[] data = rootObject.toString().getBytes();
                        out.write(data);
                        out.close();
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // No link becomes 999 when the key is longer than five characters and hasRecentData is
        // false; shorter keys stay at 100.
        if (result == 100 && (key.length() > 5) && (!hasRecentData(key))) {
            result = 999;   // remove stick from charger
        }

        return result;
    }

    /**
     * True only when RecipeDetail.json exists, is non-empty and parses. For a RecipeDetailInfo
     * file, the key's text from index 13 is parsed as a shifted-seconds stamp, and the answer is
     * false when it is not a number or lies within the last 30 seconds. For separate arrays it is
     * false when the two together hold three readings or fewer. Read or parse failures give false.
     */
    private boolean hasRecentData(String key) {
        boolean result = false;
        File recipeFolder = getApplicationContext().getExternalFilesDir(key);
        File detailFile = new File(recipeFolder, "RecipeDetail.json");
        if (detailFile.exists() && detailFile.length()>0) {
            byte[] bytes = new byte[(int)detailFile.length()];
            try {
                FileInputStream in = new FileInputStream(detailFile);
                in.read(bytes);
                in.close();
                String jsonRecipeDetail = new String(bytes);
                JSONObject rootObject = new JSONObject(jsonRecipeDetail);
                boolean hasData = true;
                if (rootObject.has("RecipeDetailInfo")) {
                    int time_now = (int) (System.currentTimeMillis() / 1000L - 1483228800);
                    int time_of_detail = 0;
                    try {
                        // Example: key characters from index 13 reading "9000" with now at 9020
                        // give 20, within 30, so false.
                        time_of_detail = Integer.parseInt(key.substring(13));
                    }catch (NumberFormatException e) {
                        e.printStackTrace();
                        hasData = false;
                    }

                    if (time_now - time_of_detail <= 30) {
                        hasData = false;
                    }
                }
                else {
                    JSONArray array1 = rootObject.getJSONArray("ExternalDetailInfo");
                    JSONArray array2 = rootObject.getJSONArray("InternalDetailInfo");
                    int count1 = array1.length();
                    int count2 = array2.length();
                    if (count1+count2 <= 3) {
                        hasData = false;
                    }
                }
                result = hasData;

            } catch (JSONException e) {

            } catch (IOException e) {

            }
        }

        return result;
    }

    /**
     * Piecewise linear map from battery voltage to percent between breakpoints 3.31 V (0), 3.457
     * (5), 3.580 (10), 3.634 (15), 3.673 (25), 3.819 (50), 3.903 (65), 4.096 (90) and 4.2 (100),
     * truncated to int. Example: 4.0 V gives 65 + 25 × 0.097 / 0.193 = 77.56, so 77.
     */
    private int voltageToPercent(double voltage) {
        int percent;

        // 4.2 V and above, including values over 4.9 where updateBatteryIcon hides the icon, map
        // to 100.
        if (voltage < 4.2) {
            if (voltage >= 4.096) {
                percent = (int) (90 + 10 * (voltage - 4.096) / (4.2 - 4.096));
            } else {
                if (voltage >= 3.903) {
                    percent = (int) (65 + 25 * (voltage - 3.903) / (4.096 - 3.903));
                } else {
                    if (voltage >= 3.819) {
                        percent = (int) (50 + 15 * (voltage - 3.819) / (3.903 - 3.819));
                    } else {
                        if (voltage >= 3.673) {
                            percent = (int) (25 + 25 * (voltage - 3.673) / (3.819 - 3.673));
                        } else {
                            if (voltage >= 3.634) {
                                percent = (int) (15 + 10 * (voltage - 3.634) / (3.673 - 3.634));
                            } else {
                                if (voltage >= 3.580) {
                                    percent = (int) (10 + 5 * (voltage - 3.580) / (3.634 - 3.580));
                                } else {
                                    if (voltage >= 3.457) {
                                        percent = (int) (5 + 5 * (voltage - 3.457) / (3.580 - 3.457));
                                    } else {
                                        if (voltage >= 3.31) {
                                            percent = (int) (5 * (voltage - 3.31) / (3.457 - 3.31));
                                        } else {
                                            // Below 3.31 V the map gives 0, which the clamp below
                                            // raises.
                                            percent = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            percent = 100;
        }

        // The result always lies between 1 and 100, so callers never see 0 percent.
        if (percent < 1) {
            percent = 1;
        }

        return percent;
    }

}
