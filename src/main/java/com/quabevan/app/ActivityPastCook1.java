/*
 * Lists finished cooks and rebuilds the list on every resume from two sources: the recipe array
 * held by GetNowCookingService, and each recipe's JSON files in app-specific external storage.
 * onResume calls loadCookList, which retries every 100 ms on the main handler until that array
 * exists. It then turns each recipe flagged EndOfCooking into a CookEntry, and posts a sort and an
 * adapter refresh. The adapter, the sort and the row click handler all use the one cookList
 * instance. A navigation drawer leads to other screens, and tapping a row opens ActivityShowChart2
 * with that entry's fields.
 */
package com.quabevan.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the drawer, the list view and the shared list, and reloads that list each time the screen
 * resumes; onPause keeps the scroll position and stops the pending retry.
 */
public class ActivityPastCook1 extends AppCompatActivity {
    /**
     * Created once in onCreate and never replaced; loadCookList clears and refills it and
     * sortByStartupTime reorders it, so the reference given to the adapter is the same one the
     * click handler indexes by position.
     */
    private ArrayList<CookEntry> cookList;
    /**
     * Read only in onCreate, default 1, and handed to the adapter; a later change to the
     * preference reaches this list only when the activity is created again.
     */
    private int temperatureUnit;
    private ListView listView;
    private ProbeListAdapter adapter;
    private SharedPreferences prefs;
    private Toolbar toolbar;
    /**
     * Mirrors the screenOnDuringCook preference, default true, and decides whether the window
     * keeps the display awake while this screen is shown.
     */
    private boolean keepScreenOn;
    /**
     * Scroll state captured in onPause and reapplied after the adapter is set again, so a resume
     * does not jump back to the top.
     */
    Parcelable listState;
    DrawerLayout drawerLayout;
    NavigationView navigationView;

    /**
     * Views are bound before the toolbar, drawer or list is touched, and prefs are read before the
     * adapter is built because the adapter takes the unit. Nothing is loaded here; the list is
     * filled and attached by loadCookList from onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_past_cook1);
        bindViews();
        prefs=this.getSharedPreferences("sharedVariables", MODE_PRIVATE);
        temperatureUnit=prefs.getInt("temperatureunit",1);

        cookList=new ArrayList<CookEntry>();

        // The toolbar becomes the action bar with its home button enabled for the drawer toggle
        // and its title hidden.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        keepScreenOn = prefs.getBoolean("screenOnDuringCook",true);
        if (keepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Every choice marks the item checked and closes the drawer. Item 1 only finishes,
        // returning to whatever started this screen; items 3, 4 and 5 start another screen with
        // FLAG_ACTIVITY_CLEAR_TOP and then finish this one so it is not left on the back stack.
        // Returning true keeps the item shown as selected.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            // This method will trigger on item Click of navigation menu
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Mark the selected item as checked
                menuItem.setChecked(true);
                int id = menuItem.getItemId();
                drawerLayout.closeDrawers();
                if (id == R.id.navigation_item_1){
                    finish();
                }else if (id == R.id.navigation_item_3){
                    Intent intent = new Intent();
                    intent.setClass(ActivityPastCook1.this, SettingsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }else if (id == R.id.navigation_item_4){
                    Intent intent = new Intent();
                    intent.setClass(ActivityPastCook1.this, FaqActivity_3.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }else if (id == R.id.navigation_item_5){

                    Intent intent = new Intent();
                    intent.setClass(ActivityPastCook1.this, MSSetupB2.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                return true;
            }
        });
        // A null tint list makes the drawer draw its menu icons in their own colors instead of a
        // uniform tint.
        navigationView.setItemIconTintList(null);
        // Initializing Drawer Layout and ActionBarToggle
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,R.string.openDrawer, R.string.closeDrawer){
            @Override
            public void onDrawerClosed(View drawerView) {
                // Triggered once the drawer closes
                super.onDrawerClosed(drawerView);
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                // Triggered once the drawer opens
                super.onDrawerOpened(drawerView);
            }
        };

        //Setting the actionbarToggle to drawer layout
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        // Sync the drawer indicator with the drawer state
        actionBarDrawerToggle.syncState();

        // The adapter is built over the still empty cookList; it is attached to the list view only
        // in the runnable posted at the end of loadCookList.
        adapter=new ProbeListAdapter(this,cookList,temperatureUnit);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes cookList directly, which matches the rows because the list
                // is sorted before the adapter is set and is not changed again until the next
                // load.
                Bundle bundle=new Bundle();
                bundle.putString("meatname",cookList.get(position).getMeatName());
                bundle.putDouble("currentairtemp",cookList.get(position).getCurrentAirTemp());
                bundle.putDouble("currentinternaltemp",cookList.get(position).getCurrentInternalTemp());
                bundle.putInt("targetairtemp", cookList.get(position).getTargetAirTemp());
                bundle.putInt("targetinternaltemp", cookList.get(position).getTargetInternalTemp());
                bundle.putString("timeelapsed", cookList.get(position).getTimeElapsed());
                bundle.putString("timeremaining", cookList.get(position).getTimeRemaining());
                bundle.putString("recipekey", cookList.get(position).getRecipeKey());
                bundle.putInt("recipesync", cookList.get(position).getRecipeSync());
                bundle.putInt("startuptime", cookList.get(position).getStartupTime());
                Intent intent=new Intent(ActivityPastCook1.this,ActivityShowChart2.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }
    /**
     * The drawer header shows name and account only when userAccountType is stored; its default of
     * -1 blanks both lines. The list is then rebuilt from scratch, so cooks that ended while the
     * screen was away show up on return.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        String Email = prefs.getString("userAccount", "MeatStickUserDoesNotLogin");
        String UserName = prefs.getString("userName", "---");
        int AccountType=prefs.getInt("userAccountType",-1);
        // Both header text views live inside the first header view of the navigation drawer.
        View header=navigationView.getHeaderView(0);
        TextView tx=(TextView)header.findViewById(R.id.nav_header_name);
        TextView tx1=(TextView)header.findViewById(R.id.nav_header_name2);
        if (AccountType==-1){
            tx.setText("");
            tx1.setText("");
        }else{
            tx.setText(""+UserName);
            tx1.setText(""+Email);
        }

        loadCookList();
    }
    /**
     * Saves the scroll state before the next resume rebuilds the list, and cancels a pending
     * retryLoad so the 100 ms retry does not keep running while paused; the next onResume starts a
     * fresh attempt.
     */
    @Override
    public void onPause()
    {
        listState = listView.onSaveInstanceState();
        handler.removeCallbacks(retryLoad);
        super.onPause();
    }
    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only a back press with the drawer closed leaves the
        // screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }
    /**
     * Called right after setContentView; each ID must exist in that layout, or the later calls on
     * these fields fail.
     */
    private void bindViews(){
        // Find view by id
        toolbar = (Toolbar) findViewById(R.id.toolbar_pc01);
        drawerLayout = (DrawerLayout) findViewById(R.id.past_cook1_drawer);
        navigationView = (NavigationView) findViewById(R.id.pc_nav_view);
        listView = (ListView) findViewById(R.id.listView_pc01);
    }
    /**
     * Runs on the main thread, from onResume or retryLoad. If the service array is not ready, it
     * schedules another try in 100 ms and returns, and the list keeps its previous content.
     * Otherwise it rebuilds cookList from the array and the per-recipe files. A value the files do
     * not supply keeps its default, and a recipe is listed only when its setting file yields a
     * SeriesNumber.
     */
    private void loadCookList(){
        if (GetNowCookingService.getAllRecipeInfo() == null) {
            handler.postDelayed(retryLoad, 100);
            return;
        }
        // Cleared before refilling so repeated resumes do not add the same recipes twice.
        cookList.clear();
        String filename1 = "Recipe_all.json";
        String string1 = "123";
        File recipeall = getApplicationContext().getExternalFilesDir(null);
        File recipeFile = new File(recipeall, filename1);
        if (!(string1.equals(""))) {

            JSONArray previousCookInformation = null;
            try {
                // Get all Recipes' Information
                previousCookInformation = GetNowCookingService.getAllRecipeInfo();
                // While the service has no array yet, loadCookList returns above and runs again
                // 100 ms later, so this wait on the calling thread is not reached.
                while (previousCookInformation == null) {
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    previousCookInformation = GetNowCookingService.getAllRecipeInfo();
                }
                // Each element of the service array describes one recipe, and only those with
                // EndOfCooking equal to 1 become rows. A missing key throws a JSONException that
                // is caught after the loop, which abandons the remaining elements but keeps the
                // rows already added.
                for (int i = 0; i < previousCookInformation.length(); i++) {
                    // Find recipes whose cooks have ended
                    if (previousCookInformation.getJSONObject(i).getInt("EndOfCooking") == 1) {
                        String rp_key = previousCookInformation.getJSONObject(i).getString("RecipeKey");
                        // Each recipe has its own directory named by its RecipeKey under the app's
                        // external files area, holding its setting, version and detail JSON files.
                        File recipe_temp = getApplicationContext().getExternalFilesDir(rp_key);
                        File recipeFile_setting = new File(recipe_temp, "RecipeSetting.json");
                        File recipeFile_version = new File(recipe_temp, "RecipeVersion.json");
                        File recipeFile_detail = new File(recipe_temp, "RecipeDetail.json");
                        String str_meatname = "";
                        String str_cooktime = "";
                        String str_timeremaining = "";
                        String str_seriesnumber = "";
                        // -100 means no series number was read; recipes still holding it are
                        // dropped before the CookEntry is built.
                        int int_seriesnumber = -100;
                        int int_targetairtemp = 0;
                        int int_targetinternaltemp = 0;
                        // -5 is the temperature left in place when no reading is found in the
                        // files or when parsing fails.
                        double double_currentairtemp = -5;
                        double double_currentinternaltemp = -5;
                        int int_timeelapsed = 0;
                        int int_modelFunction = 1;
                        int int_earlywarning = 0;
                        int int_temperatureunit = 1;
                        // Defaults to the current time in seconds minus the same fixed offset
                        // computeCookTime uses. A version file's InitialTimeStamp replaces it.
                        // Because the list is sorted by this value, a recipe without one sorts as
                        // the newest.
                        int int_startuptime = (int) (System.currentTimeMillis() / 1000 - 1483228800);
                        int int_colorCode = 15;
                        int modelType=0;
                        //STEP1: set default values
                        //STEP2: read recipe setting
                        if (!recipeFile_setting.exists() || recipeFile_setting.length() <= 0) {
                            // Keep the default values
                        } else {
                            // The whole file is read into a buffer sized to its length and decoded
                            // with the platform default charset before JSON parsing.
                            byte Recipesetting[] = new byte[(int) recipeFile_setting.length()];
                            try {
                                FileInputStream recipestream = new FileInputStream(recipeFile_setting);
                                recipestream.read(Recipesetting);
                                recipestream.close();
                                JSONObject recipeobject=new JSONObject(new String(Recipesetting));
                                // Keys are read in order, so a missing key throws and leaves every
                                // later field at its default. If any key up to SeriesNumber is
                                // missing, int_seriesnumber stays -100 and the recipe is not
                                // listed.
                                str_meatname=recipeobject.getString("MeatName");
                                int time_to_cook=recipeobject.getInt("TimeToCook");
                                int_targetairtemp = recipeobject.getInt("TargetOvenTemperature");
                                int_targetinternaltemp = recipeobject.getInt("TargetInternalTemperature");
                                str_seriesnumber =  recipeobject.getString("SeriesNumber");
                                int_seriesnumber =Integer.parseInt(str_seriesnumber);
                                int_temperatureunit = recipeobject.getInt("TemperatureUnit");
                                int_earlywarning = recipeobject.getInt("EarlyWarning");
                                modelType=recipeobject.getInt("ModelType");
                                // ColorCode is optional; without it the default of 15 is kept.
                                if(recipeobject.has("ColorCode")) {
                                    int_colorCode = recipeobject.getInt("ColorCode");
                                }
                                // The cook time comes from the span of timestamps in the detail
                                // file, not from any value in the setting file.
                                str_cooktime = computeCookTime(rp_key);
                                String cookingSettingTime = recipeobject.getString("CookingSettingTime");
                                // Locale.US fixes how digits are parsed; the date is read in the
                                // device's default time zone.
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                try {
                                    long cookingSettingTime_long = df.parse(cookingSettingTime).getTime();
                                    long currentTime_long=Calendar.getInstance().getTime().getTime();
                                    // Seconds from the setup time to now, so this value keeps
                                    // growing on every reload even though the cook has ended.
                                    int_timeelapsed=(int)((currentTime_long-cookingSettingTime_long)/1000);
                                    // Adds 60 s so a partial minute rounds up in the HH:MM text,
                                    // and clamps at zero. Example: TimeToCook 3600 with 1800 s
                                    // elapsed gives 3600-1800+60 = 1860 s, shown as "00:31"; with
                                    // 4000 s elapsed it is max(0, -340) = 0, shown as "00:00".
                                    long remaining_seconds = Math.max(0L, time_to_cook-(currentTime_long-cookingSettingTime_long)/1000+60);
                                    str_timeremaining= String.format("%02d",remaining_seconds/3600)+ ":"+String.format("%02d",(remaining_seconds%3600)/60);
                                }
                                catch (ParseException e) {
                                    // With an unreadable date, elapsed time stays 0 and the
                                    // remaining-time text stays empty.
                                    Log.d("Tomas", "Time parse error!");
                                    e.printStackTrace();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        //STEP3: read recipe data
                        if(modelType!=0&&modelType!=2){
                            if (!recipeFile_version.exists() || recipeFile_version.length() <= 0) {
                                // Keep the default values
                            } else {
                                byte Recipeversion[] = new byte[(int) recipeFile_version.length()];
                                try {
                                    FileInputStream recipestream = new FileInputStream(recipeFile_version);
                                    recipestream.read(Recipeversion);
                                    recipestream.close();
                                    JSONObject recipeversion=new JSONObject(new String(Recipeversion));
                                    try {
                                        // InitialTimeStamp is read first inside this inner try, so
                                        // if it or either array is missing the scans are skipped
                                        // but InternalPeak below is still tried.
                                        int_startuptime=recipeversion.getInt("InitialTimeStamp");
                                        JSONArray internaltemperature=recipeversion.getJSONArray("InternalDetailInfo");
                                        JSONArray airtemperature=recipeversion.getJSONArray("ExternalDetailInfo");
                                        int temp_timestamp=0;
                                        double_currentinternaltemp=-5;

                                        // Keeps the sample with the largest TimeStamp. The running
                                        // maximum starts at 0 and the test is strict, so stamps of
                                        // 0 or less are never chosen and ties keep the earlier
                                        // sample. Example: stamps 10, 30, 20 pick the reading at
                                        // 30. Temperatures are stored as strings and parsed.
                                        for (int i_version = 0; i_version < internaltemperature.length(); i_version++) {
                                            if(internaltemperature.getJSONObject(i_version).getInt("TimeStamp")>temp_timestamp){
                                                temp_timestamp=internaltemperature.getJSONObject(i_version).getInt("TimeStamp");
                                                double_currentinternaltemp = Double.parseDouble(internaltemperature.getJSONObject(i_version).getString("InternalTemperature"));
                                            }
                                        }
                                        temp_timestamp=0;
                                        double_currentairtemp=-5;
                                        for (int i_version = 0; i_version < airtemperature.length(); i_version++) {
                                            if(airtemperature.getJSONObject(i_version).getInt("TimeStamp")>temp_timestamp){
                                                temp_timestamp=airtemperature.getJSONObject(i_version).getInt("TimeStamp");
                                                double_currentairtemp = Double.parseDouble(airtemperature.getJSONObject(i_version).getString("AirTemperature"));
                                            }
                                        }
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // When present, InternalPeak replaces the latest internal
                                    // sample, so the row shows the peak internal temperature of
                                    // the cook rather than its last reading.
                                    try {
                                        double temp=Double.parseDouble(recipeversion.getString("InternalPeak"));
                                        double_currentinternaltemp =temp;
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                        Log.d("JSON Exception", "No Internal Peak information.");
                                    }
                                }
                                catch (IOException e) {
                                    e.printStackTrace();
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                    // Reached when the file text is not valid JSON, since the key
                                    // lookups have their own catches above; both temperatures go
                                    // back to -5.
                                    double_currentinternaltemp = -5;
                                    double_currentairtemp = -5;
                                }
                            }
                            //STEP4: read recipe detail setting
                            if (!recipeFile_detail.exists() || recipeFile_detail.length() <= 0) {
                                // Keep the current values
                            } else {
                                // The last element of ExternalDetailInfo in the detail file
                                // overrides the air temperature found in the version file; an
                                // empty array leaves that value unchanged.
                                byte Recipedetail[] = new byte[(int) recipeFile_detail.length()];
                                try {
                                    FileInputStream recipestream = new FileInputStream(recipeFile_detail);
                                    recipestream.read(Recipedetail);
                                    recipestream.close();
                                    JSONObject recipedetail=new JSONObject(new String(Recipedetail));
                                    JSONArray airtemperature = recipedetail.getJSONArray("ExternalDetailInfo");
                                    if (airtemperature.length() > 0) {
                                        double_currentairtemp = Double.parseDouble(airtemperature.getJSONObject(airtemperature.length() - 1).getString("AirTemperature"));
                                    }
                                    }
                                catch (IOException e) {
                                    e.printStackTrace();
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                    // A parse failure or missing array here resets only the air
                                    // temperature, keeping the internal value from the version
                                    // file.
                                    double_currentairtemp = -5;
                                }
                            }
                        }else {
                            //STEP3: read recipe data
                            if (!recipeFile_version.exists() || recipeFile_version.length() <= 0) {
                                // Keep the default values
                            } else {
                                byte Recipeversion[] = new byte[(int) recipeFile_version.length()];
                                try {
                                    FileInputStream recipestream = new FileInputStream(recipeFile_version);
                                    recipestream.read(Recipeversion);
                                    recipestream.close();
                                    JSONObject recipeversion=new JSONObject(new String(Recipeversion));
                                    // Each combined sample carries both temperatures, so both come
                                    // from the same latest-timestamp sample, with the same strict
                                    // greater-than-0 rule as the separate scans.
                                    JSONArray recipedetailinfo=recipeversion.getJSONArray("RecipeDetailInfo");
                                    int temp_timestamp=0;
                                    double_currentinternaltemp = -5;
                                    double_currentairtemp = -5;
                                    for(int i_recipe=0; i_recipe<recipedetailinfo.length(); i_recipe++){
                                        if(recipedetailinfo.getJSONObject(i_recipe).getInt("TimeStamp")>temp_timestamp){
                                            temp_timestamp=recipedetailinfo.getJSONObject(i_recipe).getInt("TimeStamp");
                                            double_currentairtemp = Double.parseDouble(recipedetailinfo.getJSONObject(i_recipe).getString("AirTemperature"));
                                            double_currentinternaltemp = Double.parseDouble(recipedetailinfo.getJSONObject(i_recipe).getString("InternalTemperature"));

                                        }
                                    }

                                    try {
                                        double temp=Double.parseDouble(recipeversion.getString("InternalPeak"));
                                        double_currentinternaltemp =temp;
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                        Log.d("JSON Exception", "No Internal Peak information.");
                                    }

                                    // Read last and outside any inner try, so if InitialTimeStamp
                                    // is missing, the catch below resets both temperatures to -5
                                    // even though they were found, and the startup time keeps its
                                    // default.
                                    int_startuptime=recipeversion.getInt("InitialTimeStamp");

                                }
                                catch (IOException e) {
                                    e.printStackTrace();
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                    double_currentinternaltemp = -5;
                                    double_currentairtemp = -5;
                                }
                            }


                        }

                        // Sync comes from the service array element rather than from the recipe
                        // files; a missing Sync key throws into the outer catch and ends the loop.
                        if (int_seriesnumber != -100){
                            CookEntry cookEntry=new CookEntry(str_meatname, int_targetairtemp, int_targetinternaltemp, str_cooktime, str_timeremaining, double_currentairtemp, double_currentinternaltemp,int_earlywarning,int_seriesnumber,rp_key,int_timeelapsed,int_modelFunction,int_temperatureunit,int_startuptime,0,previousCookInformation.getJSONObject(i).getInt("Sync"),int_colorCode,5);
                            cookList.add(cookEntry);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Posted rather than run inline, so sorting and attaching the adapter happen on the main
        // looper after the current message. Setting the adapter again redraws the list with the
        // refilled data. The saved state is restored after that so the old scroll position applies
        // to the new rows.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sortByStartupTime(cookList);
                listView.setAdapter(adapter);
                if(listState != null){
                    listView.onRestoreInstanceState(listState);
                }
            }
        });
    }
    /**
     * Created with the activity object and so tied to the main thread's looper; both the 100 ms
     * retry and the final list refresh run through it.
     */
    Handler handler=new Handler();
    /**
     * Each run either schedules itself again or rebuilds the list, so the retry stops once the
     * service array exists; onPause removes any pending run.
     */
    private final Runnable retryLoad = new Runnable() {
        @Override
        public void run() {
            loadCookList();
        }
    };
    /**
     * Returns the span between the earliest and latest TimeStamp in the recipe's RecipeDetail.json
     * plus 60 s, as HH:MM. It gives "00:00" when no timestamp is found and "" when the file does
     * not exist. Example: earliest 1000, latest 8200 gives 7200+60 = 7260 s, shown as "02:01".
     */
    private String computeCookTime(String recipe_key) {
        String cook_time="";
        File recipe_temp = getApplicationContext().getExternalFilesDir(recipe_key);
        File recipeFile_detail = new File(recipe_temp, "RecipeDetail.json");
        int public_maxTimeStamp;
        int public_minTimeStamp;
        int current_time = (int) (System.currentTimeMillis() / 1000 - 1483228800);
        // -1 means no timestamp seen yet; the span is formatted only when both bounds have left
        // -1.
        public_maxTimeStamp = -1;
        public_minTimeStamp = -1;
        if(recipeFile_detail.exists()) {
            JSONArray internalInfo;
            JSONArray externalInfo;
            JSONArray recipedetailinfo;
            int tmp_minTimeStamp;
            int tmp_maxTimeStamp;
            try {
                byte Recipedetail1[] = new byte[(int) recipeFile_detail.length()];
                FileInputStream recipestream = new FileInputStream(recipeFile_detail);
                recipestream.read(Recipedetail1);
                recipestream.close();
                JSONObject recipedetail=new JSONObject(new String(Recipedetail1));
                // Combined files carry RecipeDetailInfo; otherwise the span covers
                // InternalDetailInfo and ExternalDetailInfo together, and a file missing either
                // array throws into the catch.
                if (recipedetail.has("RecipeDetailInfo")){
                    recipedetailinfo=recipedetail.getJSONArray("RecipeDetailInfo");
                    // The first sample seeds both bounds; each later sample replaces the maximum
                    // or minimum only when strictly beyond it, passing through the tmp variables
                    // before being stored.
                    for(int i_recipe=0; i_recipe<recipedetailinfo.length(); i_recipe++){
                        if(i_recipe==0){
                            tmp_maxTimeStamp= recipedetailinfo.getJSONObject(i_recipe).getInt("TimeStamp");
                        }else{
                            if(recipedetailinfo.getJSONObject(i_recipe).getInt("TimeStamp")>public_maxTimeStamp){
                                tmp_maxTimeStamp= recipedetailinfo.getJSONObject(i_recipe).getInt("TimeStamp");
                            }else{
                                tmp_maxTimeStamp = public_maxTimeStamp;
                            }
                        }
                        if (i_recipe == 0) {
                            tmp_minTimeStamp = recipedetailinfo.getJSONObject(i_recipe).getInt("TimeStamp");
                        } else {
                            if (recipedetailinfo.getJSONObject(i_recipe).getInt("TimeStamp") < public_minTimeStamp) {
                                tmp_minTimeStamp = recipedetailinfo.getJSONObject(i_recipe).getInt("TimeStamp");
                            } else {
                                tmp_minTimeStamp = public_minTimeStamp;
                            }
                        }
                        public_maxTimeStamp = tmp_maxTimeStamp;
                        public_minTimeStamp = tmp_minTimeStamp;

                    }
                    if (public_maxTimeStamp!=-1&&public_minTimeStamp!=-1) {
                        int time_Difference = public_maxTimeStamp - public_minTimeStamp + 60;
                        cook_time = String.format("%02d", time_Difference / 3600) + ":" + String.format("%02d", (time_Difference % 3600) / 60);
                    }else{
                        cook_time = "00:00";
                    }
                }else {
                    internalInfo = recipedetail.getJSONArray("InternalDetailInfo");
                    externalInfo = recipedetail.getJSONArray("ExternalDetailInfo");
                    for (int i_internal = 0; i_internal < internalInfo.length(); i_internal++) {
                        if(i_internal==0){
                            tmp_maxTimeStamp= internalInfo.getJSONObject(i_internal).getInt("TimeStamp");
                        }else{
                            if(internalInfo.getJSONObject(i_internal).getInt("TimeStamp")>public_maxTimeStamp){
                                tmp_maxTimeStamp = internalInfo.getJSONObject(i_internal).getInt("TimeStamp");
                            }else {
                                tmp_maxTimeStamp = public_maxTimeStamp;
                            }
                        }
                        if(i_internal==0){
                            tmp_minTimeStamp = internalInfo.getJSONObject(i_internal).getInt("TimeStamp");
                        }else if(internalInfo.getJSONObject(i_internal).getInt("TimeStamp")<public_minTimeStamp){
                            tmp_minTimeStamp = internalInfo.getJSONObject(i_internal).getInt("TimeStamp");
                        }else{
                            tmp_minTimeStamp=public_minTimeStamp;
                        }

                        public_maxTimeStamp=tmp_maxTimeStamp;
                        public_minTimeStamp=tmp_minTimeStamp;

                    }
                    // External samples extend the bounds from the internal scan. Its first sample
                    // seeds them only when the internal array was empty and they are still -1;
                    // otherwise that sample is passed over and comparison starts at index 1.
                    for (int i_external = 0; i_external < externalInfo.length(); i_external++) {
                        if(i_external==0){
                            if(public_maxTimeStamp==-1){
                                tmp_maxTimeStamp = externalInfo.getJSONObject(i_external).getInt("TimeStamp");
                            }else {
                                tmp_maxTimeStamp = public_maxTimeStamp;
                            }
                        }else{
                            if(externalInfo.getJSONObject(i_external).getInt("TimeStamp")>public_maxTimeStamp){
                                tmp_maxTimeStamp = externalInfo.getJSONObject(i_external).getInt("TimeStamp");
                            }else{
                                tmp_maxTimeStamp = public_maxTimeStamp;
                            }
                        }
                        if(i_external==0){
                            if(public_minTimeStamp==-1){
                                tmp_minTimeStamp = externalInfo.getJSONObject(i_external).getInt("TimeStamp");
                            }else {
                                tmp_minTimeStamp = public_minTimeStamp;
                            }
                        }else{
                            if(externalInfo.getJSONObject(i_external).getInt("TimeStamp")<public_minTimeStamp){
                                tmp_minTimeStamp = externalInfo.getJSONObject(i_external).getInt("TimeStamp");
                            }else{
                                tmp_minTimeStamp = public_minTimeStamp;
                            }
                        }
                        public_maxTimeStamp=tmp_maxTimeStamp;
                        public_minTimeStamp=tmp_minTimeStamp;
                    }
                    if (public_maxTimeStamp!=-1&&public_minTimeStamp!=-1) {
                        int time_Difference = public_maxTimeStamp - public_minTimeStamp + 60;
                        cook_time = String.format("%02d", time_Difference / 3600) + ":" + String.format("%02d", (time_Difference % 3600) / 60);
                    }else{
                        cook_time = "00:00";
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (public_maxTimeStamp!=-1&&public_minTimeStamp!=-1) {
                    int time_Difference = public_maxTimeStamp - public_minTimeStamp + 60;
                    cook_time = String.format("%02d", time_Difference / 3600) + ":" + String.format("%02d", (time_Difference % 3600) / 60);
                }else{
                    cook_time = "00:00";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (public_maxTimeStamp!=-1&&public_minTimeStamp!=-1) {
                    int time_Difference = public_maxTimeStamp - public_minTimeStamp + 60;
                    cook_time = String.format("%02d", time_Difference / 3600) + ":" + String.format("%02d", (time_Difference % 3600) / 60);
                }else{
                    cook_time = "00:00";
                }
            }
        }
        return cook_time;
    }
    /**
     * Bubble sort in place, newest startup time first. Each pass swaps adjacent entries whose left
     * side started earlier and stops early after a pass with no swap; strict less-than keeps equal
     * times in their original order. Example: 5, 9, 7 becomes 9, 7, 5 after one pass, and the
     * second pass makes no swap and ends. An empty list skips the loop.
     */
    private void sortByStartupTime(ArrayList<CookEntry> recipelist){
        int size=recipelist.size();
        Log.d("TOMAS","List size: "+size);
        for(int i=0;i<size;i++){
            boolean flag=false;
            for (int j=0;j<size-1;j++){
                if(recipelist.get(j).getStartupTime()<recipelist.get(j+1).getStartupTime()){
                    CookEntry temp=recipelist.get(j);
                    recipelist.set(j,recipelist.get(j+1));
                    recipelist.set(j+1,temp);
                    flag=true;
                }
            }
            if (!flag){break;}
        }
    }
}
