/*
 * Shows one recipe's cook: header text, the current air and internal temperatures converted to the
 * chosen unit, a colored badge, an animal icon, and a line chart of both temperatures against
 * elapsed seconds. onCreate reads the intent extras and a per-recipe RecipeSetting.json, fills the
 * header, and calls loadChartData. loadChartData reads the locally stored detail file, fills gaps
 * and interpolates readings, drops repeated time stamps, and fills the two parallel entry lists
 * that feed the chart. When recipesync is 1, a worker thread downloads the detail file, merges its
 * two reading lists into a plot file for model types 3 and 4, then on the UI thread clears the
 * shared lists and calls loadChartData again. Chart selection callbacks rewrite the header for the
 * tapped tick, and the toolbar menu opens settings or, after confirmation, broadcasts a delete
 * request.
 */
package com.quabevan.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to chart selection so taps on points rewrite the header views; the entry lists are read
 * and written only on the UI thread, including the reload posted by the download thread.
 */
public class ActivityShowChart2 extends AppCompatActivity implements OnChartValueSelectedListener {
    int targetAirTemp;
    int targetInternalTemp;
    int recipeSync;
    int companyIden;
    int startupTime;
    LineChart chart;
    /**
     * Current readings passed in by the caller, expressed in recipeTemperatureUnit; they are
     * converted for display only when that unit differs from temperatureUnit.
     */
    double currentAirTemp;
    double currentInternalTemp;
    private SharedPreferences prefs;
    /**
     * Display unit from preferences: 0 is handled as Celsius and any other value as Fahrenheit by
     * the branches below.
     */
    private int temperatureUnit;
    String recipeKey;
    String startDate;
    String meatName;
    String timeElapsed;
    String timeRemaining;
    /**
     * Unit of the recipe's stored readings, read from RecipeSetting.json; comparing it with
     * temperatureUnit decides whether the header and loadChartData convert values.
     */
    int recipeTemperatureUnit;
    /**
     * Read from RecipeSetting.json; 0 and 2 plot RecipeDetail.json directly, other values plot
     * RecipeDetailForPlot.json, and 3 or 4 make the download build that merged file.
     */
    int modelType;
    /**
     * Read from RecipeSetting.json and mapped to an animal image by number ranges; stays 0 when
     * the settings cannot be read.
     */
    int seriesNumber;
    TextView meatNameView;
    TextView startDateView;
    TextView timeElapsedView;
    TextView airTempView;
    TextView internalTempView;
    TextView recipeKeyView;
    RelativeLayout colorBackground;
    private boolean keepScreenOn;
    private LinearLayout backgroundLayout;
    private ImageView animalIcon;
    /**
     * Action of the implicit broadcast sent by sendDeleteBroadcast.
     */
    private final String broadcastAction = "serviceOpBr";
    Toolbar toolbar;

    /**
     * Parallel lists: loadChartData appends one air and one internal entry per tick at the same
     * index, which onValueSelected relies on to pair them. They must be cleared before
     * loadChartData runs again, or every point is appended twice.
     */
    List<Entry> airTempEntries;
    List<Entry> internalTempEntries;
    /**
     * Filled alongside the entry lists with an unpadded minutes:seconds label per tick; 125
     * seconds gives 2:5.
     */
    List<String> timeLabels;
    /**
     * Holds the two line data sets passed to the chart; it is cleared before a reload so the chart
     * does not receive four sets.
     */
    List<ILineDataSet> dataSets;

    /**
     * Builds the screen in one pass: views, toolbar, preferences, extras, recipe settings, header,
     * badge, icon, then the chart. The settings must be read before the header and chart code
     * because they set recipeTemperatureUnit, modelType and seriesNumber.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_chart2);
        // Must run before the toolbar setup, because that setup uses the toolbar field assigned
        // here.
        initViews();

        setSupportActionBar(toolbar);
        toolbar.inflateMenu(R.menu.menu_pastcook);
        // Toolbar item taps go to menuClickListener; the Up arrow enabled below reaches
        // onOptionsItemSelected.
        toolbar.setOnMenuItemClickListener(menuClickListener);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Same private preference file the rest of the app reads; every key has a default, so a
        // fresh install still gets Fahrenheit, companyIden 1 and screen-on.
        prefs = getSharedPreferences("sharedVariables", MODE_PRIVATE);
        temperatureUnit = prefs.getInt("temperatureunit", 1);   // default Fahrenheit
        companyIden = prefs.getInt("CompanyIden", 1);
        // The keep-screen-on window flag follows the preference each time this screen is created.
        keepScreenOn = prefs.getBoolean("screenOnDuringCook", true);
        if(keepScreenOn){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The lists start empty here and are filled only by loadChartData.
        airTempEntries = new ArrayList<Entry>();
        internalTempEntries = new ArrayList<Entry>();
        timeLabels = new ArrayList<String>();
        dataSets = new ArrayList<>();

        // get all the parameters that were passed from the prior screen
        Bundle extras = getIntent().getExtras();
        // Missing numeric extras read as 0 and missing string extras as null, so the caller is
        // required to pass every key read here.
        meatName = extras.getString("meatname");
        timeElapsed = extras.getString("timeelapsed");
        timeRemaining = extras.getString("timeremaining");
        recipeKey = extras.getString("recipekey");
        currentAirTemp = extras.getDouble("currentairtemp");
        currentInternalTemp = extras.getDouble("currentinternaltemp");
        targetAirTemp = extras.getInt("targetairtemp");
        targetInternalTemp = extras.getInt("targetinternaltemp");
        recipeSync = extras.getInt("recipesync");
        startupTime = extras.getInt("startuptime");
        // These defaults stay for any field the settings file fails to supply; colorCode 15
        // matches no badge color and falls through to transparent.
        startDate = "01/01/2017";       // reasonable default
        recipeTemperatureUnit = 1;      // default Fahrenheit
        modelType = 0;
        seriesNumber = 0;
        int colorCode = 15;

        recipeKeyView.setText(recipeKey);

        File RecipeSetting;
        // Per-recipe directory named by the recipe key in the app's external files area; the
        // settings, detail and plot files all live there.
        File dir = getApplicationContext().getExternalFilesDir(recipeKey);
        RecipeSetting = new File(dir, "RecipeSetting.json");

        // The buffer is sized from the file length, which is 0 for a missing file; the
        // FileInputStream constructor then throws FileNotFoundException, an IOException, and every
        // default stays.
        byte[] recipeSettingInBytes = new byte[(int)RecipeSetting.length()];
        try {
            FileInputStream ff = new FileInputStream(RecipeSetting);
            ff.read(recipeSettingInBytes);
            ff.close();
            String JsonString = new String(recipeSettingInBytes);
            JSONObject SettingJsonObj = new JSONObject(JsonString);
            // Fields are read in order, so if one key is missing the earlier fields keep their new
            // values and the later ones keep defaults; a missing ModelType leaves startDate and
            // recipeTemperatureUnit set but modelType and seriesNumber at 0.
            String CookingSettingTime = SettingJsonObj.getString("CookingSettingTime"); // yyyy-MM-dd HH:mm:ss
            recipeTemperatureUnit = SettingJsonObj.getInt("TemperatureUnit");
            // Splitting on a dash, colon or space turns a year-month-day hour:minute:second value
            // into six items, reordered into month/day/year; the startupTime formatting below
            // replaces this value whenever it succeeds.
            String [] items = CookingSettingTime.split("-|:| ");
            startDate = items[1] + "/" + items[2] + "/" + items[0];
            modelType = SettingJsonObj.getInt("ModelType");
            // SeriesNumber is stored as a string; a non-numeric value throws
            // NumberFormatException, which is caught below and leaves seriesNumber and colorCode
            // at their defaults.
            seriesNumber = Integer.parseInt(SettingJsonObj.getString("SeriesNumber"));
            if(SettingJsonObj.has("ColorCode")) {
                colorCode = SettingJsonObj.getInt("ColorCode");
            }

        }
        catch (NumberFormatException e1) {
            e1.printStackTrace();
        }
        catch (JSONException e2) {
            e2.printStackTrace();
        }
        catch (IOException e3){
            e3.printStackTrace();
        }

        // start-up time is counted in seconds from 2017-01-01 00:00 UTC
        int startTime = startupTime;
        // The offset sum is computed in int, then widened to long and scaled to milliseconds for
        // the Timestamp.
        long unixSeconds = (1483228800 + startTime) * 1000L;
        java.sql.Timestamp timeStampDate = new java.sql.Timestamp(unixSeconds);
        // Two-line label of the date, a newline, then 12-hour time with an AM/PM marker, in the
        // device's default time zone; it overwrites the date taken from the settings file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd\nhh:mm a");
        try {
            startDate = sdf.format(timeStampDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 4 colors of the units
        if(colorCode==0) {
            // Codes 0 to 4 select black, red, yellow, green or blue for the badge; any other code,
            // including the default 15, makes it transparent.
            colorBackground.setBackgroundColor(getResources().getColor(android.R.color.black));
        }
        else if(colorCode==1) {
            colorBackground.setBackgroundColor(getResources().getColor(R.color.mscolor_red));
        }
        else if(colorCode==2) {
            colorBackground.setBackgroundColor(getResources().getColor(R.color.mscolor_yellow));
        }
        else if(colorCode==3) {
            colorBackground.setBackgroundColor(getResources().getColor(R.color.mscolor_green));
        }
        else if(colorCode==4) {
            colorBackground.setBackgroundColor(getResources().getColor(R.color.mscolor_blue));
        }
        else {
            colorBackground.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

            meatNameView.setText(meatName);
            startDateView.setText(startDate);
            timeElapsedView.setText(timeElapsed);
            // Current temperatures are in the recipe unit. When it matches the display unit they
            // are only formatted: Celsius air is rounded up from .4 by adding 0.6 (21.4 shows 22,
            // 21.3 shows 21), Celsius internal gets one decimal, and Fahrenheit values are
            // truncated.
            if (temperatureUnit == recipeTemperatureUnit) {
                if (recipeTemperatureUnit == 0) {
                    airTempView.setText(String.format("%d", (int) (currentAirTemp + 0.6)) + "°");
                    internalTempView.setText(String.format("%.1f", currentInternalTemp) + "°");    // "°C"
                } else {
                    airTempView.setText(String.format("%d", (int) currentAirTemp) + "°");
                    internalTempView.setText(String.format("%d", (int) currentInternalTemp) + "°");    // "°F"
                }
            } else {     // celsius to fahrenheit, and fahrenheit to celsius
                // Fahrenheit readings shown in Celsius: air is rounded by toCelsiusRounded (72.5
                // gives 23), and internal keeps one decimal (212 gives 100.0).
                if (temperatureUnit == 0) { // Celsius is target
                    int currentAT = toCelsiusRounded(currentAirTemp);
                    double currentIT = fahrenheitToCelsius(currentInternalTemp);
                    airTempView.setText(String.format("%d", currentAT) + "\u00B0");
                    internalTempView.setText(String.format("%.1f", currentIT) + "\u00B0");
                } else {            // Fahrenheit is target
                    // Celsius readings shown in Fahrenheit, truncated before 32 is added: 25.3
                    // times 1.8 is 45.54, cut to 45, so it shows 77.
                    int currentAT = toFahrenheit(currentAirTemp);
                    int currentIT = toFahrenheit(currentInternalTemp);
                    airTempView.setText(String.format("%d", currentAT) + "\u00B0");
                    internalTempView.setText(String.format("%d", currentIT) + "\u00B0");
                }
            }
        // Runs after the text above and overwrites it: a reading at or below the threshold for the
        // recipe unit is shown as dashes. The check uses the raw values in the recipe unit, not
        // the converted ones.
        if(recipeTemperatureUnit==0){
            if(currentAirTemp<=-2.9) airTempView.setText("---°");
            if(currentInternalTemp<=-2.9) internalTempView.setText("---°");
        }
        else if(recipeTemperatureUnit==1){
            if(currentAirTemp<=26.1) airTempView.setText("---°");
            if(currentInternalTemp<=26.1) internalTempView.setText("---°");
        }

        // pick the animal image by series number
        if(seriesNumber>0 && seriesNumber<22){
            // Inclusive ranges are 1-21 cow, 22-47 chicken, 48-62 pig, 63-73 sheep and 74-85 fish;
            // 0, negatives and values above 85 fall back to the cow image.
            animalIcon.setImageResource(R.drawable.cow_400);
        }
        else if(seriesNumber>21 && seriesNumber<48){
            animalIcon.setImageResource(R.drawable.chicken_400);
        }
        else if(seriesNumber>47 && seriesNumber<63){
            animalIcon.setImageResource(R.drawable.pig_400);
        }
        else if(seriesNumber>62 && seriesNumber<74){
            animalIcon.setImageResource(R.drawable.sheep_400);
        }
        else if(seriesNumber>73 && seriesNumber<86){
            animalIcon.setImageResource(R.drawable.wholefish_400);
        }
        else {
            animalIcon.setImageResource(R.drawable.cow_400);
        }

        // Draws whatever detail file is already stored locally, before any download, so cached
        // data shows at once.
        loadChartData();

        // The download does network and file I/O, so it runs off the UI thread and posts its chart
        // refresh back to the UI thread when done.
        if(recipeSync==1){
            Thread downloadJsonThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadRecipeDetail();
                }
            });
            downloadJsonThread.start();
        }

        // Tapping the start date opens a debug screen for this recipe; its key is RecipeKey with
        // capitals, unlike the lowercase recipekey extra sent to the settings screen.
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(ActivityShowChart2.this, DisplayDebugInfo1Activity.class);
                Bundle bundle = new Bundle();
                bundle.putString("RecipeKey", recipeKey);
                i.putExtras(bundle);
                startActivity(i);
            }
        });
    }

    /**
     * Binds the view fields by id; it must run after setContentView, because findViewById searches
     * the layout set there.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_sc2_01);
        chart = (LineChart) findViewById(R.id.lineChart02);
        meatNameView = (TextView) findViewById(R.id.textView_sc2_01);
        startDateView = (TextView) findViewById(R.id.textView_sc2_02);
        airTempView = (TextView) findViewById(R.id.textView_sc2_05);
        internalTempView = (TextView) findViewById(R.id.textView_sc2_06);
        timeElapsedView = (TextView) findViewById(R.id.textView_sc2_08);
        backgroundLayout = (LinearLayout) findViewById(R.id.linearLayout_asc2_bg);
        animalIcon = (ImageView) findViewById(R.id.imageView_asc2_bg1);
        recipeKeyView = (TextView) findViewById(R.id.textView_asc2_key1);
        colorBackground = (RelativeLayout) findViewById(R.id.rLayout_4color_code_detail2);
    }

    /**
     * The Up arrow closes this screen; other ids get the default handling, and its result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean returnVal = true;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                returnVal = super.onOptionsItemSelected(menuItem);
        }
        return returnVal;
    }

    /**
     * Inflates the same menu resource that onCreate also inflated into the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pastcook, menu);
        return true;
    }

    /**
     * Reads the stored detail file, cleans it with interpolateTemps and then
     * removeNonIncreasingTimes, converts units when needed, and fills the shared lists and the
     * chart. It only appends, so a caller that reloads must clear the lists first, as the download
     * callback does. A missing file or an empty cleaned array leaves the chart without data.
     */
    private void loadChartData() {
        File RecipeDetail;

        File dir = getApplicationContext().getExternalFilesDir(recipeKey);
        // Model types 0 and 2 plot the downloaded file directly; all other types plot the merged
        // file that downloadRecipeDetail writes for types 3 and 4.
        if(modelType==0 || modelType==2) {
            RecipeDetail = new File(dir, "RecipeDetail.json");
        }
        else {
            RecipeDetail = new File(dir, "RecipeDetailForPlot.json");
        }

        // The length is 0 for a missing file, and the exists check below then skips reading.
        byte[] recipeDetailInBytes = new byte[(int)RecipeDetail.length()];
        if(RecipeDetail.exists()) {
            try {
                FileInputStream ff = new FileInputStream(RecipeDetail);
                ff.read(recipeDetailInBytes);
                ff.close();
                String cvtStr = new String(recipeDetailInBytes);
                JSONObject recipeDetailObj = new JSONObject(cvtStr);
                JSONArray recipeDetailArray = recipeDetailObj.getJSONArray("RecipeDetailInfo");
                // Order matters: interpolateTemps returns ticks sorted by TimeStamp, and
                // removeNonIncreasingTimes drops repeated stamps correctly only on sorted input,
                // keeping the first of equal stamps. For stamps 10, 10, 20 it keeps 10 and 20.
                JSONArray cleanRecipeDetailObjArray = removeNonIncreasingTimes(interpolateTemps(recipeDetailArray));   // sorts in sequence
                int timeStamp,startTimeStamp = 0;
                double airTemp;
                double internalTemp;
                // The three branches differ only in conversion: same unit plots raw values, a
                // Celsius display converts from Fahrenheit, and a Fahrenheit display converts from
                // Celsius.
                if(temperatureUnit == recipeTemperatureUnit) {
                    if(cleanRecipeDetailObjArray.length()>0) {
                        for (int j = 0; j < cleanRecipeDetailObjArray.length(); j++) {
                            if (j == 0) {    // save the initial starting time
                                airTempEntries.add(new Entry(0.0f, (float) Double.parseDouble(cleanRecipeDetailObjArray.getJSONObject(j).getString("AirTemperature"))));
                                internalTempEntries.add(new Entry(0, (float) Double.parseDouble(cleanRecipeDetailObjArray.getJSONObject(j).getString("InternalTemperature"))));
                                timeLabels.add("00:00");
                                // X values are seconds relative to the first tick: stamps 1000,
                                // 1060 and 1150 plot at 0, 60 and 150.
                                startTimeStamp = cleanRecipeDetailObjArray.getJSONObject(j).getInt("TimeStamp");
                            } else {        // calculate relative timestamp to initial
                                timeStamp = cleanRecipeDetailObjArray.getJSONObject(j).getInt("TimeStamp") - startTimeStamp;
                                airTempEntries.add(new Entry(timeStamp, (float) Double.parseDouble(cleanRecipeDetailObjArray.getJSONObject(j).getString("AirTemperature"))));
                                internalTempEntries.add(new Entry(timeStamp, (float) Double.parseDouble(cleanRecipeDetailObjArray.getJSONObject(j).getString("InternalTemperature"))));
                                timeLabels.add((timeStamp/60) + ":" + (timeStamp%60));
                            }
                        }
                        // Each set gets the same sequence of style calls with its own color
                        // resource, so the two lines differ only in color and label.
                        LineDataSet dataSet01 = new LineDataSet(airTempEntries, "Ambient Temp");
                        LineDataSet dataSet02 = new LineDataSet(internalTempEntries, "Internal Temp");
                        dataSet01.b(getResources().getColor(R.color.colorAmbientCircle));
                        dataSet01.b(false);
                        dataSet01.a(false);
                        dataSet01.f(getResources().getColor(R.color.colorAmbientCircle));
                        dataSet01.g(65);
                        dataSet01.c(true);
                        dataSet02.b(getResources().getColor(R.color.colorInternalCircle));
                        dataSet02.b(false);
                        dataSet02.a(false);
                        dataSet02.f(getResources().getColor(R.color.colorInternalCircle));
                        dataSet02.g(65);
                        dataSet02.c(true);

                        dataSets.add(dataSet01);
                        dataSets.add(dataSet02);

                        com.github.mikephil.charting.data.j data = new com.github.mikephil.charting.data.j(dataSets);
                        XAxis xAxis = chart.getXAxis();
                        // Axis labels turn seconds into zero-padded hours:minutes and drop
                        // leftover seconds: 5430 is 1 hour and 90.5 minutes, and 90.5 % 60 leaves
                        // 30, so it shows 01:30.
                        xAxis.a(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                int h = (int) (value / 3600);
                                int m = (int) ((value / 60) % (60));
                                return String.format("%02d", h) + ":" + String.format("%02d", m);
                            }
                        });
                        xAxis.a(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);
                        xAxis.a(false);

                        YAxis leftAxis = chart.getAxisLeft();
                        leftAxis.a(false);
                        chart.setDrawBorders(true);
                        chart.setBorderColor(Color.BLACK);
                        chart.setBorderWidth((float) 0.5);
                        chart.setDescription(null);
                        YAxis rightYAxis = chart.getAxisRight();
                        rightYAxis.b(false);
                        // Registering this activity makes onValueSelected and onNothingSelected
                        // drive the header text.
                        chart.setOnChartValueSelectedListener(this);
                        // setData is followed by invalidate so the chart redraws with the new
                        // sets.
                        chart.setData(data);
                        chart.invalidate();                 // refresh
                    }
                }
                else if(temperatureUnit==0) { // target is Celsius
                    if(cleanRecipeDetailObjArray.length()>0) {
                        for (int j = 0; j < cleanRecipeDetailObjArray.length(); j++) {
                            if (j == 0) {    // save the initial starting time
                                // Air uses fahrenheitToCelsiusExact and internal uses
                                // fahrenheitToCelsius; both apply (F - 32) * 5 / 9, so 212 becomes
                                // 100.0.
                                airTemp = fahrenheitToCelsiusExact(Double.parseDouble(cleanRecipeDetailObjArray.getJSONObject(j).getString("AirTemperature")));
                                internalTemp = fahrenheitToCelsius(Double.parseDouble(cleanRecipeDetailObjArray.getJSONObject(j).getString("InternalTemperature")));
                                airTempEntries.add(new Entry(0.0f, (float) airTemp));
                                internalTempEntries.add(new Entry(0, (float) internalTemp));
                                timeLabels.add("00:00");
                                startTimeStamp = cleanRecipeDetailObjArray.getJSONObject(j).getInt("TimeStamp");
                            } else {        // calculate relative timestamp to initial
                                timeStamp = cleanRecipeDetailObjArray.getJSONObject(j).getInt("TimeStamp") - startTimeStamp;
                                airTemp = fahrenheitToCelsiusExact(Double.parseDouble(cleanRecipeDetailObjArray.getJSONObject(j).getString("AirTemperature")));
                                internalTemp = fahrenheitToCelsius(Double.parseDouble(cleanRecipeDetailObjArray.getJSONObject(j).getString("InternalTemperature")));
                                airTempEntries.add(new Entry(timeStamp, (float) airTemp));
                                internalTempEntries.add(new Entry(timeStamp, (float) internalTemp));
                                timeLabels.add((timeStamp/60) + ":" + (timeStamp%60));
                            }
                        }
                        LineDataSet dataSet01 = new LineDataSet(airTempEntries, "Ambient Temp");
                        LineDataSet dataSet02 = new LineDataSet(internalTempEntries, "Internal Temp");
                        dataSet01.b(getResources().getColor(R.color.colorAmbientCircle));
                        dataSet01.b(false);
                        dataSet01.a(false);
                        dataSet01.f(getResources().getColor(R.color.colorAmbientCircle));
                        dataSet01.g(65);
                        dataSet01.c(true);
                        dataSet02.b(getResources().getColor(R.color.colorInternalCircle));
                        dataSet02.b(false);
                        dataSet02.a(false);
                        dataSet02.f(getResources().getColor(R.color.colorInternalCircle));
                        dataSet02.g(65);
                        dataSet02.c(true);

                        dataSets.add(dataSet01);
                        dataSets.add(dataSet02);

                        com.github.mikephil.charting.data.j data = new com.github.mikephil.charting.data.j(dataSets);
                        XAxis xAxis = chart.getXAxis();
                        xAxis.a(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                int h = (int) (value / 3600);
                                int m = (int) ((value / 60) % (60));
                                return String.format("%02d", h) + ":" + String.format("%02d", m);
                            }
                        });
                        xAxis.a(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);
                        xAxis.a(false);

                        YAxis leftAxis = chart.getAxisLeft();
                        leftAxis.a(false);
                        chart.setDrawBorders(true);
                        chart.setBorderColor(Color.BLACK);
                        chart.setBorderWidth((float) 0.5);
                        chart.setDescription(null);
                        YAxis rightYAxis = chart.getAxisRight();
                        rightYAxis.b(false);
                        chart.setOnChartValueSelectedListener(this);
                        chart.setData(data);
                        chart.invalidate();                 // refresh
                    }
                }
                else {  // target is Fahrenheit
                    if(cleanRecipeDetailObjArray.length()>0) {
                        for (int j = 0; j < cleanRecipeDetailObjArray.length(); j++) {
                            if (j == 0) {    // save the initial starting time
                                // Celsius readings become Fahrenheit without rounding; 100.0
                                // becomes 212.0.
                                airTemp = celsiusToFahrenheit(Double.parseDouble(cleanRecipeDetailObjArray.getJSONObject(j).getString("AirTemperature")));
                                internalTemp = celsiusToFahrenheit(Double.parseDouble(cleanRecipeDetailObjArray.getJSONObject(j).getString("InternalTemperature")));
                                airTempEntries.add(new Entry(0.0f, (float) airTemp));
                                internalTempEntries.add(new Entry(0, (float) internalTemp));
                                timeLabels.add("00:00");
                                startTimeStamp = cleanRecipeDetailObjArray.getJSONObject(j).getInt("TimeStamp");
                            } else {        // calculate relative timestamp to initial
                                timeStamp = cleanRecipeDetailObjArray.getJSONObject(j).getInt("TimeStamp") - startTimeStamp;
                                airTemp = celsiusToFahrenheit(Double.parseDouble(cleanRecipeDetailObjArray.getJSONObject(j).getString("AirTemperature")));
                                internalTemp = celsiusToFahrenheit(Double.parseDouble(cleanRecipeDetailObjArray.getJSONObject(j).getString("InternalTemperature")));
                                airTempEntries.add(new Entry(timeStamp, (float) airTemp));
                                internalTempEntries.add(new Entry(timeStamp, (float) internalTemp));
                                timeLabels.add((timeStamp/60) + ":" + (timeStamp%60));
                            }
                        }
                        LineDataSet dataSet01 = new LineDataSet(airTempEntries, "Ambient Temp");
                        LineDataSet dataSet02 = new LineDataSet(internalTempEntries, "Internal Temp");
                        dataSet01.b(getResources().getColor(R.color.colorAmbientCircle));
                        dataSet01.b(false);
                        dataSet01.a(false);
                        dataSet01.f(getResources().getColor(R.color.colorAmbientCircle));
                        dataSet01.g(65);
                        dataSet01.c(true);
                        dataSet02.b(getResources().getColor(R.color.colorInternalCircle));
                        dataSet02.b(false);
                        dataSet02.a(false);
                        dataSet02.f(getResources().getColor(R.color.colorInternalCircle));
                        dataSet02.g(65);
                        dataSet02.c(true);

                        dataSets.add(dataSet01);
                        dataSets.add(dataSet02);

                        com.github.mikephil.charting.data.j data = new com.github.mikephil.charting.data.j(dataSets);
                        XAxis xAxis = chart.getXAxis();
                        xAxis.a(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                int h = (int) (value / 3600);
                                int m = (int) ((value / 60) % (60));
                                return String.format("%02d", h) + ":" + String.format("%02d", m);
                            }
                        });
                        xAxis.a(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);
                        xAxis.a(false);

                        YAxis leftAxis = chart.getAxisLeft();
                        leftAxis.a(false);
                        chart.setDrawBorders(true);
                        chart.setBorderColor(Color.BLACK);
                        chart.setBorderWidth((float) 0.5);
                        chart.setDescription(null);
                        YAxis rightYAxis = chart.getAxisRight();
                        rightYAxis.b(false);
                        chart.setOnChartValueSelectedListener(this);
                        chart.setData(data);
                        chart.invalidate();                 // refresh
                    }
                }
            } catch (JSONException e1) {
                // JSON and I/O failures are logged; entries appended before the failure stay in
                // the lists, but no new data is set on the chart.
                e1.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Runs on a worker thread: fetches the recipe's detail JSON, overwrites the local
     * RecipeDetail.json, builds RecipeDetailForPlot.json for model types 3 and 4, and then asks
     * the UI thread to rebuild the chart. A JSON or I/O error stops it before the refresh, so the
     * chart drawn from the cached file stays on screen.
     */
    private void downloadRecipeDetail(){
        File RecipeDetail;

        File dir = getApplicationContext().getExternalFilesDir(recipeKey);
        RecipeDetail = new File(dir, "RecipeDetail.json");

        String RecipeDetailURLStr;
        // companyIden from preferences selects one of two download locations; any value other than
        // 1 uses the second.
        if(companyIden==1) {
            RecipeDetailURLStr = "https://s3-us-west-1.amazonaws.com/brand-one-bucket/Recipe/" +  recipeKey + "/RecipeDetail.json";
        }
        else {
            RecipeDetailURLStr = "https://s3-us-west-1.amazonaws.com/brand-two-bucket/Recipe/" +  recipeKey + "/RecipeDetail.json";
        }

        URL url = null;
        try {
            url = new URL(RecipeDetailURLStr);
        } catch (MalformedURLException e) {
            Log.d("CHART", "bad RecipeSetting url for cloud.");
            e.printStackTrace();
        }

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            InputStream inputStream = urlConnection.getInputStream();
            // The body is decoded as UTF-8 and read line by line.
            BufferedReader bufferedReader = new BufferedReader((new InputStreamReader(inputStream, "UTF-8")));
            String temp = "", response = "";

            while ((temp = bufferedReader.readLine()) != null) {
                // A newline is appended after every line, so the saved text ends with one trailing
                // newline.
                response += temp + "\n";
            }

            inputStream.close();
            urlConnection.disconnect();

            // The local file is overwritten with the downloaded text before any parsing, so the
            // cached copy is replaced even if the merge below fails.
            FileOutputStream fos = new FileOutputStream(RecipeDetail);
            fos.write(response.getBytes());     // store file locally
            fos.close();

            // For these models the body holds separate internal and air reading lists with their
            // own time stamps; they are merged into one timeline so loadChartData can read a
            // single RecipeDetailInfo array.
            if(modelType==3 || modelType==4) {
                JSONObject recipeDetailObj = new JSONObject(response);

                JSONArray internalTickList_unsort = recipeDetailObj.getJSONArray("InternalDetailInfo");
                JSONArray externalTickList_unsort = recipeDetailObj.getJSONArray("ExternalDetailInfo");

                // Both lists must be sorted for the two-pointer merge below.
                JSONArray internalTickList = sortByTimeStamp(internalTickList_unsort);
                JSONArray externalTickList = sortByTimeStamp(externalTickList_unsort);
                JSONArray plotList = new JSONArray();
                // ptr01 and ptr02 index the next unread tick of each list; the cur values carry
                // the last reading seen, so a tick from one list can be paired with the other
                // list's latest value.
                int ptr01 = 0, ptr02 = 0;
                int internalTime = 0, externalTime = 0;
                String curInternalTemp = "0.0", curExternalTemp = "0.0";
                // If either list is empty, the plot list stays empty, so the saved file holds an
                // empty array and the chart stays blank.
                if(internalTickList.length()>0 && externalTickList.length()>0) {
                    int j=0;
                    // Example: internal stamps 10, 20, 30 and air stamps 15, 20 give a first tick
                    // at 15 with both first readings, then a tick at 20 with both second readings,
                    // then a tick at 30 with the third internal reading and the last air reading.
                    while(true) {
                        if(ptr01<internalTickList.length() || ptr02<externalTickList.length()) {
                            j++;
                            if (ptr01 == 0 && ptr02 == 0) {  // first tick of both lists: use the later time stamp and advance both
                                JSONObject plotTick = new JSONObject();
                                if (internalTickList.getJSONObject(ptr01).getInt("TimeStamp") >= externalTickList.getJSONObject(ptr02).getInt("TimeStamp")) {
                                    plotTick.put("TimeStamp", internalTickList.getJSONObject(ptr01).getInt("TimeStamp"));
                                } else {
                                    plotTick.put("TimeStamp", externalTickList.getJSONObject(ptr02).getInt("TimeStamp"));
                                }
                                plotTick.put("InternalTemperature", internalTickList.getJSONObject(ptr01).getString("InternalTemperature"));
                                plotTick.put("AirTemperature", externalTickList.getJSONObject(ptr02).getString("AirTemperature"));
                                plotList.put(plotTick);
                                internalTime = internalTickList.getJSONObject(ptr01).getInt("TimeStamp");
                                externalTime = externalTickList.getJSONObject(ptr02).getInt("TimeStamp");
                                curInternalTemp = internalTickList.getJSONObject(ptr01).getString("InternalTemperature");
                                curExternalTemp = externalTickList.getJSONObject(ptr02).getString("AirTemperature");
                                ptr01++;
                                ptr02++;
                                // Once a list is exhausted, its time is set above any real stamp
                                // so the other list always wins the comparison; the length checks
                                // before each read keep that value.
                                if (ptr01 >= internalTickList.length()) internalTime = 999999999;
                                if (ptr02 >= externalTickList.length()) externalTime = 999999999;
                            } else {
                                JSONObject plotTick = new JSONObject();
                                // Each side's next time is refreshed only while it still has
                                // ticks.
                                if (ptr01 < internalTickList.length())
                                    internalTime = internalTickList.getJSONObject(ptr01).getInt("TimeStamp");
                                if (ptr02 < externalTickList.length())
                                    externalTime = externalTickList.getJSONObject(ptr02).getInt("TimeStamp");
                                // Equal stamps produce one tick with both new readings and advance
                                // both pointers.
                                if (internalTime == externalTime) {
                                    plotTick.put("TimeStamp", internalTime);
                                    plotTick.put("InternalTemperature", internalTickList.getJSONObject(ptr01).getString("InternalTemperature"));
                                    plotTick.put("AirTemperature", externalTickList.getJSONObject(ptr02).getString("AirTemperature"));
                                    plotList.put(plotTick);
                                    curInternalTemp = internalTickList.getJSONObject(ptr01).getString("InternalTemperature");
                                    curExternalTemp = externalTickList.getJSONObject(ptr02).getString("AirTemperature");
                                    ptr01++;
                                    ptr02++;
                                    if (ptr01 >= internalTickList.length()) internalTime = 999999999;
                                    if (ptr02 >= externalTickList.length()) externalTime = 999999999;
                                }
                                else if(internalTime<externalTime) {  // internal tick behind
                                    // The side that is behind emits its own reading paired with
                                    // the other side's last value, and only its pointer advances.
                                    plotTick.put("TimeStamp", internalTime);
                                    plotTick.put("InternalTemperature", internalTickList.getJSONObject(ptr01).getString("InternalTemperature"));
                                    plotTick.put("AirTemperature", curExternalTemp);
                                    plotList.put(plotTick);
                                    curInternalTemp = internalTickList.getJSONObject(ptr01).getString("InternalTemperature");
                                    ptr01++;
                                    if (ptr01 >= internalTickList.length()) internalTime = 999999999;
                                }
                                else {      // external tick behind
                                    plotTick.put("TimeStamp", externalTime);
                                    plotTick.put("InternalTemperature", curInternalTemp);
                                    plotTick.put("AirTemperature", externalTickList.getJSONObject(ptr02).getString("AirTemperature"));
                                    plotList.put(plotTick);
                                    curExternalTemp = externalTickList.getJSONObject(ptr02).getString("AirTemperature");
                                    ptr02++;
                                    if (ptr02 >= externalTickList.length()) externalTime = 999999999;
                                }
                            }
                        }
                        else {
                            break;
                        }
                        // Caps the merge: the loop stops after the 5001st emitted tick even if
                        // ticks remain.
                        if(j>5000) {
                            break;
                        }
                    }
                }

                // Wrapped under RecipeDetailInfo, the key loadChartData reads, so the merged file
                // loads the same way as the plain detail file.
                JSONObject tempJSON = new JSONObject();
                tempJSON.put("RecipeDetailInfo", plotList);
                File plotFile = new File(dir, "RecipeDetailForPlot.json");
                FileOutputStream fos2 = new FileOutputStream(plotFile);
                fos2.write(tempJSON.toString().getBytes());     // store file locally
                fos2.close();
            }

            // The lists are cleared first because loadChartData appends; without this the old
            // points would be plotted twice and dataSets would hold four sets.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    airTempEntries.clear();
                    internalTempEntries.clear();
                    timeLabels.clear();
                    dataSets.clear();
                    loadChartData(); // data setup
                }
            });
        } catch (JSONException je1){
            je1.printStackTrace();
        } catch (IOException ie){
            ie.printStackTrace();
        }
    }

    /**
     * Fills missing air readings, sorts ticks by TimeStamp, then replaces flat runs of each
     * temperature with straight-line values between the points where the reading changes by more
     * than 0.1. The returned array holds the same objects as the input, edited in place.
     */
    private JSONArray interpolateTemps(JSONArray sourceTickList) {
        JSONArray cleanTickList = new JSONArray();
        List<JSONObject> sourceList = new ArrayList<JSONObject>();
        // Fallback for an air reading at or below 0.01 that comes before any valid reading has
        // been seen.
        double curTemp = 50.0;
        try {
            // replace missing air temperatures with the last valid one
            for (int i = 0; i < sourceTickList.length(); i++) {

                // Air readings at or below 0.01 are replaced with the last reading above that, in
                // the original array order before sorting; a leading zero becomes 50.0.
                if (Double.parseDouble(sourceTickList.getJSONObject(i).getString("AirTemperature")) > 0.01) {
                    curTemp = Double.parseDouble(sourceTickList.getJSONObject(i).getString("AirTemperature"));
                }
                else {
                    sourceTickList.getJSONObject(i).put("AirTemperature", String.format("%.1f", curTemp));
                }
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        try {
            // The list shares its JSONObject instances with sourceTickList, so the edits below
            // also change the input array's objects.
            for(int k=0;k<sourceTickList.length();k++) {
                sourceList.add(sourceTickList.getJSONObject(k));
            }
        }
        catch (JSONException je){
            je.printStackTrace();
        }
        // Collections.sort is stable, so ticks with equal stamps keep their file order.
        Collections.sort(sourceList, new Comparator<JSONObject>() {
            private static final String KEY_NAME = "TimeStamp";

            @Override
            public int compare(JSONObject a, JSONObject b) {
                int valA = 0, valB = 0;
                try {
                    valA =  a.getInt(KEY_NAME);
                    valB =  b.getInt(KEY_NAME);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                // If reading either stamp throws, any value not yet read stays 0 in the
                // comparison.
                return valA - valB;
            }
        });
        // The anchor is the last tick whose reading changed (startPtr, startTime, startTemp);
        // ticks after it with nearly the same reading wait until the next change to be rewritten.
        int startTime = 0;
        int currentTime;
        int startPtr = -1;
        double startTemp = -1000.0;
        double currentTemp;
        for(int j = 0; j< sourceTickList.length(); j++){
            if (j == 0) {    // save the initial starting time
                try {
                    startTemp = Double.parseDouble(sourceList.get(j).getString("InternalTemperature"));;
                    startTime = sourceList.get(j).getInt("TimeStamp");
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
                startPtr = j;
            }
            else {        // interpolate the ticks between temperature changes
                try {
                    currentTemp = Double.parseDouble(sourceList.get(j).getString("InternalTemperature"));
                    currentTime = sourceList.get(j).getInt("TimeStamp");
                    // A change of more than 0.1 from the anchor ends a flat run. Example: an
                    // anchor at 0 s with 100.0, ticks at 10 s and 20 s still at 100.0, then 103.0
                    // at 30 s rewrites the middle ticks to 101.000 and 102.000, and the 30 s tick
                    // becomes the new anchor.
                    if((currentTemp-startTemp)>0.1 || (currentTemp-startTemp)<(-0.1)){
                            // The next tick is adjacent, so nothing lies between them and only the
                            // anchor moves.
                            if ((j - startPtr) == 1) {       // only 1 tick apart, update the anchor time stamp

                                startTime = currentTime;
                                startTemp = currentTemp;
                                startPtr = j;
                            } else {                        // linear calculate for intervening ticks and adjust the anchor time stamp
                                for (int k = startPtr + 1; k < j; k++) {
                                    // The stamp difference is multiplied by a double before
                                    // dividing, so the division is floating point; the result is
                                    // stored as a string with three decimals.
                                    double stepTemp = ((currentTemp - startTemp) * (sourceList.get(k).getInt("TimeStamp") - startTime) / (currentTime - startTime)) + startTemp;
                                    sourceList.get(k).put("InternalTemperature", String.format("%.3f", stepTemp));
                                }
                                startTime = currentTime;
                                startTemp = currentTemp;
                                startPtr = j;
                            }
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
        // Same pass for air temperature, run after the zero air readings were filled above; ticks
        // after the last change keep their flat values.
        for(int j = 0; j< sourceTickList.length(); j++){
            if (j == 0) {    // save the initial starting time
                try {
                    startTemp = Double.parseDouble(sourceList.get(j).getString("AirTemperature"));;
                    startTime = sourceList.get(j).getInt("TimeStamp");
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
                startPtr = j;
            }
            else {        // interpolate the ticks between temperature changes
                try {
                    currentTemp = Double.parseDouble(sourceList.get(j).getString("AirTemperature"));
                    currentTime = sourceList.get(j).getInt("TimeStamp");
                    if((currentTemp-startTemp)>0.1 || (currentTemp-startTemp)<(-0.1)){
                        if ((j - startPtr) == 1) {       // only 1 tick apart, update the anchor time stamp

                            startTime = currentTime;
                            startTemp = currentTemp;
                            startPtr = j;
                        } else {                        // linear calculate for intervening ticks and adjust the anchor time stamp
                            for (int k = startPtr + 1; k < j; k++) {
                                double stepTemp = ((currentTemp - startTemp) * (sourceList.get(k).getInt("TimeStamp") - startTime) / (currentTime - startTime)) + startTemp;
                                sourceList.get(k).put("AirTemperature", String.format("%.3f", stepTemp));
                                Log.d("CHART-1","Air temperature adjusted: " + k + ", " + String.format("%.5f", stepTemp));
                            }
                            startTime = currentTime;
                            startTemp = currentTemp;
                            startPtr = j;
                        }
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
        // Returns a new array holding the sorted, edited objects.
        for(int i=0;i<sourceTickList.length();i++){
            cleanTickList.put(sourceList.get(i));
        }
        return cleanTickList;
    }

    /**
     * Keeps a tick only if its stamp is strictly greater than the last kept stamp; because
     * tracking starts at 0, stamps of 0 or less are dropped. Input 5, 5, 7, 6, 9 returns 5, 7, 9,
     * and a tick whose stamp cannot be read is skipped.
     */
    private JSONArray removeNonIncreasingTimes(JSONArray sourceTickList) {
        JSONArray cleanTickList = new JSONArray();
        int lastTimeStamp = 0;
        for(int i=0;i< sourceTickList.length();i++) {
            try {
                if(sourceTickList.getJSONObject(i).getInt("TimeStamp")>lastTimeStamp) {
                    cleanTickList.put(sourceTickList.getJSONObject(i));
                    lastTimeStamp = sourceTickList.getJSONObject(i).getInt("TimeStamp");
                }
            }
            catch (JSONException je){
                je.printStackTrace();
            }
        }
        return cleanTickList;
    }

    /**
     * Returns a new array of the same objects ordered by TimeStamp with a stable sort, using the
     * same comparator as interpolateTemps but without editing any reading.
     */
    private JSONArray sortByTimeStamp(JSONArray sourceTickList) {
        JSONArray cleanTickList = new JSONArray();
        List<JSONObject> sourceList = new ArrayList<JSONObject>();
        try {
            for(int k=0;k<sourceTickList.length();k++) {
                sourceList.add(sourceTickList.getJSONObject(k));
            }
        }
        catch (JSONException je){
            je.printStackTrace();
        }
        Collections.sort(sourceList, new Comparator<JSONObject>() {
            private static final String KEY_NAME = "TimeStamp";

            @Override
            public int compare(JSONObject a, JSONObject b) {
                int valA = 0, valB = 0;
                try {
                    valA =  a.getInt(KEY_NAME);
                    valB =  b.getInt(KEY_NAME);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                return valA - valB;
            }
        });

        for(int i=0;i<sourceTickList.length();i++){
            cleanTickList.put(sourceList.get(i));
        }
        return cleanTickList;
    }

    /**
     * The settings item opens ActivityShowSettings with the recipe key under recipekey, and the
     * delete item asks for confirmation first; every item, known or not, is reported as handled.
     */
    private Toolbar.OnMenuItemClickListener menuClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.view_warnings_sc2:
                    Intent i = new Intent();
                    i.setClass(ActivityShowChart2.this, ActivityShowSettings.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("recipekey", recipeKey);
                    i.putExtras(bundle);
                    ActivityShowChart2.this.startActivity(i);
                    break;
                case R.id.delete_recipe_history:
                    String msg = "" + "Delete recipe!";
                    // The dialog cannot be cancelled, so the user must pick OK or NO; only OK
                    // sends the delete request, and NO just closes the dialog.
                    new AlertDialog.Builder(ActivityShowChart2.this)
                            .setTitle("Delete Cook")
                            .setMessage("Cook will be deleted permanently.")
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            sendDeleteBroadcast();
                                        }
                                    })
                            .setNegativeButton("NO",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    }).show();
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Sends an implicit broadcast carrying the action, an opcode and the recipe key to any
     * receiver registered for that action, then closes this screen without waiting for a reply.
     */
    private void sendDeleteBroadcast(){
        Intent deleteIntent = new Intent(broadcastAction);
        Bundle bundle = new Bundle();
        bundle.putInt("opcode", 33);
        bundle.putString("RecipeKey", recipeKey);
        deleteIntent.putExtras(bundle);
        sendBroadcast(deleteIntent);
        finish();
    }

    // Chart Selection funcs
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // The selected entry's i() value is cut to whole seconds and shown as hours:minutes; 3725
        // shows 01:02. The loop finds the first air entry with the same whole-second value and
        // reads the internal entry at the same index; with no match, both temperatures stay 0.0.
        int time = (int) e.i();
        int h2 = (int)(time / 3600);
        int m = (int) ((time / 60) % (60));
        timeElapsedView.setText(String.format("%02d", h2) + ":" + String.format("%02d", m));
        float airT = 0.0f, internalT = 0.0f;
        for(int j=0;j<airTempEntries.size();j++){
            if((int) airTempEntries.get(j).i()==time){
                airT = airTempEntries.get(j).b();
                internalT = internalTempEntries.get(j).b();
                break;
            }
        }
        // Entries are already in the display unit, so no branch converts: only the formatting
        // differs, with Celsius air rounded by adding 0.6 when units match and truncated
        // otherwise.
        if(temperatureUnit==recipeTemperatureUnit) {
            if(temperatureUnit==0) {
                airTempView.setText(String.format("%d", (int) (airT + 0.6)) + "°");
                internalTempView.setText(String.format("%.1f", internalT) + "°");    // "°C"
            }
            else {
                airTempView.setText(String.format("%d", (int) airT) + "°");
                internalTempView.setText(String.format("%d", (int) internalT) + "°");    // "°F"
            }
        }
        else {
            if(temperatureUnit==0) { // target is Celsius, no change
                airTempView.setText(String.format("%d", (int) airT) + "°");
                internalTempView.setText(String.format("%.1f", internalT) + "°");    // "°C"
            }
            else {            // target is Fahrenheit
                airTempView.setText(String.format("%d", (int) airT) + "°");
                internalTempView.setText(String.format("%d", (int) internalT) + "°");      // "°F"
            }
        }
    }

    @Override
    public void onNothingSelected() {
        // Restores the header to the values shown when the screen opened, using the same
        // conversion and rounding as onCreate.
        meatNameView.setText(meatName);
        startDateView.setText(startDate);
        timeElapsedView.setText(timeElapsed);
        if(temperatureUnit==recipeTemperatureUnit) {
            if(recipeTemperatureUnit==0) {
                airTempView.setText(String.format("%d", (int) (currentAirTemp + 0.6)) + "°");
                internalTempView.setText(String.format("%.1f", currentInternalTemp) + "°");       // "°C"
            }
            else{
                airTempView.setText(String.format("%d", (int) currentAirTemp) + "°");
                internalTempView.setText(String.format("%d", (int) currentInternalTemp) + "°");       // "°F"
            }
        }
        else {     // celsius to fahrenheit, and fahrenheit to celsius
            if(temperatureUnit==0) { // Celsius is target
                int currentAT = toCelsiusRounded(currentAirTemp);
                double currentIT = fahrenheitToCelsius(currentInternalTemp);
                airTempView.setText(String.format("%d", currentAT) + "\u00B0");
                internalTempView.setText(String.format("%.1f", currentIT) + "\u00B0");
            }
            else {            // Fahrenheit is target
                int currentAT = toFahrenheit(currentAirTemp);
                int currentIT = toFahrenheit(currentInternalTemp);
                airTempView.setText(String.format("%d", currentAT) + "\u00B0");
                internalTempView.setText(String.format("%d", currentIT) + "\u00B0");
            }
        }
    }

    /**
     * The cast applies after multiplying, so the fraction is dropped toward zero before 32 is
     * added: 25.3 gives 45 + 32 = 77, and -1.0 gives -1 + 32 = 31.
     */
    private int toFahrenheit(double _temp){
        return ((int) (_temp*1.8)+32);
    }

    /**
     * Adding 0.5 before the int cast rounds halves up for results at or above zero; below zero the
     * cast truncates toward zero, so 27 gives -2.78 + 0.5 = -2.28, which becomes -2.
     */
    private int toCelsiusRounded(double _temp){
        return (int) (((_temp - 32.0) * 5.0 / 9.0) + 0.5);
    }

    /**
     * Unrounded conversion: 98.6 gives 37.0.
     */
    private double fahrenheitToCelsius(double _temp){
        return (_temp - 32.0) * 5.0 / 9.0;
    }

    /**
     * Unrounded conversion: 37.0 gives 98.6.
     */
    private double celsiusToFahrenheit(double _temp){
        return (_temp) * 1.8 + 32.0;
    }

    /**
     * Same formula and result as fahrenheitToCelsius; used for air readings in the Celsius branch
     * of the chart.
     */
    private double fahrenheitToCelsiusExact(double _temp){
        return (_temp - 32.0) * 5.0 / 9.0;
    }
}
