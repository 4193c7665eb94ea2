/*
 * Builds one sample cook card from the JSON files in an app-specific external folder and then
 * walks the user through a chain of tap-target prompts on that card. onCreate sets up the toolbar
 * and drawer, then reads settings from RecipeSetting.json. It then reads timing and the latest
 * temperature samples from RecipeVersion.json, and TriggerInfo.json can force a finished state.
 * Everything collected goes into a single CookEntry shown by ProbeListAdapter. onCreateOptionsMenu
 * posts the first prompt, and each prompt's dismissed or finished state opens the next one. The
 * last prompt returns to FirstActivity, and every prompt targets a view inside the list's first
 * row.
 */
package com.quabevan.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class FakeSecondActivity extends AppCompatActivity{

    DrawerLayout drawerLayout;
    NavigationView navigationView;
    /**
     * Backing list shared with the adapter; onCreate adds exactly one entry to it, whichever
     * branch it takes.
     */
    private ArrayList<CookEntry> cookEntries;
    private ProbeListAdapter adapter;
    private ListView listView;
    private Toolbar toolbar;

    /**
     * Consumes every toolbar item click by returning true without doing anything else.
     */
    private Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return true;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_second);
        cookEntries= new ArrayList<>();


        bindViews();

        setSupportActionBar(toolbar);
        toolbar.inflateMenu(R.menu.menu_fake_first);
        toolbar.setOnMenuItemClickListener(menuItemClickListener);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setElevation(20);

        // The intent must carry extras, or getExtras() returns null and this line throws; the
        // value names the subfolder that holds every file read below.
        final String recipeFolder = getIntent().getExtras().getString("FakeRecipeKey");


        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_fake_second);
        navigationView = (NavigationView) findViewById(R.id.nav_view_fake_second);

        // Drawer taps only mark the item checked and close the drawer, so the user stays on this
        // screen.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected( MenuItem menuItem) {
                        // set item as selected to persist highlight
                        menuItem.setChecked(true);
                        int id = menuItem.getItemId();
                        // close drawer when item is tapped

                        drawerLayout.closeDrawers();

                        return true;
                    }
                });
        navigationView.setItemIconTintList(null);

        // Links the drawer to the toolbar's navigation button; both overrides just delegate to the
        // base class.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };


        drawerLayout.addDrawerListener(actionBarDrawerToggle);


        // Makes the toolbar indicator match the drawer's current open or closed state once the
        // toggle is attached.
        actionBarDrawerToggle.syncState();




        // The adapter wraps the list while it is still empty; the entry is added later and
        // notifyDataSetChanged at the end of onCreate redraws the list.
        adapter= new ProbeListAdapter(this, cookEntries, 1);
        listView.setAdapter(adapter);




        // All three JSON files (settings, version and trigger) come from this same per-recipe
        // directory.
        File recipeSettingFolder = getApplicationContext().getExternalFilesDir(recipeFolder);
        File readMeatFile = new File(recipeSettingFolder, "RecipeSetting.json");

        File recipeVersion = new File(recipeSettingFolder, "RecipeVersion.json");

        // These defaults reach the CookEntry whenever a file is missing or a read stops partway;
        // values assigned before a failure are kept.
        String strmeatName = "";
        String strID = recipeFolder;
        int timetocook = 0;
        int atTarget = 0;
        String strCookingTime = "00:00";
        String strRemainingTime = "00:00";
        double internalTemp = 0;
        double airTemp = -301;
        int targetOvenTemp = 0;
        String timeFormat = "%02d";
        int earlyWarning = 0;
        int timeRemaining = 0;
        int initialTimeStamp;
        int temperatureUnit = 1;
        int seriesNumber = 1;
        int MODELTYPE = 0;
        int colorcode = 15;
        // Seconds since the Unix epoch minus a fixed offset, the same base the stored timestamps
        // are compared against below; it is replaced by InitialTimeStamp when RecipeVersion.json
        // parses.
        initialTimeStamp = (int) ((System.currentTimeMillis() / 1000) - (long) 1483228800);
        int MINRemaining = 0;

        // The settings are read only if the file exists and is non-empty; otherwise colorcode is
        // set to 15 and every other setting keeps its default.
        if (readMeatFile.exists() && readMeatFile.length() > 0) {


            // The buffer is sized to the file length, filled with one read call and decoded with
            // the platform default charset.
            byte[] b1 = new byte[(int) readMeatFile.length()];
            try {
                FileInputStream fileInputStream = new FileInputStream(readMeatFile);
                fileInputStream.read(b1);
                fileInputStream.close();
                String myString = new String(b1);
                JSONObject jobject = new JSONObject(myString);
                // getString and getInt throw JSONException on a missing key, so fields read before
                // that key keep their parsed values and later ones keep their defaults.
                strmeatName = jobject.getString("MeatName");
                timetocook = jobject.getInt("TimeToCook");

                targetOvenTemp = jobject.getInt("TargetOvenTemperature");
                atTarget = jobject.getInt("AtTarget");
                // SeriesNumber is stored as a string; a non-numeric value raises
                // NumberFormatException, which is caught below.
                seriesNumber = Integer.parseInt(jobject.getString("SeriesNumber"));
                int tempUnit = jobject.getInt("TemperatureUnit");
                temperatureUnit = tempUnit;
                earlyWarning = jobject.getInt("EarlyWarning");
                // ModelType and ColorCode are optional and are read only when present.
                if (jobject.has("ModelType"))
                    MODELTYPE = jobject.getInt("ModelType");
                if (jobject.has("ColorCode")) {
                    colorcode = jobject.getInt("ColorCode");
                }

            } catch (final JSONException e) {
                e.printStackTrace();
                colorcode = 15;
            } catch (final IOException e) {
                e.printStackTrace();
                colorcode = 15;
            }catch (final NumberFormatException e) {
                e.printStackTrace();
                colorcode = 15;
            }



        }
        else{
            colorcode = 15;
        }

        // Model types other than 0 and 2 read separate internal and external sample arrays; types
        // 0 and 2 take the else branch, which reads one combined RecipeDetailInfo array.
        if (MODELTYPE != 0 && MODELTYPE != 2) {

            // Starting temperatures depend on the unit: 0 gives 0 and 0, 1 gives 32 and 32, and
            // any other unit keeps 0 and -301.
            if (temperatureUnit == 0) {
                internalTemp = 0;
                airTemp = 0;
            } else if (temperatureUnit == 1) {
                internalTemp = 32;
                airTemp = 32;
            }

            if (recipeVersion.exists() && recipeVersion.length() > 0) {
                byte[] b = new byte[(int) recipeVersion.length()];
                try {
                    FileInputStream fileInputStreams = new FileInputStream(recipeVersion);
                    fileInputStreams.read(b);
                    fileInputStreams.close();
                    String myString = new String(b);
                    JSONObject jobject = new JSONObject(myString);
                    // Current time on the same offset base as the stored timestamps, so the two
                    // can be subtracted directly.
                    long nCurrentTime = (System.currentTimeMillis() / 1000) - (long) 1483228800;


                    initialTimeStamp = jobject.getInt("InitialTimeStamp");
                    int targetTimeStamp = jobject.getInt("TargetTimeStamp");
                    int nElapsedTime = (int) (nCurrentTime - initialTimeStamp);
                    // Formatted as hours:minutes; for example an elapsed time of 5430 s gives
                    // 5430/3600 = 1 and (5430%3600)/60 = 30, so "01:30".
                    strCookingTime = String.format(timeFormat, (int) nElapsedTime / 3600) + ":" + String.format(timeFormat, ((int) nElapsedTime % 3600) / 60);

                    // Seconds until the target timestamp; this is negative once the target has
                    // passed.
                    timeRemaining = (int) (targetTimeStamp - nCurrentTime);

                    // Above 60 s, a minute is added before formatting so partial minutes round up:
                    // 3630 becomes 3690, which shows as "01:01". Anything up to 60 s, negative
                    // values included, shows as "00:01".
                    if(timeRemaining >60)
                        strRemainingTime = String.format(timeFormat, (int) (timeRemaining + 60) / 3600) + ":" + String.format(timeFormat, ((int) (timeRemaining + 60) % 3600) / 60);

                    else
                        strRemainingTime = "00:01";


                    JSONArray jInternalInfoArray = jobject.getJSONArray("InternalDetailInfo");
                    JSONArray jExternalInfoArray = jobject.getJSONArray("ExternalDetailInfo");

                    // Keeps the sample with the largest TimeStamp. Because the scan starts at 0,
                    // samples stamped 0 or lower are ignored, and on ties the first one seen wins.
                    int nLatestInternalTimeStamp = 0;
                    for (int i = 0; i < jInternalInfoArray.length(); i++) {
                        if (jInternalInfoArray.getJSONObject(i).getInt("TimeStamp") > nLatestInternalTimeStamp) {
                            nLatestInternalTimeStamp = jInternalInfoArray.getJSONObject(i).getInt("TimeStamp");
                            internalTemp = Double.parseDouble(jInternalInfoArray.getJSONObject(i).getString("InternalTemperature"));
                        }
                    }
                    // Picks the air temperature the same way, from the external array and with its
                    // own latest-timestamp tracker.
                    int nLatestExternalTimeStamp = 0;
                    for (int i = 0; i < jExternalInfoArray.length(); i++) {
                        if (jExternalInfoArray.getJSONObject(i).getInt("TimeStamp") > nLatestExternalTimeStamp) {
                            nLatestExternalTimeStamp = jExternalInfoArray.getJSONObject(i).getInt("TimeStamp");
                            airTemp = Double.parseDouble(jExternalInfoArray.getJSONObject(i).getString("AirTemperature"));
                        }
                    }

                    // When both timetocook and seriesNumber are 0, the remaining time shows as
                    // dashes while the internal temperature is below 30 for unit 0, or below 86
                    // for any other unit.
                    if (timetocook == 0 && seriesNumber == 0) {
                        if (temperatureUnit == 0) {
                            if (internalTemp < 30) {
                                strRemainingTime = "- - : - -";
                            }
                        } else if (internalTemp < 86) {
                            strRemainingTime = "- - : - -";
                        }
                    }

                    // MINRemaining is optional; without it the value stays 0.
                    if (jobject.has("MINRemaining"))
                        MINRemaining = jobject.getInt("MINRemaining");


                    File triggerinfo = getApplicationContext().getExternalFilesDir(recipeFolder);
                    File readTriggerFile = new File(triggerinfo, "TriggerInfo.json");

                    // When TriggerInfo.json has AtTargetAchieved equal to 1, the card is forced to
                    // a finished look: "00:00", timeRemaining of -30 and MINRemaining of 0.
                    if (readTriggerFile.exists() && readTriggerFile.length() > 0) {

                        byte[] tb = new byte[(int) readTriggerFile.length()];
                        // This inner try catches only IOException, so a JSONException from the
                        // trigger file reaches the outer catch, which zeroes both temperatures.
                        try {
                            FileInputStream fileInputStream = new FileInputStream(readTriggerFile);
                            fileInputStream.read(tb);
                            fileInputStream.close();
                            String myTriggerString = new String(tb);
                            JSONObject triggerObject = new JSONObject(myTriggerString);
                            int isAtTargetAchived = triggerObject.getInt("AtTargetAchieved");

                            if (isAtTargetAchived == 1) {

                                strRemainingTime = "00:00";
                                timeRemaining = -30;
                                MINRemaining = 0;

                            }


                        } catch (final IOException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();

                } catch (JSONException e) {
                    e.printStackTrace();
                    internalTemp = 0;
                    airTemp = 0;
                }


            } else {
                strRemainingTime = "00:00";
                strCookingTime = "00:00";

            }

            // Arguments are positional; the literal 0s and 5.0 are passed as they stand.
            CookEntry entry = new CookEntry(strmeatName, targetOvenTemp, atTarget, strCookingTime, strRemainingTime, airTemp, internalTemp, earlyWarning
                    , seriesNumber, strID, timeRemaining, 0, temperatureUnit, initialTimeStamp, MINRemaining, 0, colorcode, (double)5.0);

            cookEntries.add(entry);






        } else {

            // Same flow as the branch above, except one RecipeDetailInfo array supplies both
            // temperatures and there are no unit presets, so they start at 0 and -301.
            if (recipeVersion.exists() && recipeVersion.length() > 0) {
                byte[] b = new byte[(int) recipeVersion.length()];
                try {
                    FileInputStream fileInputStreams = new FileInputStream(recipeVersion);
                    fileInputStreams.read(b);
                    fileInputStreams.close();
                    String myString = new String(b);
                    JSONObject jobject = new JSONObject(myString);
                    long nCurrentTime = (System.currentTimeMillis() / 1000) - (long) 1483228800;


                    initialTimeStamp = jobject.getInt("InitialTimeStamp");
                    int targetTimeStamp = jobject.getInt("TargetTimeStamp");
                    int nElapsedTime = (int) (nCurrentTime - initialTimeStamp);
                    strCookingTime = String.format(timeFormat, (int) nElapsedTime / 3600) + ":" + String.format(timeFormat, ((int) nElapsedTime % 3600) / 60);

                    timeRemaining = (int) (targetTimeStamp - nCurrentTime);

                    if(timeRemaining >60)
                        strRemainingTime = String.format(timeFormat, (int) (timeRemaining + 60) / 3600) + ":" + String.format(timeFormat, ((int) (timeRemaining + 60) % 3600) / 60);

                    else
                        strRemainingTime = "00:01";


                    JSONArray jInternalInfoArray = jobject.getJSONArray("RecipeDetailInfo");


                    int nLatestInternalTimeStamp = 0;
                    // The newest sample sets both the air and the internal temperature together.
                    for (int i = 0; i < jInternalInfoArray.length(); i++) {
                        if (jInternalInfoArray.getJSONObject(i).getInt("TimeStamp") > nLatestInternalTimeStamp) {
                            nLatestInternalTimeStamp = jInternalInfoArray.getJSONObject(i).getInt("TimeStamp");
                            airTemp = Double.parseDouble(jInternalInfoArray.getJSONObject(i).getString("AirTemperature"));
                            internalTemp = Double.parseDouble(jInternalInfoArray.getJSONObject(i).getString("InternalTemperature"));
                        }
                    }

                    if (timetocook == 0 && seriesNumber == 0) {
                        if (temperatureUnit == 0) {
                            if (internalTemp < 30) {
                                strRemainingTime = "- - : - -";
                            }
                        } else if (internalTemp < 86) {
                            strRemainingTime = "- - : - -";
                        }
                    }

                    if (jobject.has("MINRemaining"))
                        MINRemaining = jobject.getInt("MINRemaining");


                    File triggerinfo = getApplicationContext().getExternalFilesDir(recipeFolder);
                    File readTriggerFile = new File(triggerinfo, "TriggerInfo.json");

                    if (readTriggerFile.exists() && readTriggerFile.length() > 0) {

                        byte[] tb = new byte[(int) readTriggerFile.length()];
                        try {
                            FileInputStream fileInputStream = new FileInputStream(readTriggerFile);
                            fileInputStream.read(tb);
                            fileInputStream.close();
                            String myTriggerString = new String(tb);
                            JSONObject triggerObject = new JSONObject(myTriggerString);
                            int isAtTargetAchived = triggerObject.getInt("AtTargetAchieved");

                            if (isAtTargetAchived == 1) {

                                strRemainingTime = "00:00";
                                timeRemaining = -30;
                                MINRemaining = 0;

                            }


                        } catch (final IOException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();

                } catch (JSONException e) {
                    e.printStackTrace();
                    internalTemp = 0;
                    airTemp = 0;
                }


            } else {
                // Without a version file only internalTemp is reset; airTemp stays at -301.
                strRemainingTime = "00:00";
                strCookingTime = "00:00";
                internalTemp = 0;

            }

            CookEntry entry = new CookEntry(strmeatName, targetOvenTemp, atTarget, strCookingTime, strRemainingTime, airTemp, internalTemp, earlyWarning
                    , seriesNumber, strID, timeRemaining, 0, temperatureUnit, initialTimeStamp, MINRemaining, 0, colorcode, (double)5.0);

            cookEntries.add(entry);

        }




        // Tells the list that its one entry now exists so the row is drawn.
        adapter.notifyDataSetChanged();





        // Logs a legend of the prompt state numbers so the numeric states logged by the listeners
        // below can be read.
        Log.d("JORDAN-Prompt",
                "DISMISSED: 6, DISMISSING: 5, FINISHED: 4, FINISHING: 7, FOCAL_PRESSED: 3, NON_FOCAL_PRESSED: 8, NOT_SHOWN: 0, REVEALED: 2, REVEALING: 1, SHOW_FOR_TIMEOUT: 9.");


    }

    /**
     * Must run before the toolbar and list are used, because setSupportActionBar and setAdapter
     * both depend on these fields.
     */
    private void bindViews() {
        listView = (ListView) findViewById(R.id.listView30_fake_second);

        toolbar = (Toolbar) findViewById(R.id.toolbar301_fake_second);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_fake_first, menu);

        // Posting defers the first prompt until the main thread has finished its current work;
        // each prompt looks up a view inside the list's first child.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                showCardPrompt();
            }
        });

        return true;
    }


    /**
     * First step of the tour: a rectangular background and focal frame the card, and closing the
     * prompt starts showStatusIconPrompt.
     */
    private void showCardPrompt() {



        new MaterialTapTargetPrompt.Builder(this)

                .setTarget(listView.getChildAt(0).findViewById(R.id.cardView_li2))
                .setPrimaryText("Let’s get you acquainted with a live cook on your “Now Cooking” page.")
                .setPrimaryTextColour(getResources().getColor(R.color.colorWhite75))
                .setFocalColour(getResources().getColor(android.R.color.transparent))
                .setPromptBackground(new uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground())
                .setBackgroundColour(getResources().getColor(R.color.colorDarkRed75))
                .setPromptFocal(new uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal())
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt prompt, int state) {
                        Log.d("JORDAN-Prompt", "State1: " + state);

                        // Either ending, dismissed or finished, advances the tour, so the chain
                        // always continues to the next step.
                        if(state == MaterialTapTargetPrompt.STATE_DISMISSED || state  == MaterialTapTargetPrompt.STATE_FINISHED){
                            showStatusIconPrompt();
                        }
                    }
                })
                .show();


    }



    /**
     * Second step: points at the status icon using the default focal shape, with its radius given
     * by a dimension resource; closing it starts showTimePrompt.
     */
    private void showStatusIconPrompt() {



        new MaterialTapTargetPrompt.Builder(this)

                .setTarget(listView.getChildAt(0).findViewById(R.id.imageViewL0002))
                .setPrimaryText("This icon shows where the temperature data was last received from. Most likely it will show as a Bluetooth icon which means it’s receiving data directly from the ThermoPin. Otherwise you may see a WiFi icon (data from WiFi Link) or Cloud (data from the internet).")
                .setPrimaryTextColour(getResources().getColor(R.color.colorWhite75))
                .setFocalColour(getResources().getColor(android.R.color.transparent))
                .setBackgroundColour(getResources().getColor(R.color.colorDarkRed75))
                .setFocalRadius(R.dimen.tap_target_circle_width2)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt prompt, int state) {
                        Log.d("JORDAN-Prompt", "State1: " + state);
                        if(state == MaterialTapTargetPrompt.STATE_DISMISSED || state  == MaterialTapTargetPrompt.STATE_FINISHED){
                            showTimePrompt();
                        }

                    }
                })
                .show();


    }

    /**
     * Third step: highlights the elapsed and remaining time block and then chains to
     * showTargetTempPrompt.
     */
    private void showTimePrompt() {



        new MaterialTapTargetPrompt.Builder(this)

                .setTarget(listView.getChildAt(0).findViewById(R.id.linearLayout_listItem2_a))
                .setPrimaryText("The top time shows current elapsed time.\n\nThe bottom time shows estimated cook completion time.")
                .setPrimaryTextColour(getResources().getColor(R.color.colorWhite75))
                .setFocalColour(getResources().getColor(android.R.color.transparent))
                .setBackgroundColour(getResources().getColor(R.color.colorDarkRed75))
                .setFocalRadius(R.dimen.tap_target_circle_width3)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt prompt, int state) {
                        Log.d("JORDAN-Prompt", "State1: " + state);
                        if(state == MaterialTapTargetPrompt.STATE_DISMISSED || state  == MaterialTapTargetPrompt.STATE_FINISHED){
                            showTargetTempPrompt();
                        }

                    }
                })
                .show();


    }

    /**
     * Fourth step: highlights the target and ambient temperature block and then chains to
     * showInternalTempPrompt.
     */
    private void showTargetTempPrompt() {



        new MaterialTapTargetPrompt.Builder(this)

                .setTarget(listView.getChildAt(0).findViewById(R.id.linearLayout_listItem2_b))
                .setPrimaryText("Here we have your target internal temperature on the top.\n\nBelow is the current ambient temperature.")
                .setPrimaryTextColour(getResources().getColor(R.color.colorWhite75))
                .setFocalColour(getResources().getColor(android.R.color.transparent))
                .setBackgroundColour(getResources().getColor(R.color.colorDarkRed75))
                .setFocalRadius(R.dimen.tap_target_circle_width3)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt prompt, int state) {
                        Log.d("JORDAN-Prompt", "State1: " + state);
                        if(state == MaterialTapTargetPrompt.STATE_DISMISSED || state  == MaterialTapTargetPrompt.STATE_FINISHED){
                            showInternalTempPrompt();
                        }

                    }
                })
                .show();


    }

    /**
     * Last step: highlights the internal temperature text, and closing it leaves the tour.
     */
    private void showInternalTempPrompt() {



        new MaterialTapTargetPrompt.Builder(this)

                .setTarget(listView.getChildAt(0).findViewById(R.id.textViewL01))
                .setPrimaryText("And on the right is the current internal temperature.\n\nNow get cooking!")
                .setPrimaryTextColour(getResources().getColor(R.color.colorWhite75))
                .setFocalColour(getResources().getColor(android.R.color.transparent))
                .setBackgroundColour(getResources().getColor(R.color.colorDarkRed75))
                .setFocalRadius(R.dimen.tap_target_circle_width4)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt prompt, int state) {
                        Log.d("JORDAN-Prompt", "State1: " + state);
                        if(state == MaterialTapTargetPrompt.STATE_DISMISSED || state  == MaterialTapTargetPrompt.STATE_FINISHED){
                            // CLEAR_TOP finishes the activities above an existing FirstActivity in
                            // the task, which ends this screen if it sits above one.
                            Intent intent = new Intent(FakeSecondActivity.this, FirstActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }

                    }
                })
                .show();


    }


}
