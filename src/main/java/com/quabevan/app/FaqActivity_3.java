/*
 * Shows a help screen of tappable FAQ rows, tutorial video thumbnails, a navigation drawer and a
 * toolbar menu, and builds a support e-mail from device and app state. onCreate first binds every
 * view in initViews, then loads preferences and attaches listeners; the support menu item later
 * reads those preferences and combines them with live system services and two JSON files in the
 * app's external files directory. Rows turn gray when tapped and onResume turns them white again,
 * so the highlight lasts only until the user comes back. Video thumbnails hand a video id to
 * playYoutubeVideo, which prefers the app scheme over a web URL.
 */
package com.quabevan.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqActivity_3 extends AppCompatActivity {

    /**
     * Shared preference store "sharedVariables", opened in onCreate and read again in onResume and
     * by the support menu item, so it must be set before any of those run.
     */
    private SharedPreferences prefs;
    /**
     * Whether the window keeps the screen on; read once in onCreate with a default of true.
     */
    private boolean screenOnDuringCook;
    /**
     * Fallback " --- " and 0 stay in place when the package lookup in onCreate fails; both appear
     * in the support mail as "V<name> Build <code>".
     */
    private String appVersionName;
    private int appVersionCode;
    /**
     * Read from "CompanyIden" with default 1; the support menu item builds and sends the report
     * only when this is 0, so a missing key leaves that item with no visible effect.
     */
    int companyIdentity;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    private TextView tutorialText;
    private TextView basic3Text;
    private TextView cookProbe2Text;
    private TextView cookProbe3Text;
    private TextView cookProbe4Text;
    private TextView cookProbe5Text;
    private TextView probeFaq1Text;
    private TextView extend2Text;
    private TextView extend3Text;
    private TextView extend4Text;
    private TextView rangeFaq1Text;
    private TextView cookBridge2Text;
    private TextView cookBridge3Text;
    private TextView bridgeFaq1Text;

    /**
     * Thumbnails whose clicks each pass a fixed video id to playYoutubeVideo.
     */
    private ImageView ps800VideoImage;
    private ImageView br500VideoImage1;
    private ImageView br500VideoImage2;

    /**
     * Tappable rows; each click listener paints its own row gray and onResume resets all of them
     * to white.
     */
    private RelativeLayout tutorialLayout;
    private RelativeLayout basic3Layout;
    private RelativeLayout cookProbe2Layout;
    private RelativeLayout cookProbe3Layout;
    private RelativeLayout cookProbe4Layout;
    private RelativeLayout cookProbe5Layout;
    private RelativeLayout probeFaq1Layout;
    private RelativeLayout extend2Layout;
    private RelativeLayout extend3Layout;
    private RelativeLayout extend4Layout;
    private RelativeLayout rangeFaq1Layout;
    private RelativeLayout cookBridge2Layout;
    private RelativeLayout cookBridge3Layout;
    private RelativeLayout bridgeFaq1Layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews has to run before the toolbar, drawer, navigation view or rows are touched
        // below, because until then those fields are null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_3);

        initViews();

        // The menu listener field is created with the activity but reads prefs only on click,
        // which comes after this assignment.
        prefs = getSharedPreferences("sharedVariables", MODE_PRIVATE);
        companyIdentity = prefs.getInt("CompanyIden", 1);

        // With the toolbar as action bar, an android.R.id.home event that reaches
        // onOptionsItemSelected finishes the activity; title text is hidden so only icons and menu
        // items show.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Menu items inflated here are dispatched to menuItemClickListener, which handles the
        // support and guide entries.
        toolbar.inflateMenu(R.menu.menu_faq3);
        toolbar.setOnMenuItemClickListener(menuItemClickListener);

        // Both branches are spelled out so that a stored false actively clears the keep-screen-on
        // flag instead of leaving whatever the window already had.
        screenOnDuringCook = prefs.getBoolean("screenOnDuringCook", true);
        if (screenOnDuringCook) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        appVersionName = " --- ";
        appVersionCode = 0;
        // If the package lookup throws NameNotFoundException, the defaults set just above are kept
        // and only a stack trace is printed.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionName = pInfo.versionName;
            appVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // NavigationView click listener
        navigationView.setNavigationItemSelectedListener(new
                                                     NavigationView.OnNavigationItemSelectedListener() {
                                                         @Override
                                                         public boolean onNavigationItemSelected( @NonNull MenuItem menuItem) {
                                                             // Marks the tapped entry as checked and closes the
                                                             // drawer before any navigation; returning true keeps
                                                             // the selection shown.
                                                             menuItem.setChecked(true);

                                                             // get menu id
                                                             int itemId = menuItem.getItemId();

                                                             // close drawer when item is tapped
                                                             drawerLayout.closeDrawers();

                                                             // handle item
                                                             if (itemId == R.id.navigation_item_1) { //Home
                                                                 // Finishing returns the user to whatever activity is
                                                                 // beneath this one in the back stack.
                                                                 finish();
                                                             } else if (itemId == R.id.navigation_item_2) { //Past Cook
                                                                 Intent intent = new Intent();
                                                                 intent.setClass(FaqActivity_3.this, ActivityPastCook1.class);
                                                                 // CLEAR_TOP reuses an existing instance of the
                                                                 // target if it is already on the stack and removes
                                                                 // activities above it; this screen then finishes
                                                                 // itself as well. An item id matching none of the
                                                                 // branches only closes the drawer.
                                                                 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                 startActivity(intent);
                                                                 finish();
                                                             } else if (itemId == R.id.navigation_item_3) { //Settings
                                                                 Intent intent = new Intent();
                                                                 intent.setClass(FaqActivity_3.this, SettingsActivity.class);
                                                                 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                 startActivity(intent);
                                                                 finish();
                                                             } else if (itemId == R.id.navigation_item_5) { //Add bridge
                                                                 Intent intent = new Intent();
                                                                 intent.setClass(FaqActivity_3.this, MSSetupB2.class);
                                                                 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                 startActivity(intent);
                                                                 finish();
                                                             }
                                                             return true;
                                                         }
                                                     });

        // A null tint list keeps each menu icon's own colors instead of the default tint.
        navigationView.setItemIconTintList(null); // implement menu xml color

        // ActionBarDrawToggle for hamburger animation
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout,
                toolbar,
                R.string.openDrawer,
                R.string.closeDrawer) {
            //close drawer
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            //open drawer
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // Registering the toggle lets it animate the hamburger icon as the drawer slides, and
        // syncState matches the icon to the drawer's current open or closed state; the overridden
        // callbacks only defer to the superclass.
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();


        tutorialLayout.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gray background is touch feedback that stays until onResume repaints the row
                // white when the user returns.
                tutorialLayout.setBackgroundColor(getResources().getColor(R.color.colorGray3));
                // Stores FirstTimeShowSlides=true before launching WelcomeActivity; the bundle
                // added to the intent is empty. Unlike most rows, this one finishes the FAQ
                // screen, so back will not return here.
                prefs.edit().putBoolean("FirstTimeShowSlides", true).apply();
                Intent intent = new Intent(FaqActivity_3.this, WelcomeActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
                finish();
            }
        });

        // Same pattern as the other help rows: highlight, open the target activity with the
        // enter/exit animation, and keep this screen on the back stack so back returns to it.
        basic3Layout.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                basic3Layout.setBackgroundColor(getResources().getColor(R.color.colorGray3));
                Intent intent = new Intent(FaqActivity_3.this, DosAndDontsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        cookProbe2Layout.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                cookProbe2Layout.setBackgroundColor(getResources().getColor(R.color.colorGray3));
                Intent intent = new Intent(FaqActivity_3.this, HelpA1Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        cookProbe3Layout.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                cookProbe3Layout.setBackgroundColor(getResources().getColor(R.color.colorGray3));
                Intent intent = new Intent(FaqActivity_3.this, HelpA2Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        cookProbe4Layout.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                cookProbe4Layout.setBackgroundColor(getResources().getColor(R.color.colorGray3));
                Intent intent = new Intent(FaqActivity_3.this, HelpA3Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        cookProbe5Layout.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                cookProbe5Layout.setBackgroundColor(getResources().getColor(R.color.colorGray3));
                Intent intent = new Intent(FaqActivity_3.this, HelpA4Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        probeFaq1Layout.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                probeFaq1Layout.setBackgroundColor(getResources().getColor(R.color.colorGray3));
                Intent intent = new Intent(FaqActivity_3.this, MeatProbeFAQActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        extend2Layout.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                extend2Layout.setBackgroundColor(getResources().getColor(R.color.colorGray3));
                Intent intent = new Intent(FaqActivity_3.this, HelpB1Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        extend3Layout.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                extend3Layout.setBackgroundColor(getResources().getColor(R.color.colorGray3));
                Intent intent = new Intent(FaqActivity_3.this, HelpB2Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        extend4Layout.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                extend4Layout.setBackgroundColor(getResources().getColor(R.color.colorGray3));
                Intent intent = new Intent(FaqActivity_3.this, HelpB4Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        rangeFaq1Layout.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                rangeFaq1Layout.setBackgroundColor(getResources().getColor(R.color.colorGray3));
                Intent intent = new Intent(FaqActivity_3.this, ExtendingRangeFAQActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        cookBridge2Layout.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                cookBridge2Layout.setBackgroundColor(getResources().getColor(R.color.colorGray3));
                Intent intent = new Intent(FaqActivity_3.this, HelpC1Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        cookBridge3Layout.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                cookBridge3Layout.setBackgroundColor(getResources().getColor(R.color.colorGray3));
                // Opens the same MSSetupB2 screen as the drawer's fifth item and, like that path,
                // finishes this activity afterwards.
                Intent intent = new Intent(FaqActivity_3.this, MSSetupB2.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
                finish();
            }
        });

        bridgeFaq1Layout.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                bridgeFaq1Layout.setBackgroundColor(getResources().getColor(R.color.colorGray3));
                Intent intent = new Intent(FaqActivity_3.this, BridgeFAQActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        ps800VideoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each thumbnail passes its own fixed id; the choice between app and browser is
                // made inside playYoutubeVideo.
                playYoutubeVideo(FaqActivity_3.this,"SBX20onIbYk");
            }
        });

        br500VideoImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playYoutubeVideo(FaqActivity_3.this,"tSrxC-4rKpM");
            }
        });

        br500VideoImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playYoutubeVideo(FaqActivity_3.this,"uQQBuWPbT2E");
            }
        });
    }

    @Override
    public void onResume() {
        // Runs on first display and on every return, so the header text and row colors are
        // refreshed after settings or other screens change them.
        super.onResume();

        // navigation view header
        String userAccount = prefs.getString("userAccount", "MeatStickUserDoesNotLogin");
        String userName = prefs.getString("userName", "---");
        // A missing account type (-1) blanks both header lines instead of showing the sentinel or
        // "---" defaults.
        int accountType = prefs.getInt("userAccountType", -1);

        // Header index 0 is the first header view of the navigation view; its two text views are
        // looked up each time.
        View headerView = navigationView.getHeaderView(0); // 0-index header
        TextView headAccount = (TextView) headerView.findViewById(R.id.nav_header_name);
        TextView headName = (TextView) headerView.findViewById(R.id.nav_header_name2);

        if (accountType == -1) {
            headAccount.setText("");
            headName.setText("");
        }
        else {
            // nav_header_name receives the user name and nav_header_name2 the account string; the
            // empty-string prefix turns each value into the text passed to setText.
            headAccount.setText("" + userName); // user name
            headName.setText("" + userAccount); // user account
        }

        // Undoes the gray highlight set by whichever row was tapped before leaving, so every row
        // looks untapped again.
        tutorialLayout.setBackgroundColor(Color.WHITE);
        basic3Layout.setBackgroundColor(Color.WHITE);
        cookProbe2Layout.setBackgroundColor(Color.WHITE);
        cookProbe3Layout.setBackgroundColor(Color.WHITE);
        cookProbe4Layout.setBackgroundColor(Color.WHITE);
        cookProbe5Layout.setBackgroundColor(Color.WHITE);
        probeFaq1Layout.setBackgroundColor(Color.WHITE);
        extend2Layout.setBackgroundColor(Color.WHITE);
        extend3Layout.setBackgroundColor(Color.WHITE);
        extend4Layout.setBackgroundColor(Color.WHITE);
        rangeFaq1Layout.setBackgroundColor(Color.WHITE);
        cookBridge2Layout.setBackgroundColor(Color.WHITE);
        cookBridge3Layout.setBackgroundColor(Color.WHITE);
        bridgeFaq1Layout.setBackgroundColor(Color.WHITE);
    }

    /**
     * Binds every view field by id from activity_faq_3; all later code in this class assumes these
     * lookups succeeded, since none of the fields is checked for null.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_faq3);

        // Drawer layout
        drawerLayout = (DrawerLayout) findViewById(R.id.act_faq3_drawer);
        // Navigation view
        navigationView = (NavigationView) findViewById(R.id.afaq3_nav_view);

        tutorialText = (TextView) findViewById(R.id.textView_faq3_tutorial);
        tutorialLayout = (RelativeLayout) findViewById(R.id.relativeLayout_faq3_tutorial);
        basic3Text = (TextView) findViewById(R.id.textView_faq3_basic3);
        cookProbe2Text = (TextView) findViewById(R.id.textView_faq3_cookprobe2);
        cookProbe3Text = (TextView) findViewById(R.id.textView_faq3_cookprobe3);
        cookProbe4Text = (TextView) findViewById(R.id.textView_faq3_cookprobe4);
        cookProbe5Text = (TextView) findViewById(R.id.textView_faq3_cookprobe5);
        probeFaq1Text = (TextView) findViewById(R.id.textView_faq3_probefaq1);
        extend2Text = (TextView) findViewById(R.id.textView_faq3_extend2);
        extend3Text = (TextView) findViewById(R.id.textView_faq3_extend3);
        extend4Text = (TextView) findViewById(R.id.textView_faq3_extend4);
        rangeFaq1Text = (TextView) findViewById(R.id.textView_faq3_rangefaq1);
        cookBridge2Text = (TextView) findViewById(R.id.textView_faq3_cookbridge2);
        cookBridge3Text = (TextView) findViewById(R.id.textView_faq3_cookbridge3);
        bridgeFaq1Text = (TextView) findViewById(R.id.textView_faq3_bridgefaq1);

        basic3Layout = (RelativeLayout) findViewById(R.id.relativeLayout_faq3_basic3);
        cookProbe2Layout = (RelativeLayout) findViewById(R.id.relativeLayout_faq3_cookprobe2);
        cookProbe3Layout = (RelativeLayout) findViewById(R.id.relativeLayout_faq3_cookprobe3);
        cookProbe4Layout = (RelativeLayout) findViewById(R.id.relativeLayout_faq3_cookprobe4);
        cookProbe5Layout = (RelativeLayout) findViewById(R.id.relativeLayout_faq3_cookprobe5);
        probeFaq1Layout = (RelativeLayout) findViewById(R.id.relativeLayout_faq3_probefaq1);
        extend2Layout = (RelativeLayout) findViewById(R.id.relativeLayout_faq3_extend2);
        extend3Layout = (RelativeLayout) findViewById(R.id.relativeLayout_faq3_extend3);
        extend4Layout = (RelativeLayout) findViewById(R.id.relativeLayout_faq3_extend4);
        rangeFaq1Layout = (RelativeLayout) findViewById(R.id.relativeLayout_faq3_rangefaq1);
        cookBridge2Layout = (RelativeLayout) findViewById(R.id.relativeLayout_faq3_cookbridge2);
        cookBridge3Layout = (RelativeLayout) findViewById(R.id.relativeLayout_faq3_cookbridge3);
        bridgeFaq1Layout = (RelativeLayout) findViewById(R.id.relativeLayout_faq3_bridgefaq1);

        ps800VideoImage = (ImageView) findViewById(R.id.image_afaq3_PS800demoYoutube1);
        br500VideoImage1 = (ImageView) findViewById(R.id.image_afaq3_BR500demoYoutube1);
        br500VideoImage2 = (ImageView) findViewById(R.id.image_afaq3_BR500demoYoutube2);
    }

    // close drawerLayout in navigation view when click back button
    @Override
    public void onBackPressed() {
        // Back first closes an open start-side drawer; only when it is closed does the default
        // behavior finish the activity.
        if(drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    // handle toolbar item click event
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled here; every other id falls through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_faq3, menu);
        // Returning true lets the inflated menu_faq3 items be shown.
        return true;
    }

    /**
     * Tries the vnd.youtube scheme first so an installed app that handles it opens the video; only
     * when no activity can handle that intent does it start the browser URL built from the same
     * id.
     */
    private void playYoutubeVideo(Context context, String id) {
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + id));
        try {
            context.startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            context.startActivity(webIntent);
        }
    }


    /**
     * Handles the toolbar menu: the guide item opens UseGuideActivity, while the support item
     * gathers a plain-text diagnostic report and hands it to a mail chooser.
     */
    private Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            String Subject = "";
            String messageBody = "";
            // Set only after the whole report has been built, so the mail step at the end runs
            // only for the support item when companyIdentity is 0.
            boolean gotoMailApp = false;

            switch (item.getItemId()) {
                case R.id.faq3_support:
                    // Every value read below defaults to a readable placeholder, so the report can
                    // still be built when a preference, file or service gives nothing.
                    if (companyIdentity == 0) {
                        String userAccount = prefs.getString("userAccount", "MeatStickUserDoesNotLogin");
                        String userName = prefs.getString("userName", "---");

                        // The sentinel from preferences is turned into "Not login" so the mail
                        // subject and body never show the raw default.
                        if (userAccount.equals("MeatStickUserDoesNotLogin")) {
                            userAccount = "Not login";
                            userName = "---";
                        }

                        // phone info
                        String phoneType = getPhoneType();
                        String osInfo = getOsInfo();
                        String locationPermissionInfo = "Granted";
                        String externalStoragePermissionInfo = "Granted";
                        // These defaults stand for devices below API 23, where permissions are
                        // granted at install time and battery-optimization status cannot be
                        // queried.
                        String batteryOptimizationProtectionInfo = "Need SDK version >= 23";

                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                locationPermissionInfo = "Not granted";
                            } else locationPermissionInfo = "Granted";

                            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                externalStoragePermissionInfo = "Not granted";
                            } else externalStoragePermissionInfo = "Granted";

                            final String packageName = getApplicationContext().getPackageName();
                            final PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                            // "Yes" means the system exempts this package from battery
                            // optimization.
                            if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                                batteryOptimizationProtectionInfo = "Yes";
                            } else {
                                batteryOptimizationProtectionInfo = "No";
                            }
                        }

                        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
                        // Battery capacity as a percentage from 0 to 100, written into the body
                        // followed by "%".
                        int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

                        String btStatus = "?";
                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                        // getAdapter returns null on a device with no Bluetooth hardware; btStatus
                        // then stays "?".
                        if (mBluetoothAdapter != null) {
                            if (mBluetoothAdapter.isEnabled())
                                btStatus = "Enabled";
                            else btStatus = "Not enabled";
                        }

                        String wifiStatus = "?";
                        String mobileDataStatus = "?";
                        // getNetworkState codes: -1 no active network (both stay "?"), 0 some
                        // other type, 1 Wi-Fi, 2 mobile. For example code 1 yields "Enabled @ "
                        // plus the SSID as WifiInfo reports it, which may include surrounding
                        // quotes.
                        int netStatus = getNetworkState();
                        if (netStatus != -1) {
                            if (netStatus == 0) { // 0: other network type
                                wifiStatus = "Disabled";
                                mobileDataStatus = "Disabled";
                            }
                            else if (netStatus == 1) { // 1: wifi
                                WifiManager myWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                                WifiInfo wi = myWifiManager.getConnectionInfo();
                                String ssid = wi.getSSID();
                                wifiStatus = "Enabled @ " + ssid;
                                mobileDataStatus = "Disabled";
                            }
                            else if (netStatus == 2) { // 2: mobile
                                wifiStatus = "Disabled";
                                mobileDataStatus = "Enabled";
                            }
                        }

                        // An empty string means the bridge file was missing, empty or unreadable,
                        // and all bridge fields keep their " - " or -1 defaults.
                        String bridgeInfo = readBridgeInfo();
                        String bridgeMac = " - ";
                        String bridgeVer = " - ";
                        String lastUseTime = " - ";
                        int bridgeModelType = -1;
                        if (!bridgeInfo.equals("")) {
                            JSONObject jsonObject;
                            try {
                                // Fields are read in order, so a JSONException part way keeps the
                                // earlier ones: a file with MacAddress, BridgeVersion and
                                // LastUsedTime but no ModelType reports those three and model type
                                // -1.
                                jsonObject = new JSONObject(bridgeInfo);
                                bridgeMac = jsonObject.getString("MacAddress");
                                bridgeVer = jsonObject.getString("BridgeVersion");
                                lastUseTime = jsonObject.getString("LastUsedTime");
                                bridgeModelType = jsonObject.getInt("ModelType");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // The bridge counts as connected exactly when GetNowCookingService reports
                        // it is running.
                        boolean isForegroundServiceRunning = GetNowCookingService.isRunning();
                        String BridgeIsConnected = "No";
                        if (isForegroundServiceRunning) {
                            BridgeIsConnected = "Yes";
                        }

                        // For example a logged-out user gets the subject "[Not login] Support
                        // Requested".
                        Subject = "[" + userAccount + "] Support Requested";

                        // Body sections are login, app, device, probes and bridges; the probes
                        // section is empty text when buildProbeList finds no usable file.
                        messageBody = "Login Info\n"
                                + "\tName: " + userName + "\n"
                                + "\tEmail: " + userAccount + "\n\n"
                                + "App info\n"
                                + "\tLocation service: " + locationPermissionInfo + "\n"
                                + "\tStorage service: " + externalStoragePermissionInfo + "\n"
                                + "\tBattery optimization: " + batteryOptimizationProtectionInfo + "\n"
                                + "\tApp version: V" + appVersionName + " Build " + appVersionCode + "\n\n"
                                + "Device info\n"
                                + "\tPhone type:" + phoneType + "\n"
                                + "\tOS and version: " + osInfo + "\n"
                                + "\tBattery life: " + batLevel + "%\n"
                                + "\tBluetooth: " + btStatus + "\n"
                                + "\tWifi: " + wifiStatus + "\n"
                                + "\tMobile data: " + mobileDataStatus + "\n\n"
                                + "Probes info: MAC and last lookup time:\n" + buildProbeList() + "\n\n"
                                + "Bridges info:\n"
                                + "\tMAC: " + bridgeMac + "\n"
                                + "\tBridge version: " + bridgeVer + "\n"
                                + "\tBridge model type: " + bridgeModelType + "\n"
                                + "\tLast use time: " + lastUseTime + "\n"
                                + "\tCurrently connected: " + BridgeIsConnected + "\n";

                        gotoMailApp = true;
                    }
                    if (companyIdentity == 1) {

                    }
                    break;
                // The guide item opens its activity directly and leaves gotoMailApp false, so no
                // mail is sent.
                case R.id.faq3_guide:
                    startActivity(new Intent(FaqActivity_3.this, UseGuideActivity.class));
                    break;
            }

            if (gotoMailApp) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type lets the chooser offer mail-capable apps; EXTRA_EMAIL
                // takes an array even for one recipient.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);
                // Leading blank lines give the user room to type above the "---" separator that
                // precedes the generated report.
                String emailBody = "\n\n"
                        + "\n"
                        + "---"
                        + "\n"
                        + messageBody;
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
                try {
                    // If no app can take the intent, ActivityNotFoundException is caught and a
                    // short toast is shown instead of failing.
                    startActivity(Intent.createChooser(emailIntent, "Send mail by"));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(FaqActivity_3.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
            // This expression is always true, so every toolbar menu click is reported as handled.
            return ("").equals("");
        }
    };

    /**
     * Reads the probe list from ps800Macs.json and returns one line per entry in the "PS800Macs"
     * array, or "" when the file is absent, empty or fails to parse before any line is appended.
     */
    private String buildProbeList() {
        String result = "";

        Context context = getApplicationContext();
        File file = new File(context.getExternalFilesDir(null), "ps800Macs.json");

        if (file.exists() && file.length() > 0) {
            byte[] buffer;
            String myJason = "";
            String pl = "";
            String key = "";
            String lastTime;
            String modelType;
            JSONObject json;
            JSONArray jsonArray;

            // The buffer is sized to the whole file and decoded with the platform default charset
            // before JSON parsing.
            buffer = new byte[(int)file.length()];
            FileInputStream f;
            try {
                f = new FileInputStream(file);
                f.read(buffer);
                f.close();
                myJason = new String(buffer);

                json = new JSONObject(myJason);
                jsonArray = json.getJSONArray("PS800Macs");
                // Set once before the loop and only replaced when an entry has ModelType, so an
                // entry without it repeats the previous entry's value: entries with "A" then none
                // both show "(A)".
                modelType = "---";
                for (int i = 0; i < jsonArray.length(); i++) {
                    pl = jsonArray.getJSONObject(i).getString("PS800Mac");
                    lastTime = " - ";
                    if (jsonArray.getJSONObject(i).has("FoundTime")) {
                        lastTime = jsonArray.getJSONObject(i).getString("FoundTime");
                    }
                    if (jsonArray.getJSONObject(i).has("ModelType")) {
                        modelType = jsonArray.getJSONObject(i).getString("ModelType");
                    }
                    // Each PS800Mac string is expected to hold at least seven characters; the
                    // first picks the prefix and characters 1 to 6 become three dash-separated
                    // pairs. "G123456" gives "40-51-6C-12-34-56" and "X123456" gives
                    // "00-00-00-12-34-56".
                    if (pl.charAt(0) == 'G') {
                        key = "40-51-6C-" + pl.substring(1, 3) + "-" + pl.substring(3, 5) + "-" + pl.substring(5, 7);
                    }
                    else {
                        key = "00-00-00-" + pl.substring(1, 3) + "-" + pl.substring(3, 5) + "-" + pl.substring(5, 7);
                    }
                    // Line format is "key: lastTime (modelType)", with " - " when FoundTime is
                    // absent.
                    result += key + ": " + lastTime + " (" + modelType + ")\n";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Avoids repeating the maker when the model already starts with it, ignoring case: maker
     * "maker" with model "maker m1" gives "Maker m1", while model "m1" gives "Maker m1" by joining
     * both.
     */
    private String getPhoneType() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }

    /**
     * For example SDK level 28 with release "9" gives "Android SDK: 28 (9)".
     */
    private String getOsInfo() {
        final String myVersion = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        return "Android SDK: " + sdkVersion + " (" + myVersion + ")";
    }

    /**
     * Null or empty input yields ""; an already-uppercase first character returns the string
     * unchanged, otherwise only that character is uppercased, so "maker" becomes "Maker" and
     * "1abc" stays "1abc".
     */
    private String capitalizeFirst(String str) {
        if (str == null || str.length() == 0)
            return "";
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Returns the raw text of LatestBridgeStationInfo.json without parsing it; "" signals a
     * missing or empty file or a read failure, and the support report checks for that value.
     */
    private String readBridgeInfo(){
        Context context = getApplicationContext();
        File file = new File(context.getExternalFilesDir(null), "LatestBridgeStationInfo.json");

        if (file.exists() && file.length() > 0) {
            String myJason;
            byte[] buffer;
            try {
                buffer = new byte[(int)file.length()];
                FileInputStream f = new FileInputStream(file);
                f.read(buffer);
                f.close();
                myJason = new String(buffer);
                return myJason;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Maps the active network to -1 (none), 1 (Wi-Fi), 2 (mobile) or 0 (any other type), the codes
     * the support report switches on.
     */
    private int getNetworkState(){
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        if (netInfo == null)
            return -1;
        else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
            return 1;
        else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
            return 2;
        else return 0;
    }
}
