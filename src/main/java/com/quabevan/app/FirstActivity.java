/*
 * Runs the main screen of a cook-monitoring app, listing active cooks read from per-recipe JSON
 * files in the app's external files directory next to probes found by Bluetooth LE scans, and
 * opening the screens that chart, pair, end or delete each entry. Scan callbacks decode each
 * advertised name into six parallel lists guarded by the activity's monitor. refreshCookList
 * merges those lists with GetNowCookingService's recipe array on a worker thread, sorts the result
 * and swaps it into cookItems on the UI thread. onResume registers the broadcast receivers and
 * starts the services and the scan loop. onPause stops scanning, unregisters the same receivers
 * and drops every task queued on mainHandler, while shared preferences carry flags such as
 * FUEnable and XtenderAvailable between this screen and other components.
 */
package com.quabevan.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UI thread owns the views and cookItems, while the scan callbacks and refreshCookList's
 * worker thread share the scanned lists, so those lists are only changed while holding this
 * activity's monitor.
 */
public class FirstActivity extends AppCompatActivity {

    private ListView cookListView;
    private ProbeListAdapter cookListAdapter;
    /**
     * Backing list for cookListAdapter. refreshCookList replaces its whole content on the UI
     * thread, and the click handlers look rows up by adapter position, which is also used to index
     * scannedDevices.
     */
    private ArrayList<CookEntry> cookItems;
    private TextView statusText;
    private TextView masterSlaveText;
    private TextView connectionsText;
    private ImageView leftStatusIcon;
    private ImageView rightStatusIcon;
    private Button loginButton;

    private Toolbar toolbar;
    private boolean backPressedOnce;
    /**
     * True while setLeScanEnabled(true) is in effect, from either the one-shot swipe scan or the
     * scan loop. onPause, stopScanLoop and the end of a one-shot scan set it back to false.
     */
    private boolean isScanning;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Legacy scan callback. It accepts any name that contains the product prefix anywhere, while
     * scanCallback requires the prefix at the start and also detects bridges.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private SharedPreferences prefs;
    private String productName;


    /**
     * Set when the no-signal popup is shown so damageReceiver shows it only once. A back press
     * dismisses the popup and clears the flag.
     */
    private boolean noSignalShown;
    /**
     * Unit code read from the "temperatureunit" preference, defaulting to 1. It is handed to each
     * new ProbeListAdapter.
     */
    private int temperatureUnit;

    private PopupWindow scanPopup;
    private PopupWindow noSignalPopup;

    private String userAccount;
    private String userPassword;
    private String userIdentity;
    private String userName;
    private int productModel;


    private int lastSelectedIndex = -1;

    /**
     * Only checked in onCreate: any value other than 1 hides the master/slave label and the
     * connections label.
     */
    private int roleState = 0;

    /**
     * Index i of scannedNames, scannedColorCodes, scannedBatteries, scannedMacs, scannedTimestamps
     * and scannedDevices describes the same probe, so every add, remove and clear touches all six
     * together inside a synchronized block or the synchronized recordScannedProbe.
     */
    private ArrayList<String> scannedNames;
    private ArrayList<String> scannedColorCodes;
    private ArrayList<String> scannedBatteries;
    private ArrayList<String> scannedMacs;
    /**
     * Seconds since TIMESTAMP_BASE when each probe was last heard. refreshCookList drops entries
     * more than 25 seconds old.
     */
    private ArrayList<Integer> scannedTimestamps;
    private ArrayList<BluetoothDevice> scannedDevices;
    /**
     * Half-second tick, System.currentTimeMillis()/500 minus TICK_BASE, of the last requested
     * refresh. getNowCookingReceiver skips a refresh when the tick has not changed, which limits
     * those broadcasts to one rebuild per half second.
     */
    private int lastRefreshTick;
    /**
     * Counts ScanCallback results since the last onResume. startScanLoop keeps toggling the
     * scanner off and on only while this count stays below 2.
     */
    private int scanResultCount;

    private WifiStateReceiver wifiStateReceiver;
    private IntentFilter wifiIntentFilter;

    boolean extenderEnabled = false;

    private String lastMessage;
    boolean resumeFromAddRecipe = false;


    DrawerLayout drawerLayout;
    NavigationView navigationView;
    Menu navMenu;
    /**
     * Drawer entry for a bridge firmware update. It starts hidden and disabled, and is shown only
     * when the drawer opens with FUEnable set to 1.
     */
    MenuItem bridgeUpdateItem;
    String bridgeIp;
    String cloudFirmwareVersion;
    /**
     * Keeps the daily firmware dialog from being stacked. It is set when the dialog shows and
     * cleared by either of its buttons.
     */
    boolean firmwarePromptShown;
    BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    ProgressDialog progressDialog;
    WifiManager wifiManager;
    /**
     * First bridge seen in a scan advertisement, or null until one is seen. It is passed as the
     * "br600bt" extra to the bridge setup screens.
     */
    private BluetoothDevice bridgeDevice;
    /**
     * Set while a bridge-setup dialog from WifiStateReceiver is open, so repeated Wi-Fi scan
     * results do not open a second one.
     */
    boolean bridgeSetupPrompted;

    /**
     * Filled by checkPermissions with the permissions not yet granted, then handed to
     * requestPermissions.
     */
    List<String> permissionsToRequest;

    public static DatagramSocket udpSocket = null;
    boolean nowCookingActive;
    /**
     * Last XtenderAvailable preference value seen by refreshCookList. A change triggers
     * invalidateOptionsMenu so onPrepareOptionsMenu can swap the toolbar icons.
     */
    int xtenderAvailableCache;

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Holds the same value that onActivityResult compares against as a literal.
     */
    final int addRecipeRequestCode = 105;

    private boolean dontAskForLogin;
    private boolean isResumed;

    private Toolbar.OnMenuItemClickListener onToolbarMenuClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            String event = "";
            switch (item.getItemId()) {
                // The add-recipe toolbar action opens ActivityNew1 with startActivity, so no
                // result comes back to onActivityResult from this path.
                case R.id.action_add_recipe:
                    Intent intent = new Intent(FirstActivity.this, ActivityNew1.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
            if (!event.equals("")) {
            }
            return true;
        }
    };
    /**
     * Queue for every delayed task in this screen: the scan loop, the end of a one-shot scan,
     * firmware retry prompts, Bluetooth restart and the back-press reset. onPause and onDestroy
     * clear all of it at once.
     */
    Handler mainHandler = new Handler();



    /**
     * Builds the screen once. It creates views, scan callbacks, list listeners and broadcast
     * receivers, and seeds empty JSON files. onResume depends on the receiver and callback fields
     * set here being non-null before it registers them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);

        // initializing with empty array
        permissionsToRequest = new ArrayList<>();

        // Runtime permissions and the battery-optimisation request exist only from API 23, so
        // older devices skip this whole block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  ){
            //Ask for all needed permissions
            if(!checkPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                // Both branches request the same array, which only holds the permissions
                // checkPermissions found missing.
                if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                    requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 1);

                }else{
                    requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 1);
                    // requestPermissions returns without waiting for the user, so this check sees
                    // the grant state from before the request, and the dialog appears whenever
                    // fine location was not already granted.
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
                        new AlertDialog.Builder(FirstActivity.this)
                                .setTitle("Permission Required")
                                .setMessage("Please grant location permission to make bluetooth work properly. Go to application settings and choose \"Roastly\". Click \"Permissions\" and grant.")
                                .setCancelable(false)
                                .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // ACTION_APPLICATION_SETTINGS opens the general
                                        // application settings list, and the dialog text guides
                                        // the user from there to this app's permissions.
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                                        startActivity(intent);
                                    }
                                })
                                .show();
                    }
                }
            }// requestPermissions

            // Ask user to allow app to work at background all the time.
            Intent intent = new Intent();
            String packageName = getApplicationContext().getPackageName();
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
            // The whitelist request is shown only while the system still applies battery
            // optimisation to this package. Once it is exempt, nothing is shown.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }



        bridgeSetupPrompted = false;
        firmwarePromptShown = false;

        lastMessage = "";
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        bridgeDevice = null;

        // 0 for MeatStick flavor, 1 for MeatProbe flavor
        if (BuildConfig.FLAVOR.equals("meatstick")) {
            // A flavor other than the two tested leaves productModel at its default 0, which takes
            // the same branches as the first flavor.
            productModel = 0;
        } else {
            if (BuildConfig.FLAVOR.equals("meatprobe")) {
                productModel = 1;
            }
        }

        prefs = this.getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
        // Mirrors productModel into preferences for other components, clears FUEnable so a
        // firmware update must be reported again after each launch before it is offered, and sets
        // the check-app flag.
        prefs.edit().putInt("CompanyIden", productModel).apply();
        prefs.edit().putInt("FUEnable", 0).apply();
        prefs.edit().putBoolean("ShouldGoToCheckApp1", true).apply();

        // checkPlayServices shows an error dialog or finishes the activity when Play services are
        // missing. Token work is done only when they are available.
        if (checkPlayServices()) {
            gcmInstance = GoogleCloudMessaging.getInstance(this);
            gcmRegId = getSavedGcmToken();
            // An empty saved token starts a background registration. Otherwise the stored token is
            // reused.
            if (gcmRegId.length() == 0) {
                fetchGcmToken();
            } else {
                Log.i("JORDAN-1", "regid already registered.");
            }
        }

        cookListView = (ListView) findViewById(R.id.listView30);
        statusText = (TextView) findViewById(R.id.textView100);
        masterSlaveText = (TextView) findViewById(R.id.MasterOrSlave);
        connectionsText = (TextView) findViewById(R.id.allconnections_first_act);
        leftStatusIcon = (ImageView) findViewById(R.id.imageView21);
        rightStatusIcon = (ImageView) findViewById(R.id.imageView31);
        loginButton = (Button) findViewById(R.id.button30);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        toolbar = (Toolbar) findViewById(R.id.toolbar301);

        backPressedOnce = false;
        isScanning = false;
        noSignalShown = false;
        loginStateChecked = false;

        bridgeIp = "";
        cloudFirmwareVersion = "";
        // Product display name taken from resources. It is used in the scan toasts and the
        // Bluetooth and back-press messages.
        productName = this.getResources().getString(R.string.PS800Name);

        temperatureUnit = prefs.getInt("temperatureunit", 1);

        LayoutInflater layoutInflater = getLayoutInflater();

        View popUpView = layoutInflater.inflate(R.layout.pop_window, null);
        final View popUpView2 = layoutInflater.inflate(R.layout.popup_window2, null);

        // Both popups cover the whole window and are focusable, so they take key events while
        // shown. scanPopup is dismissed in onPause, and noSignalPopup is dismissed by a back
        // press.
        scanPopup = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,true);

        noSignalPopup = new PopupWindow(popUpView2, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,true);


        scanPopup.setFocusable(true);
        noSignalPopup.setFocusable(true);

        // Translucent ARGB background for the scan popup. The alpha byte DD leaves the screen
        // behind partly visible.
        scanPopup.setBackgroundDrawable(new ColorDrawable(0xDDC7C7E2));

        // The receiver handles Wi-Fi connection changes and scan results. It is registered with
        // this filter in onResume and unregistered in onPause.
        wifiStateReceiver = new WifiStateReceiver();
        wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        wifiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

                // A null record carries no name, so the callback returns before
                // parseAdvertisedName would index into it.
                if (scanRecord == null) {
                    return;
                }
                // The debug log reads bytes 0 to 27 directly, so it runs only when the record
                // holds at least 28 bytes.
                if (scanRecord.length >= 28) {
                    Log.d("ScanRecords", "Scanned: " + (char)scanRecord[0] + (char)scanRecord[1] + (char)scanRecord[2] + (char)scanRecord[3] + (char)scanRecord[4] + (char)scanRecord[5] + (char)scanRecord[6] + (char)scanRecord[7] + (char)scanRecord[8] + (char)scanRecord[9]
                            + (char)scanRecord[10] + (char)scanRecord[11] + (char)scanRecord[12] + (char)scanRecord[13] + (char)scanRecord[14] + (char)scanRecord[15] + (char)scanRecord[16] + (char)scanRecord[17] + (char)scanRecord[18] + (char)scanRecord[19]
                            + (char)scanRecord[20] + (char)scanRecord[21] + (char)scanRecord[22] + (char)scanRecord[23] + (char)scanRecord[24] + (char)scanRecord[25] + (char)scanRecord[26] + (char)scanRecord[27]);
                }
                String whole = parseAdvertisedName(scanRecord);
                Log.d("JORDAN-SCAN", "Whole: " + whole + ", Device Name: " + device.getName());
                // 19 + 3 is 22, the length of the product name. Every later substring reads up to
                // index 22, so shorter names are ignored rather than throwing.
                if (whole != null && whole.length() >= 19 + 3) {
                    if (productModel == 1) {
                        if (whole.contains("G8")) {
                            // Cuts the name to its first 22 characters so trailing advertisement
                            // bytes do not reach handleScanName.
                            final String actualLocalName = whole.substring(0, 22);
                            Log.d("JORDAN-SCAN", "Actual local name: " + actualLocalName);
                            handleScanName(device, actualLocalName);
                        }
                    } else if (whole.contains("P8")) {
                            final String actualLocalName = whole.substring(0, 22);
                            Log.d("JORDAN-SCAN", "Actual local name: " + actualLocalName);
                            handleScanName(device, actualLocalName);
                    }
                }
            }
        };

        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                final int rssi = result.getRssi();
                // Counted before any filtering, so every advertisement heard, a bridge or
                // unrelated device too, counts toward startScanLoop's threshold of 2.
                scanResultCount++;
                final BluetoothDevice device = result.getDevice();
                final String name = result.getScanRecord().getDeviceName();
                // Reads the name from the raw record bytes rather than getDeviceName, using the
                // same parser as the legacy callback.
                final String whole = parseAdvertisedName(result.getScanRecord().getBytes());
                Log.d("JORDAN-SCAN-N", "Whole: " + whole + ", Device Name: " + device.getName() + ", Local Name: " + name);

                if (whole != null && whole.length() >= 19 + 3) {

                    if (productModel == 1) {
                        // Unlike the legacy callback, the product prefix must be the first two
                        // characters, compared case-insensitively.
                        if (whole.substring(0, 2).equalsIgnoreCase("G8")) {
                            final String actualLocalName = whole.substring(0, 22);
                            Log.d("JORDAN-SCAN", "Actual local name: " + actualLocalName);
                            handleScanName(device, actualLocalName);
                        } else {
                            // A bridge is recognised by its first three characters being BR5 or
                            // BR6 and characters 5 to 7 being one of two codes. The accepted codes
                            // depend on productModel: 001 or 998 for model 1, and 002 or 999
                            // otherwise.
                            if ((whole.substring(0, 3).equals("BR5") || whole.substring(0, 3).equals("BR6")) && (whole.substring(5, 8).equals("001") || (whole.substring(5, 8).equals("998")))) {
                                Log.d("JORDAN-BTD", "Bridge Found: " + whole);
                                // Only the first bridge seen is kept, so a later advertisement
                                // from another bridge does not replace it.
                                if (bridgeDevice == null) {
                                    bridgeDevice = device;
                                }
                            }
                        }
                    } else {
                        if (whole.substring(0, 2).equalsIgnoreCase("P8")) {
                            final String actualLocalName = whole.substring(0, 22);
                            Log.d("JORDAN-SCAN", "Actual local name: " + actualLocalName);
                            handleScanName(device, actualLocalName);
                        } else {
                            if ((whole.substring(0, 3).equals("BR5") || whole.substring(0, 3).equals("BR6")) && (whole.substring(5, 8).equals("002") || (whole.substring(5, 8).equals("999")))) {
                                Log.d("JORDAN-BTD", "Bridge Found: " + whole);
                                if (bridgeDevice == null) {
                                    bridgeDevice = device;
                                }
                            }
                        }
                    }
                }
            }
        };
        cookItems = new ArrayList<>();
        scannedNames = new ArrayList<>();
        scannedColorCodes = new ArrayList<>();
        scannedBatteries = new ArrayList<>();
        scannedMacs = new ArrayList<>();
        scannedTimestamps = new ArrayList<>();
        scannedDevices = new ArrayList<>();

        // cookItems was created just above and is still empty, so this sets the no-cook text.
        // refreshCookList replaces it once data arrives.
        if (cookItems.size() == 0) {
            statusText.setText("NO BBQ COOKING.\nYou can start a BBQ from the start menu.");
        } else {
            statusText.setText("NOW COOKING:");
        }

        setSupportActionBar(toolbar);
        toolbar.inflateMenu(R.menu.menu_first);
        toolbar.setOnMenuItemClickListener(onToolbarMenuClick);

        // The home button opens the drawer through the ActionBarDrawerToggle set up below, and the
        // title is hidden in favour of the toolbar's own layout.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setElevation(20);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navMenu = navigationView.getMenu();
        // The firmware-update drawer item starts hidden and disabled. The drawer-open callback
        // shows it only while FUEnable is 1.
        bridgeUpdateItem = navMenu.findItem(R.id.navigation_item_6);
        bridgeUpdateItem.setVisible(false);
        bridgeUpdateItem.setEnabled(false);

        // Starts true so the first refreshCookList that sees no bridge counts it as a change and
        // rebuilds the toolbar menu.
        nowCookingActive = true;
        xtenderAvailableCache = 0;

        if (roleState != 1) {
            masterSlaveText.setVisibility(View.INVISIBLE);
            connectionsText.setVisibility(View.INVISIBLE);
        }

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Marks the chosen item and closes the drawer before the target screen
                        // starts, so the drawer is shut when the user returns.
                        menuItem.setChecked(true);
                        int id = menuItem.getItemId();
                        drawerLayout.closeDrawers();

                        if (id == R.id.navigation_item_2) {
                            Intent intent = new Intent();
                            intent.setClass(FirstActivity.this, ActivityPastCook1.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else if(id == R.id.navigation_item_3) {
                            Intent intent = new Intent();
                            intent.setClass(FirstActivity.this, SettingsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else if (id == R.id.navigation_item_4) {
                            Intent intent = new Intent();
                            intent.setClass(FirstActivity.this, FaqActivity_3.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else if (id == R.id.navigation_item_5) {
                            // Passes whichever bridge the scan has found so far. This is null when
                            // no bridge advertisement has been heard since launch.
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("br600bt", bridgeDevice);
                            Intent intent2 = new Intent();
                            intent2.setClass(FirstActivity.this, MSSetupB2.class);
                            intent2.putExtras(bundle);
                            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent2);
                        } else if (id == R.id.navigation_item_6) {// This option is active when update is prompted.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Same confirmation flow as the daily prompt. Yes reads the
                                    // bridge IP and version saved in preferences, clears FUEnable,
                                    // sends the upgrade request, hides this item and shows a
                                    // spinner. After five seconds FirmwareRetryRunnable asks
                                    // whether the bridge started downloading.
                                    new AlertDialog.Builder(FirstActivity.this)
                                            .setTitle("Bridge Firmware Update")
                                            .setMessage("New firmware version is available, do you want to update?")
                                            .setCancelable(false)
                                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    bridgeIp = prefs.getString("FUBridgeIp", "");
                                                    cloudFirmwareVersion = prefs.getString("FUCloudVersion", "");
                                                    prefs.edit().putInt("FUEnable", 0).apply();
                                                    postFirmwareUpgrade(bridgeIp, cloudFirmwareVersion);
                                                    bridgeUpdateItem.setVisible(false);
                                                    bridgeUpdateItem.setEnabled(false);
                                                    progressDialog = ProgressDialog.show(FirstActivity.this, null, "Bridge is updating...",true);
                                                    mainHandler.postDelayed(new FirmwareRetryRunnable(), 5000);
                                                }
                                            })
                                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    //Do nothing
                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                        return true;
                    }
                });

        // A null tint list keeps each menu icon's own colours instead of the default tint.
        navigationView.setItemIconTintList(null);

        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Re-reads FUEnable each time the drawer opens, so the update item reflects
                // whatever other components reported since the last opening. The title uses the
                // FirmwareVersion preference, defaulting to "1.0.0".
                int fuEnable = prefs.getInt("FUEnable", 0);
                final String title = "Bridge firmware " + prefs.getString("FirmwareVersion", "1.0.0") + " available.";
                if (fuEnable == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bridgeUpdateItem.setTitle(title);
                            bridgeUpdateItem.setVisible(true);
                            bridgeUpdateItem.setEnabled(true);
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //Hide the bridgeUpdate menu item
                            bridgeUpdateItem.setVisible(false);
                            bridgeUpdateItem.setEnabled(false);
                        }
                    });
                }
            }
        };

        //setting the actionbarToggle to drawer layout
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        //calling sync state is necessary or else the hamburger icon won't show up
        actionBarDrawerToggle.syncState();

        //END OF DRAWER MENU INIT

        onCookItemClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Three kinds of row share this handler and are told apart by name and recipe key:
                // the start-new-cook row, scanned probes whose name starts with G8 or P8, and
                // cooks loaded from recipe files.
                if (cookItems.get(position).getMeatName().equalsIgnoreCase("WannaStartANewCookForMeatProbe")) { //first list item clicked
                    Intent intent = new Intent(FirstActivity.this, ActivityNew1.class);
                    startActivity(intent);
                } else {
                    // Scanned-probe row: the 22-character advertised name is decoded field by
                    // field and the pairing screen ActivityNew3 is opened with the results.
                    if (cookItems.get(position).getMeatName().length() >= 2 && (cookItems.get(position).getMeatName().substring(0, 2).equals("G8") || cookItems.get(position).getMeatName().substring(0, 2).equals("P8"))) { //Go to add recipe 3
                        String scannedName = cookItems.get(position).getMeatName();
                        // These defaults stay in place when a digit fails to parse, because the
                        // catch blocks only print the stack trace.
                        int p8ModelType = 0;
                        int p8FirmwareVersion = 1;
                        // Character 7 is the colour code. It is stored with putInt, so 'C' arrives
                        // as its character code 67.
                        char colorCode = cookItems.get(position).getMeatName().charAt(7);
                        int p8BatteryType = 0;
                        try {
                            // Character 2 is the model digit, with 2 folded into 0. Character 3 is
                            // the battery-type digit. A non-digit throws NumberFormatException,
                            // leaving the battery type at 0.
                            p8ModelType = Integer.parseInt(scannedName.substring(2, 3));
                            if (p8ModelType == 2) {
                                p8ModelType = 0;
                            }
                            p8BatteryType = Integer.parseInt(scannedName.substring(3, 4));
                            Log.d("JORDAN-1", "Get from pairing: " + p8ModelType + " and " + p8BatteryType);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // nextInt(126) gives 0 to 125, so hostId runs 1 to 126, and udid runs 1 to
                        // 30. A new pair is drawn until no unfinished recipe in Recipe_all.json
                        // already uses it.
                        Random random = new Random();
                        int hostId = random.nextInt(126) + 1; //1 to 126
                        int udid = random.nextInt(30) + 1; //1 to 30
                        while (!isHostUdidAvailable(hostId, udid)) {
                            Log.d("JORDAN-1", "Invalid hostID and UDID! Generate a new one.");
                            hostId = random.nextInt(126) + 1; //1 to 126
                            udid = random.nextInt(30) + 1; //1 to 30
                        }

                        // Characters 12 to 18 are the seven-character field passed on as the
                        // probe's MAC. recordScannedProbe compares the same slice to tell probes
                        // apart.
                        String meatProbeMac = cookItems.get(position).getMeatName().substring(12, 12 + 7);
                        // Characters 19 to 21 give the battery voltage without the correction
                        // curve used for list display. For example "B25" gives 4.1 + 0.02 + 0.005
                        // = 4.125 V.
                        double bv = parseBatteryVoltage(cookItems.get(position).getMeatName().substring(19, 19 + 3));

                        int calcInitialInternal = 0;
                        try {
                            // Characters 4 and 5 are a two-digit temperature. A non-digit leaves
                            // 0, which skips the calibration below unless the ambient offset is
                            // non-zero.
                            calcInitialInternal = Integer.parseInt(cookItems.get(position).getMeatName().substring(4, 4 + 2));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // The ambient reading is taken from the raw internal value before
                        // calibration changes it. For example raw 23 with character 'B' (11) gives
                        // 34.
                        int calcInitialAmbient = calcInitialInternal + decodeRecipeChar(cookItems.get(position).getMeatName().charAt(6));

                        try {
                            // Character 21 is the firmware version. A digit parses directly, 'A'
                            // to 'F' map to 10 to 15, and any other character leaves the default
                            // 1.
                            p8FirmwareVersion = Integer.parseInt(cookItems.get(position).getMeatName().substring(21, 22));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            if (cookItems.get(position).getMeatName().charAt(21) == 'A') {
                                p8FirmwareVersion = 10;
                            } else if (cookItems.get(position).getMeatName().charAt(21) == 'B') {
                                p8FirmwareVersion = 11;
                            } else if (cookItems.get(position).getMeatName().charAt(21) == 'C') {
                                p8FirmwareVersion = 12;
                            } else if (cookItems.get(position).getMeatName().charAt(21) == 'D') {
                                p8FirmwareVersion = 13;
                            } else if (cookItems.get(position).getMeatName().charAt(21) == 'E') {
                                p8FirmwareVersion = 14;
                            } else if (cookItems.get(position).getMeatName().charAt(21) == 'F') {
                                p8FirmwareVersion = 15;
                            }
                        }
                        // ca1 to ca4 pass the raw character codes of characters 8 to 11 unchanged,
                        // while the calibration below decodes the same characters into offsets.
                        int ca1 = cookItems.get(position).getMeatName().charAt(8);
                        int ca2 = cookItems.get(position).getMeatName().charAt(9);
                        int ca3 = cookItems.get(position).getMeatName().charAt(10);
                        int ca4 = cookItems.get(position).getMeatName().charAt(11);

                        Log.d("JORDAN-1a", "Initial internal (C): " + calcInitialInternal + ", Initial ambient (C): " + calcInitialAmbient);
                        // Calibration runs only when one reading is non-zero. An all-zero name
                        // keeps internal 0.
                        if (calcInitialInternal != 0 || calcInitialAmbient != 0) {
                            // Model 4 with firmware 4 or later decodes characters 8 to 11 with
                            // decodeCellChar, decodeAmbientChar and decodeSensorChar. The third
                            // and fourth codes are stored relative to the first and second.
                            if (p8ModelType == 4 && p8FirmwareVersion >= 4) {

                                int decodedOffset1 = decodeCellChar(cookItems.get(position).getMeatName().charAt(8));
                                int decodedOffset2 = decodeCellChar(cookItems.get(position).getMeatName().charAt(9));
                                int decodedOffset3 = decodedOffset1 + decodeAmbientChar(cookItems.get(position).getMeatName().charAt(10));
                                int decodedOffset4 = decodeSensorChar(cookItems.get(position).getMeatName().charAt(11)) + decodedOffset2;

                                double a = codeToOffset(decodedOffset1);
                                double b = codeToOffset(decodedOffset2);
                                double c = codeToOffset(decodedOffset3);
                                double d = codeToOffset(decodedOffset4);

                                // Linear correction from offsets a and c: 35 * (raw - 35 - a) /
                                // (35 + c - a) + 35. With a = c = 0 the raw value is kept. With
                                // raw 50, a = 1 and c = 2 it gives 35 * 14 / 36 + 35 = 48.6,
                                // truncated to 48.
                                calcInitialInternal = (int) (35 * (calcInitialInternal - 35 - a) / (70 + c - 35 - a) + 35);
                            } else {
                                // Older models decode each character with decodeOffsetChar.
                                // Whether character 11 is '0' or not, the same formula uses only a
                                // and c.
                                if (cookItems.get(position).getMeatName().charAt(11) == '0') {
                                    double a = decodeOffsetChar(cookItems.get(position).getMeatName().charAt(8));
                                    double b = decodeOffsetChar(cookItems.get(position).getMeatName().charAt(9));
                                    double c = decodeOffsetChar(cookItems.get(position).getMeatName().charAt(10));
                                    calcInitialInternal = (int) (35 * (calcInitialInternal - 35 - a) / (70 + c - 35 - a) + 35);
                                } else {
                                    double a = decodeOffsetChar(cookItems.get(position).getMeatName().charAt(8));
                                    double b = decodeOffsetChar(cookItems.get(position).getMeatName().charAt(9));
                                    double c = decodeOffsetChar(cookItems.get(position).getMeatName().charAt(10));
                                    double d = decodeOffsetChar(cookItems.get(position).getMeatName().charAt(11));
                                    calcInitialInternal = (int) (35 * (calcInitialInternal - 35 - a) / (70 + c - 35 - a) + 35);
                                }
                            }
                        }
                        Log.d("JORDAN-1", "Initial internal (C): " + calcInitialInternal + ", Initial ambient (C): " + calcInitialAmbient);
                        Log.d("JORDAN-K", "k1: " + ca1 + ", k2: " + ca2 + ", k3: " + ca3 + ", k4: " + ca4);
                        Intent intent;
                        Bundle bundle;
                        intent = new Intent();
                        bundle = new Bundle();
                        bundle.putInt("hostid", hostId);
                        bundle.putInt("udid", udid);
                        bundle.putInt("p8ModelType", p8ModelType);
                        bundle.putInt("p8BattType", p8BatteryType);
                        bundle.putInt("colorCode", colorCode);
                        bundle.putInt("initInternal", calcInitialInternal);
                        bundle.putInt("initAmbient", calcInitialAmbient);
                        bundle.putInt("ca1", ca1);
                        bundle.putInt("ca2", ca2);
                        bundle.putInt("ca3", ca3);
                        bundle.putInt("ca4", ca4);
                        bundle.putInt("P8FirmwareVersion", p8FirmwareVersion);
                        bundle.putDouble("BatteryVol", bv);
                        bundle.putString("MeatProbeMac", meatProbeMac);
                        // Reads scannedDevices under the same lock the scan thread uses. position
                        // is the adapter index, which duplicateFirstDevice aligns with device
                        // indexes when the start-new-cook row sits at position 0.
                        synchronized (FirstActivity.this) {
                            bundle.putParcelable("SelectedBtDevice", scannedDevices.get(position));
                        }
                        intent.setClass(FirstActivity.this, ActivityNew3.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        // Keys longer than five characters open the chart screen with the latest
                        // battery data. Shorter keys restart pairing from the settings saved for
                        // that recipe.
                        if(cookItems.get(position).getRecipeKey().length() > 5) {
                            double batteryVoltage = 0D;
                            int batteryPercentage = 0;
                            int inChargerFlag = 1;

                            // Each recipe has its own external files directory named by its key,
                            // holding RecipeVersion.json and related files.
                            File rootDir = getApplicationContext().getExternalFilesDir(cookItems.get(position).getRecipeKey());
                            File recipeVersionFile = new File(rootDir, "RecipeVersion.json");
                            if (recipeVersionFile.exists()) {
                                // The buffer is sized to the file length and filled by one read
                                // call, then decoded as a JSON object.
                                byte[] recipeVersionFileBytes = new byte[(int) recipeVersionFile.length()];
                                try {
                                    FileInputStream fis = new FileInputStream(recipeVersionFile);
                                    fis.read(recipeVersionFileBytes);
                                    fis.close();

                                    String recipeVersionFileString = new String(recipeVersionFileBytes);
                                    JSONObject jsonR = new JSONObject(recipeVersionFileString);

                                    batteryVoltage = Double.parseDouble(jsonR.getString("BatteryVoltage"));
                                    // voltageToPercent gets the stored voltage without
                                    // correctVoltageCurve, so the chart screen sees the raw
                                    // percentage. A missing or bad file leaves voltage 0 and
                                    // percentage 0.
                                    batteryPercentage = voltageToPercent(batteryVoltage);
                                    // Files without InChargerFlag are treated the same as a flag
                                    // of 1.
                                    if (jsonR.has("InChargerFlag")) {
                                        inChargerFlag = jsonR.getInt("InChargerFlag");
                                    } else {
                                        inChargerFlag = 1;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("meatname", cookItems.get(position).getMeatName());
                            bundle.putDouble("currentairtemp", cookItems.get(position).getCurrentAirTemp());
                            bundle.putDouble("currentinternaltemp", cookItems.get(position).getCurrentInternalTemp());
                            bundle.putInt("targetairtemp", cookItems.get(position).getTargetAirTemp());
                            bundle.putInt("targetinternaltemp", cookItems.get(position).getTargetInternalTemp());
                            bundle.putString("timeelapsed", cookItems.get(position).getTimeElapsed());
                            bundle.putString("timeremaining", cookItems.get(position).getTimeRemaining());
                            bundle.putString("recipekey", cookItems.get(position).getRecipeKey());
                            bundle.putInt("recordsource", cookItems.get(position).getRecordSource());
                            bundle.putDouble("battVoltage", batteryVoltage);
                            bundle.putInt("inChargeFlag", inChargerFlag);
                            // The chart screen receives a fixed signal value of 0 from this path.
                            bundle.putInt("bleRssi", 0);
                            bundle.putInt("batteryPercentage", batteryPercentage);
                            bundle.putInt("SyncCloud", cookItems.get(position).getSyncCloud());

                            Intent intent = new Intent(FirstActivity.this, ActivityShowChart1.class);
                            intent.putExtras(bundle);
                            startActivity(intent);

                        } else {
                            // Defaults used when RecipeSetting.json is missing or lacks a field:
                            // model 4, colour 15 and battery type 0.
                            int p8ModelType = 4;
                            int colorCode = 15;
                            int p8BatteryType = 0;

                            // The first four characters of the short key are two hex bytes. "1A05"
                            // gives hostId 26 and udid 5, and a non-hex character throws
                            // NumberFormatException here.
                            int hostId = Integer.parseInt(cookItems.get(position).getRecipeKey().substring(0, 2), 16); //1 to 126
                            int udid = Integer.parseInt(cookItems.get(position).getRecipeKey().substring(2, 4), 16); //1 to 30

                            int initialInternal = 0;
                            int initialAmbient = 0;

                            int internalTempUnit = 0;
                            // 63 is the default for all four temperature settings.
                            // encodeCombinedCode and encodeCombinedCodeB also return 48 when their
                            // first argument is 63.
                            int minHoldingTemp = 63;
                            int ambientHighTemp = 63;
                            int internalTargetTemp = 63;
                            int ambientTargetTemp = 63;

                            double bv = 4.3;

                            File rootDir = getApplicationContext().getExternalFilesDir(cookItems.get(position).getRecipeKey());
                            File recipeSettingFile = new File(rootDir, "RecipeSetting.json");
                            if (recipeSettingFile.exists() && recipeSettingFile.length() > 0) {
                                byte[] recipeSettingFileBytes = new byte[(int) recipeSettingFile.length()];
                                try {
                                    FileInputStream fis = new FileInputStream(recipeSettingFile);
                                    fis.read(recipeSettingFileBytes);
                                    fis.close();

                                    String recipeSettingFileString = new String(recipeSettingFileBytes);
                                    JSONObject jsonR = new JSONObject(recipeSettingFileString);
                                    if (jsonR.has("ModelType")) {
                                        p8ModelType = jsonR.getInt("ModelType");
                                    }
                                    if (jsonR.has("BatteryType")) {
                                        p8BatteryType = jsonR.getInt("BatteryType");
                                    }
                                    if (jsonR.has("TemperatureUnit")) {
                                        // A TemperatureUnit of 1 makes the initial readings below
                                        // go through Fahrenheit-to-Celsius conversion.
                                        internalTempUnit = jsonR.getInt("TemperatureUnit");
                                    }
                                    if (jsonR.has("InternalLow")) {
                                        minHoldingTemp = jsonR.getInt("InternalLow");
                                    }
                                    if (jsonR.has("ExternalLow")) {
                                        ambientHighTemp = jsonR.getInt("ExternalLow");
                                    }
                                    if (jsonR.has("InternalHigh")) {
                                        internalTargetTemp = jsonR.getInt("InternalHigh");
                                    }
                                    if (jsonR.has("ExternalHigh")) {
                                        ambientTargetTemp = jsonR.getInt("ExternalHigh");
                                    }
                                    // A file without ColorCode falls back to 15, the same value
                                    // hexDigitValue and colorCodeFromChar use for unknown codes.
                                    if (jsonR.has("ColorCode")) {
                                        colorCode = jsonR.getInt("ColorCode");
                                    } else {
                                        colorCode = 15;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.d("JORDAN-1", "Setting from cloud not found.");
                            }

                            rootDir = getApplicationContext().getExternalFilesDir(cookItems.get(position).getRecipeKey());
                            recipeSettingFile = new File(rootDir, "RecipeVersion.json");
                            if (recipeSettingFile.exists() && recipeSettingFile.length() > 0) {
                                byte[] recipeSettingFileBytes = new byte[(int) recipeSettingFile.length()];
                                try {
                                    FileInputStream fis = new FileInputStream(recipeSettingFile);
                                    fis.read(recipeSettingFileBytes);
                                    fis.close();

                                    String recipeSettingFileString = new String(recipeSettingFileBytes);
                                    JSONObject jsonR = new JSONObject(recipeSettingFileString);
                                    if (jsonR.has("InternalDetailInfo")) {
                                        JSONArray jsonArrayInternal = jsonR.getJSONArray("InternalDetailInfo");
                                        // Only the first internal sample is used as the initial
                                        // reading, truncated to int. In unit 1 it is converted
                                        // with integer math, so 212 becomes (212 - 32) * 5 / 9 =
                                        // 100.
                                        initialInternal = (int) Double.parseDouble(jsonArrayInternal.getJSONObject(0).getString("InternalTemperature"));
                                        if (internalTempUnit == 1) {
                                            initialInternal = (initialInternal - 32) * 5 / 9;
                                        }
                                    }
                                    if (jsonR.has("ExternalDetailInfo")) {
                                        JSONArray jsonArrayExternal = jsonR.getJSONArray("ExternalDetailInfo");
                                        initialAmbient = (int) Double.parseDouble(jsonArrayExternal.getJSONObject(0).getString("AirTemperature"));
                                        if (internalTempUnit == 1) {
                                            initialAmbient = (initialAmbient - 32) * 5 / 9;
                                        }
                                    }
                                    if (jsonR.has("BatteryVoltage")) {
                                        // Replaces the 4.3 V default when the version file records
                                        // a voltage.
                                        bv = Double.parseDouble(jsonR.getString("BatteryVoltage"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.d("JORDAN-1", "Setting from cloud not found.");
                                initialInternal = 0;
                            }

                            int ca1, ca2, ca3, ca4;
                            // Model 3 encodes each setting on its own with encodeOffsetCode. Other
                            // models encode the first two alone and the last two as sums with
                            // their paired low settings.
                            if (p8ModelType == 3) {
                                ca1 = encodeOffsetCode(minHoldingTemp);
                                ca2 = encodeOffsetCode(ambientHighTemp);
                                ca3 = encodeOffsetCode(internalTargetTemp);
                                ca4 = encodeOffsetCode(ambientTargetTemp);
                            } else {
                                ca1 = encodeOffsetCode(minHoldingTemp);
                                ca2 = encodeOffsetCode(ambientHighTemp);
                                ca3 = encodeCombinedCode(minHoldingTemp, internalTargetTemp);
                                ca4 = encodeCombinedCodeB(ambientHighTemp, ambientTargetTemp);
                            }

                            Intent intent;
                            Bundle bundle;
                            intent = new Intent();
                            bundle = new Bundle();
                            bundle.putInt("hostid", hostId);
                            bundle.putInt("udid", udid);
                            bundle.putInt("p8ModelType", p8ModelType);
                            bundle.putInt("p8BattType", p8BatteryType);
                            // Adds 65 so the colour is sent as a character code like the scanned
                            // branch: 2 becomes 67 ('C') and 15 becomes 80 ('P').
                            bundle.putInt("colorCode", colorCode + 65);
                            bundle.putInt("initInternal", initialInternal);
                            bundle.putInt("initAmbient", initialAmbient);
                            bundle.putInt("ca1", ca1);
                            bundle.putInt("ca2", ca2);
                            bundle.putInt("ca3", ca3);
                            bundle.putInt("ca4", ca4);
                            bundle.putInt("P8FirmwareVersion", 1);
                            bundle.putDouble("BatteryVol", bv);
                            // The short recipe key fills the MAC field, and the device is null, so
                            // the pairing screen starts with no Bluetooth device from this path.
                            bundle.putString("MeatProbeMac", cookItems.get(position).getRecipeKey());
                            bundle.putParcelable("SelectedBtDevice", null);
                            intent.setClass(FirstActivity.this, ActivityNew3.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }

                    }
                }
            }
        };

        onCookItemLongClick = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long-press reads the key and name first because the dialogs' buttons run later
                // and capture them as finals.
                final String recipeKey = cookItems.get(position).getRecipeKey();
                final String cookName = cookItems.get(position).getMeatName();


                // && binds tighter than ||, so the test is: a name starting with G8 or P8, or any
                // name containing the start-new-cook marker. Both kinds of row ignore long
                // presses.
                if (cookName.length() >= 2 && (cookName.substring(0, 2).equals("G8") || cookName.substring(0, 2).equals("P8")) || cookName.contains("WannaStartANewCookForMeatProbe")) {
                    // Scanned probes and the start-new-cook row are ignored.
                } else {
                    // Long keys are offered a move to past cooks, which broadcasts opcode 22.
                    // Short keys are offered deletion, which broadcasts opcode 33. Either way, the
                    // receiving service does the work.
                    if(recipeKey.length() > 5) {
                        new AlertDialog.Builder(FirstActivity.this)
                                .setTitle("Past Cooks")
                                .setMessage("Move " + cookName + " to Past Cooks?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        broadcastMoveToHistory(recipeKey);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //Do nothing
                                    }
                                })
                                .show();
                    } else {
                        new AlertDialog.Builder(FirstActivity.this)
                                .setTitle("Delete Cook")
                                .setMessage("Delete " + cookName + " ?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        broadcastDeleteRecipe(recipeKey);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //Do nothing
                                    }
                                })
                                .show();
                    }
                }
                return true;
            }
        };

        // The adapter keeps the cookItems reference, so later clear and add calls on that list
        // followed by notifyDataSetChanged update the view without a new adapter.
        cookListAdapter = new ProbeListAdapter(this, cookItems, temperatureUnit);
        cookListView.setAdapter(cookListAdapter);

        cookListView.setOnItemClickListener(onCookItemClick);
        cookListView.setOnItemLongClickListener(onCookItemLongClick);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Overwrites the stored account and password with the sentinel string that
                // WifiStateReceiver and onResume's defaults treat as no login, resets identity,
                // name and account type, then opens WCSetActivity.
                prefs.edit().putString("userAccount", "MeatStickUserDoesNotLogin").apply();
                prefs.edit().putString("userPassword", "MeatStickUserDoesNotLogin").apply();
                prefs.edit().putBoolean("dontAskForLogin", false).apply();
                prefs.edit().putString("userIdentify", "0").apply(); //default is admin
                prefs.edit().putString("userName", "---").apply(); //default is null
                prefs.edit().putInt("userAccountType", -1).apply();
                startActivity(new Intent(FirstActivity.this, WCSetActivity.class));
            }
        });

        // The first header view of the navigation drawer opens the login screen when tapped.
        navigationView.getHeaderView(0).setOnClickListener(new View.OnClickListener() { // the account shown there
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FirstActivity.this, LoginActivity_n1.class));
            }
        });

        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        // In power-saving mode no scan loop runs from onResume, so a pull starts a
                        // single scan lasting ACTIVE_SCAN_PERIOD. Otherwise the loop is already
                        // scanning, and the pull only clears stale probes and rebuilds.
                        if (appPowerSavingMode) {
                            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                                Toast.makeText(FirstActivity.this, "BLE is not supported!", Toast.LENGTH_SHORT).show();
                            } else {
                                final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                                bluetoothAdapter = bluetoothManager.getAdapter();
                                if (bluetoothAdapter == null) {
                                    Toast.makeText(FirstActivity.this, "Bluetooth is not supported!", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (bluetoothAdapter.isEnabled()) {
                                        if (!isScanning) {
                                            // Tapping is disabled while the scanned lists are
                                            // refilled, so a tap cannot reach the handlers
                                            // mid-scan. The end-of-scan task attaches both
                                            // listeners again.
                                            cookListView.setOnItemClickListener(null);
                                            cookListView.setOnItemLongClickListener(null);
                                            isScanning = true;
                                            synchronized (FirstActivity.this) {
                                                scannedNames.clear();
                                                scannedColorCodes.clear();
                                                scannedBatteries.clear();
                                                scannedMacs.clear();
                                                scannedTimestamps.clear();
                                                scannedDevices.clear();
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(FirstActivity.this, "Scanning for " + productName + "...", Toast.LENGTH_SHORT).show();
                                                    lastRefreshTick = (int) (System.currentTimeMillis() / 500 - TICK_BASE);
                                                    refreshCookList();
                                                }
                                            });
                                            setLeScanEnabled(true);
                                            mainHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Runs only if the scan is still marked active.
                                                    // onPause sets isScanning false and also removes
                                                    // this task from mainHandler.
                                                    if (isScanning) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(FirstActivity.this, "Scan for " + productName + " completed.", Toast.LENGTH_SHORT).show();
                                                                swipeRefresh.setRefreshing(false);
                                                                cookListView.setOnItemClickListener(onCookItemClick);
                                                                cookListView.setOnItemLongClickListener(onCookItemLongClick);
                                                                isScanning = false;
                                                                setLeScanEnabled(false);
                                                                lastRefreshTick = (int) (System.currentTimeMillis() / 500 - TICK_BASE);
                                                                refreshCookList();
                                                            }
                                                        });
                                                    }
                                                }
                                            }, ACTIVE_SCAN_PERIOD);
                                        }
                                    } else {
                                        // With Bluetooth off, no scan is started. The spinner is
                                        // cleared and the list rebuilt after two seconds.
                                        mainHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        swipeRefresh.setRefreshing(false);
                                                        lastRefreshTick = (int) (System.currentTimeMillis() / 500 - TICK_BASE);
                                                        refreshCookList();
                                                    }
                                                });
                                            }
                                        }, 2000);
                                    }
                                }
                            }
                        } else {
                            synchronized (FirstActivity.this) {
                                scannedNames.clear();
                                scannedColorCodes.clear();
                                scannedBatteries.clear();
                                scannedMacs.clear();
                                scannedTimestamps.clear();
                                scannedDevices.clear();
                            }
                            lastRefreshTick = (int) (System.currentTimeMillis() / 500 - TICK_BASE);
                            refreshCookList();

                            // The spinner stays visible for three seconds after the immediate
                            // rebuild, then is cleared.
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            swipeRefresh.setRefreshing(false);
                                        }
                                    });
                                }
                            }, 3000);
                        }
                                // Every pull, whichever branch ran, broadcasts opcode 99 on the
                                // service operation action.
                                Intent intent = new Intent(serviceOperationAction);
                                Bundle appBundle = new Bundle();
                                appBundle.putInt("opcode", 99);
                                intent.putExtras(appBundle);
                                sendBroadcast(intent);
                    }
                }
        );

        applyRecipeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the scanned lists on an applied recipe removes probes that may
                        // now belong to a cook. The next scan adds back those that are still free.
                        synchronized (FirstActivity.this) {
                            scannedNames.clear();
                            scannedColorCodes.clear();
                            scannedBatteries.clear();
                            scannedMacs.clear();
                            scannedTimestamps.clear();
                            scannedDevices.clear();
                        }
                        lastRefreshTick = (int) (System.currentTimeMillis() / 500 - TICK_BASE);
                        refreshCookList();
                    }
                });
            }
        };

        modifySettingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lastRefreshTick = (int) (System.currentTimeMillis() / 500 - TICK_BASE);
                        refreshCookList();
                    }
                });
            }
        };

        getNowCookingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Refreshes only when the half-second tick differs from the last refresh,
                        // so bursts of this broadcast cause at most one rebuild per tick.
                        if (lastRefreshTick != (int) (System.currentTimeMillis() / 500 - TICK_BASE)) {
                            lastRefreshTick = (int) (System.currentTimeMillis() / 500 - TICK_BASE);
                            refreshCookList();
                        }
                    }
                });

                // Updates the label from the isMaster preference on each broadcast. Receivers
                // registered without a handler run on the main thread, so the direct setText is
                // allowed.
                if (prefs.getBoolean("isMaster", false)) {
                    masterSlaveText.setText("Master");
                } else {
                    masterSlaveText.setText("Slave");
                }
            }
        };

        damageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!noSignalShown) {
                            // Shows the full-screen no-signal popup once. Later broadcasts do
                            // nothing until a back press dismisses it and clears noSignalShown.
                            noSignalPopup.showAtLocation(popUpView2, Gravity.CENTER, 0, 0);
                            noSignalShown = true;
                        }
                    }
                });

            }
        };

        connectionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is checked again even though the filter only matches
                // connectionsAction. The connections string from the extras becomes the label
                // text.
                if (intent.getAction().equals(connectionsAction)) {
                    Bundle bundle = intent.getExtras();
                    String c = bundle.getString("connections");
                    connectionsText.setText(c);
                }
            }
        };

        switchOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Closes this task entirely when the switch-off broadcast arrives.
                finishAndRemoveTask();
            }
        };

        noSignalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only clears the FirstTimeNoSignal flag after the first no-signal broadcast.
                // Later ones leave the preference as is.
                if (prefs.getBoolean("FirstTimeNoSignal", true)) {
                    prefs.edit().putBoolean("FirstTimeNoSignal", false).apply();
                }
            }
        };

        File rootDir = getApplicationContext().getExternalFilesDir(null);

        File deletedRecipesFile = new File(rootDir, "deletedRecipes.json");
        // Creates deletedRecipes.json with an empty "Recipe" array when the file is absent or
        // empty, written in two parts that join into one valid JSON object.
        if (!deletedRecipesFile.exists() || deletedRecipesFile.length() == 0) {
            try {
                FileOutputStream fos = new FileOutputStream(deletedRecipesFile);
                String contentToWrite = "{\n\t\"Recipe\":[\n";
                byte[] data = contentToWrite.getBytes();
                fos.write(data);
                contentToWrite = "\t]\n}";
                data = contentToWrite.getBytes();
                fos.write(data);
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        rootDir = getApplicationContext().getExternalFilesDir(null);

        File warningSentFile = new File(rootDir, "WarningSent.json");
        // WarningSent.json gets the same empty "Recipe" skeleton under the same condition, so
        // readers can always parse it as an object with an array.
        if (!warningSentFile.exists() || warningSentFile.length() == 0) {
            try {
                FileOutputStream fos = new FileOutputStream(warningSentFile);
                String contentToWrite = "{\n\t\"Recipe\":[\n";
                byte[] data = contentToWrite.getBytes();
                fos.write(data);
                contentToWrite = "\t]\n}";
                data = contentToWrite.getBytes();
                fos.write(data);
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Marks ExtenderService as not running at each creation of this screen, before onResume
        // may start it again.
        ExtenderService.setRunning(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the login-prompt, firmware and extender flags so the next launch starts from
        // defaults, then stops the recipe service and drops any queued tasks.
        prefs.edit().putBoolean("dontAskForLogin", false).apply();
        prefs.edit().putInt("FUEnable", 0).apply();
        prefs.edit().putInt("XtenderAvailable", 0).apply();
        stopService(new Intent(FirstActivity.this, GetNowCookingService.class));
        mainHandler.removeCallbacksAndMessages(null);

    }

    /**
     * Re-reads preferences, rebuilds the adapter, checks Bluetooth, and starts scanning and
     * services. Then it registers the receivers, prompts for firmware and location, and starts a
     * Wi-Fi scan.
     */
    @Override
    public void onResume() {
        super.onResume();

        isResumed = true;
        // Resets the count that startScanLoop checks, so each resume begins a fresh run of the
        // scan loop.
        scanResultCount = 0;
        // onPause drops a pending firmware check, so one is posted again while its dialog shows.
        if (progressDialog != null && progressDialog.isShowing()) {
            // A five-second delay like the one used when the update was first confirmed.
            mainHandler.postDelayed(new FirmwareRetryRunnable(), 5000);
        }

        // Both display preferences are read on every resume, so changes made in settings apply
        // when the user returns.
        keepScreenOn = prefs.getBoolean("screenOnDuringCook", true);
        appPowerSavingMode = prefs.getBoolean("appPowerSavingMode", false);

        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (prefs.getBoolean("PopUpSetupBridgeAfterGuide", false)) {
            prefs.edit().putBoolean("PopUpSetupBridgeAfterGuide", false).apply();
        }
        temperatureUnit = prefs.getInt("temperatureunit", 1);

        // A new adapter is built so a temperature unit changed in settings takes effect, still
        // backed by the same cookItems list.
        cookListAdapter = new ProbeListAdapter(this, cookItems, temperatureUnit);
        cookListView.setAdapter(cookListAdapter);



        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE is not supported!", Toast.LENGTH_SHORT).show();
            // Without BLE hardware, the recipe service is still started, so cooks from other
            // sources keep updating.
            startService(new Intent(FirstActivity.this, GetNowCookingService.class));
        } else {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            leScanner = bluetoothAdapter.getBluetoothLeScanner();

            if (bluetoothAdapter == null) {
                Toast.makeText(this, "Bluetooth is not supported!", Toast.LENGTH_SHORT).show();
                startService(new Intent(FirstActivity.this, GetNowCookingService.class));
            } else if (!bluetoothAdapter.isEnabled()) {
                new AlertDialog.Builder(this)
                        .setTitle(productName + " will not work without Bluetooth.")
                        .setMessage("Please enable Bluetooth to continue.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Turns the adapter on directly, then after 3.5 seconds relaunches
                                // this activity with REORDER_TO_FRONT, so the existing instance
                                // resumes and finds Bluetooth enabled.
                                bluetoothAdapter.enable();
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        restartSelf();
                                    }
                                }, 3500);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Do nothing
                            }
                        })
                        .show();
                // The service starts while the dialog is still open, whichever button the user
                // picks.
                startService(new Intent(FirstActivity.this, GetNowCookingService.class));
            } else {
                Log.d("JORDAN-SCAN", "app_mode: " + appPowerSavingMode + ", ps800_scanning: " + isScanning);
                // Outside power-saving mode the scanned lists are cleared and the scan loop
                // starts. In power-saving mode scanning waits for a pull to refresh.
                if (!appPowerSavingMode) {
                    synchronized (FirstActivity.this) {
                        scannedNames.clear();
                        scannedColorCodes.clear();
                        scannedBatteries.clear();
                        scannedMacs.clear();
                        scannedTimestamps.clear();
                        scannedDevices.clear();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FirstActivity.this, "Scanning for " + productName + "...", Toast.LENGTH_SHORT).show();
                        }
                    });
                    startScanLoop();
                }
                startService(new Intent(FirstActivity.this, GetNowCookingService.class));
            }
        }

        userAccount = prefs.getString("userAccount", "MeatStickUserDoesNotLogin");
        userPassword = prefs.getString("userPassword", "MeatStickUserDoesNotLogin");
        dontAskForLogin = prefs.getBoolean("dontAskForLogin", false);
        resumeFromAddRecipe = prefs.getBoolean("resumeFromAddRecipe", false);
        userIdentity = prefs.getString("userIdentify", "0"); //default is admin
        userName = prefs.getString("userName", "---");
        int loginStatus = prefs.getInt("userAccountType", -1);

        View header = navigationView.getHeaderView(0);
        TextView text = (TextView) header.findViewById(R.id.nav_header_name);
        TextView displayName = (TextView) header.findViewById(R.id.nav_header_name2);
        // An account type of -1 means no login, so both header lines are blanked. Otherwise they
        // show the stored name and account.
        if (loginStatus == -1) {
            text.setText("");
            displayName.setText("");
        } else {
            text.setText("" + userName);
            displayName.setText("" + userAccount);
        }

        temperatureUnit = prefs.getInt("temperatureunit", 1);

        // The flag is read into resumeFromAddRecipe above and then cleared, so it applies to one
        // resume only.
        prefs.edit().putBoolean("resumeFromAddRecipe", false).apply();

        // Registers eight receivers. onPause unregisters the same eight, so each is active only
        // while the screen is in the foreground.
        registerReceiver(wifiStateReceiver, wifiIntentFilter);
        registerReceiver(applyRecipeReceiver, new IntentFilter(applyRecipeAction));
        registerReceiver(modifySettingReceiver, new IntentFilter(modifySettingAction));
        registerReceiver(getNowCookingReceiver, new IntentFilter(getNowCookingAction));
        registerReceiver(damageReceiver, new IntentFilter(damageAction));
        registerReceiver(connectionsReceiver, new IntentFilter(connectionsAction));
        registerReceiver(switchOffReceiver, new IntentFilter(switchOffAction));
        registerReceiver(noSignalReceiver, new IntentFilter(noSignalAction));

        File rootDir;
        rootDir = getApplicationContext().getExternalFilesDir(null);
        File recordSourceFile = new File(rootDir, "RecordSource.json");
        // Creates RecordSource.json with an empty "Sources" array when it is missing or empty.
        if (!recordSourceFile.exists() || recordSourceFile.length() == 0) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(recordSourceFile);
                String contentToWrite = "{\n\t\"Sources\":[\n\t]\n}";
                fos.write(contentToWrite.getBytes());
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.d("JORDAN", "File not found: RecordSource.json");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("JORDAN", "File write error: RecordSource.json");
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lastRefreshTick = (int) (System.currentTimeMillis() / 500 - TICK_BASE);
                refreshCookList();
            }
        });
        extenderEnabled = prefs.getBoolean("extenderEnabled", true);

        // Writes true back after reading it, so the read just below and WifiStateReceiver's read
        // both see true from here on.
        prefs.edit().putBoolean("extenderEnabled", true).apply();
        SyncRecipeService.setOnSyncCompleteListener(new SyncCompleteListener() {
        });

        // getNetworkType returns 1 for Wi-Fi and 2 for mobile, so the extender, TCP and sync
        // services start only when one of those is the active network.
        if (getNetworkType() != -1 && getNetworkType() != 0) {// 1 is wifi, 2 is mobile
            extenderEnabled = prefs.getBoolean("extenderEnabled", true);
            if (extenderEnabled) {
                startService(new Intent(FirstActivity.this, ExtenderService.class));
                startService(new Intent(FirstActivity.this, TCPConnectService.class));
                startService(new Intent(FirstActivity.this, SyncRecipeService.class));
            }
        }

        //Prompt firmware upgrade if FUEnabled is 1 but no notification for today.
        if (!firmwarePromptShown) {
            int fuEnable = prefs.getInt("FUEnable", 0);
            String latestFirmwareAlertDate = prefs.getString("LatestFirmwareAlertDate", "2007/01/01");
            Calendar cal = Calendar.getInstance();
            // Builds today as year/month/day, with the month counted from 1 and no zero padding.
            // It matches the format stored below, so the prompt appears at most once per calendar
            // day.
            final String todayDate = "" + cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH);
            // This local reads the live bridge state and hides the field of the same name. The
            // prompt needs the bridge to be connected.
            boolean nowCookingActive = GetNowCookingService.isBridgeConnected();
            if (fuEnable == 1 && nowCookingActive && !latestFirmwareAlertDate.equalsIgnoreCase(todayDate)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        firmwarePromptShown = true;
                        prefs.edit().putString("LatestFirmwareAlertDate", todayDate).apply();
                        new AlertDialog.Builder(FirstActivity.this)
                                .setTitle("Bridge Firmware Update")
                                .setMessage("New firmware version is available, do you want to update?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        bridgeIp = prefs.getString("FUBridgeIp", "");
                                        cloudFirmwareVersion = prefs.getString("FUCloudVersion", "");
                                        prefs.edit().putInt("FUEnable", 0).apply();
                                        postFirmwareUpgrade(bridgeIp, cloudFirmwareVersion);
                                        bridgeUpdateItem.setVisible(false);
                                        bridgeUpdateItem.setEnabled(false);
                                        progressDialog = ProgressDialog.show(FirstActivity.this, null, "Bridge is updating...",true);
                                        mainHandler.postDelayed(new FirmwareRetryRunnable(), 5000);
                                        // Cleared after the update starts so a later resume or
                                        // refresh may show the prompt again on another day.
                                        firmwarePromptShown = false;
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        firmwarePromptShown = false;
                                    }
                                })
                                .show();
                    }
                });
            }
        }

        // Prompt user to enable location if not enabled.
        boolean gps_enabled = false, network_enabled = false;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Each provider check is wrapped on its own, so an exception from one leaves that flag
            // false without skipping the other.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        // Prompts only when both GPS and network location are off. Either one being on is enough
        // to skip the dialog.
        if(!gps_enabled && !network_enabled) {
            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Enable your location services");
            dialog.setMessage("Please enable your location services as it is required to view your Roastlys.");
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                }
            });
            dialog.show();
        }

        // Starting a Wi-Fi scan leads to SCAN_RESULTS_AVAILABLE_ACTION, which WifiStateReceiver
        // uses to detect an unconfigured bridge.
        if (wifiManager.isWifiEnabled()) {
            wifiManager.startScan();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        swipeRefresh.setRefreshing(false);
        // Stops the scanner before unregistering, so no callbacks arrive for a paused screen.
        // MSFoundInNowCooking is reset for the next session.
        setLeScanEnabled(false);
        isScanning = false;
        prefs.edit().putInt("MSFoundInNowCooking", 0).apply();


        try {
            unregisterReceiver(wifiStateReceiver);
            unregisterReceiver(applyRecipeReceiver);
            unregisterReceiver(modifySettingReceiver);
            unregisterReceiver(getNowCookingReceiver);
            unregisterReceiver(damageReceiver);
            unregisterReceiver(connectionsReceiver);
            unregisterReceiver(switchOffReceiver);
            unregisterReceiver(noSignalReceiver);
        } catch (IllegalArgumentException e) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The catch logs it instead of crashing the pause.
            Log.d("Jordan", "The receiver has been unregistered. It is unregistered again and therefore throws exception here.");
            e.printStackTrace();
        }

        scanPopup.dismiss();
        // Drops every queued task: the scan loop, any pending end of scan, firmware retries and
        // the back-press reset. onResume restarts the loop and re-posts a retry if the update
        // spinner is still showing.
        mainHandler.removeCallbacksAndMessages(null);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_first, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only answers for request code 105 with RESULT_OK. The extras must hold numeric strings
        // for intemp and serialnostr, or parseInt throws.
        if (resultCode == RESULT_OK && requestCode == 105) {
            CookEntry ce = null;
            // This fixed grill-heat text has no number, so the entry gets -1 as its target air
            // temperature instead of a parsed value.
            if (data.getExtras().getString("airtemp").equals("Grill with Medium to High Heat.")) {
                ce = new CookEntry(data.getExtras().getString("meatname"),
                        -1,
                        Integer.parseInt(data.getExtras().getString("intemp")),
                        "00:00",
                        data.getExtras().getString("cooktime"),
                        0, 0, 0, Integer.parseInt(data.getExtras().getString("serialnostr")), "recipekey", 0,
                        1, 1, 0, 0, 0, 0, 5.0);
            } else {
                ce = new CookEntry(data.getExtras().getString("meatname"),
                        Integer.parseInt(data.getExtras().getString("airtemp")),
                        Integer.parseInt(data.getExtras().getString("intemp")),
                        "00:00",
                        data.getExtras().getString("cooktime"),
                        0, 0, 0, Integer.parseInt(data.getExtras().getString("serialnostr")), "recipekey", 0,
                        1, 1, 0, 0, 0, 0, 5.0);
            }
            // Appends the new entry directly. The next refreshCookList replaces cookItems,
            // dropping it unless the recipe files also list it.
            cookItems.add(ce);
            cookListAdapter.notifyDataSetChanged();
            if (cookItems.size() == 0) {
                statusText.setText("NO BBQ COOKING.\nYou can start a BBQ from the start menu.");
            } else {
                statusText.setText("NOW COOKING:");
            }

        }
    }

    @Override
    public void onBackPressed() {
        // A back press first dismisses the no-signal popup and clears its flag, so damageReceiver
        // can show it again.
        if (noSignalPopup != null && noSignalShown) {
            noSignalPopup.dismiss();
            noSignalShown = false;
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            // A second press within 1.5 seconds exits. The first press only arms backPressedOnce
            // and shows the warning toast.
            if (backPressedOnce) {
                super.onBackPressed();
            } else {
                backPressedOnce = true;
                Toast.makeText(this, "Press BACK again to terminate app.\n" +
                        "App will be unable to communicate with " + productName + " after termination.", Toast.LENGTH_SHORT).show();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 1500);
            }
        }
    }

    @Override
    public void finish() {
        // From API 21, finishing also removes the task from recents. Older versions use the plain
        // finish.
        if (Build.VERSION.SDK_INT >= 21) {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

    /**
     * Maps one character to a cell code: 'a' to 'z' give 1 to 26, '5' to '9' give 31 down to 27,
     * '1' to '4' give 36 down to 33, 'A' to 'Z' give 37 to 62. Anything else gives 31.
     */
    private int decodeCellChar(char digit) {
        int resultTemp = 0;
        if (digit >= 'a' && digit <= 'z') {
            resultTemp = digit - 96;
        } else if (digit >= '5' && digit <= '9') {
            resultTemp = 84 - digit;
        } else if (digit >= '1' && digit <= '4') {
            resultTemp = 85 - digit;
        } else if (digit >= 'A' && digit <= 'Z') {
            resultTemp = digit - 28;
        } else {
            resultTemp = 31;
        }
        return resultTemp;
    }

    /**
     * Digits '0' to '7' give 0 to 7 and 'a' to 'g' give -1 to -7. Other characters give 0. The
     * result is added to the first cell code to form the third.
     */
    private int decodeAmbientChar(char digit) {
        int resultTemp = 0;
        if (digit >= '0' && digit <= '7') {
            resultTemp = digit - 48;
        } else if (digit >= 'a' && digit <= 'g') {
            resultTemp = 96 - digit;
        }
        return resultTemp;
    }

    /**
     * 'a' to 'p' give 0 to 15 and 'B' to 'P' give -1 to -15. Other characters give 0. The result
     * is added to the second cell code to form the fourth.
     */
    private int decodeSensorChar(char digit) {
        int resultTemp;
        if (digit >= 'a' && digit <= 'p') {
            resultTemp = digit - 'a';
        } else if (digit >= 'B' && digit <= 'P') {
            resultTemp = 65 - digit;
        } else {
            resultTemp = 0;
        }
        return resultTemp;
    }

    /**
     * Converts a cell code to a half-degree offset: 1 to 31 map to -15 up to 0, 33 to 62 map to
     * 0.5 up to 15, and 32 or anything outside gives 0. For example code 1 gives -15 and code 33
     * gives 0.5.
     */
    private double codeToOffset(int code) {
        double result;
        if (code >= 1 && code <= 31) {
            result = code * 0.5 - 15.5;
        } else if (code >= 33 && code <= 62) {
            result = (code - 32) * 0.5;
        } else {
            result = 0D;
        }
        return result;
    }

    /**
     * Starts scanning if it is not already on, then checks after five seconds. With fewer than two
     * results since onResume it calls stopScanLoop, which restarts scanning two seconds later.
     * Once two results have arrived, no more checks are queued and scanning continues until
     * onPause.
     */
    private void startScanLoop() {
        Log.d("SCAN111", "Start scan1.");
        if (!isScanning) {
            Log.d("SCAN111", "Start scan2.");
            isScanning = true;
            setLeScanEnabled(true);
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scanResultCount < 2) {
                    stopScanLoop();
                }
            }
        }, 5000);
    }

    /**
     * Turns the scanner off if it is on and queues startScanLoop after two seconds, so the two
     * methods alternate until results arrive or onPause clears the handler.
     */
    private void stopScanLoop() {
        Log.d("SCAN112", "Start scan1.");
        if (isScanning) {
            Log.d("SCAN112", "Start scan2.");
            isScanning = false;
            setLeScanEnabled(false);
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScanLoop();
            }
        }, 2000);
    }

    /**
     * Decodes one base-like digit: '0' to '9' give 0 to 9, 'A' to 'Z' give 10 to 35, and 'a' to
     * 'z' give 38, 41 and so on in steps of 3 up to 113. Other characters give 0.
     */
    private int decodeRecipeChar(char digit) {
        int resultTemp = 0;
        if (digit >= '0' && digit <= '9') {
            resultTemp = digit - 48;
        } else if (digit >= 'A' && digit <= 'Z') {
            resultTemp = digit + 10 - 65;
        } else if (digit >= 'a' && digit <= 'z') {
            resultTemp = 38 + 3 * (digit - 97);
        }
        return resultTemp;
    }

    public static int sessionCount = 0;
    public static int pendingCount = 0;


    /**
     * Asks whether the bridge shows the download state. Yes only shows a wait message. No re-sends
     * the upgrade with the stored IP and version, shows a new spinner and queues another check
     * five seconds later, so the cycle repeats until the user answers yes.
     */
    private class FirmwareRetryRunnable implements Runnable {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new AlertDialog.Builder(FirstActivity.this)
                            .setTitle("Bridge Firmware Update")
                            .setMessage("Has the Roastly Bridge LCD screen displayed \"Download\" ?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new AlertDialog.Builder(FirstActivity.this)
                                            .setTitle("Bridge Firmware Update")
                                            .setMessage("Roastly Bridge is upgrading. It will reboot after upgrading is finished. Please wait.")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    //Do nothing
                                                }
                                            })
                                            .show();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    postFirmwareUpgrade(bridgeIp, cloudFirmwareVersion);
                                    progressDialog = ProgressDialog.show(FirstActivity.this, null, "Retry update.",true);
                                    mainHandler.postDelayed(new FirmwareRetryRunnable(), 5000);
                                }
                            })
                            .show();
                }
            });
        }
    }

    //Send HTTP Request
    private void postFirmwareUpgrade(String bridgeIp, String cloudFirmwareVersion) {
        // Sends nothing when the bridge IP is empty, which is what the preference reads return
        // when no IP was saved.
        try {
            if (!bridgeIp.equals("")) {
                String url = "http://" + bridgeIp + ":1280/Bridge.cgi";
                // The body is built by string concatenation. A version string that breaks the JSON
                // makes JSONObject throw, which is caught, and no request is sent.
                String jsonString = "{\"OperationCode\":7,\"BridgeVersion\":\"" + cloudFirmwareVersion + "\"}";
                Log.d("JORDAN-UPLOAD", "In firmware upgrade post.");
                // Creates a fresh Volley queue for each call. The response body is ignored and
                // errors are only logged.
                RequestQueue queue = Volley.newRequestQueue(this);
                JSONObject jsonObject = new JSONObject(jsonString);
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Jordan", "There is a volley error when firmware upgrade --> " + error.toString());
                    }
                }) {
                };

                jsonObjectRequest.setShouldCache(false);
                int socketTimeout = 20000;
                // Twenty-second socket timeout, zero retries and a backoff multiplier of 1.0, so a
                // slow bridge gets one attempt per call. The caching flag above is off.
                DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0F);
                jsonObjectRequest.setRetryPolicy(policy);
                queue.add(jsonObjectRequest);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a pair as taken only when an unfinished recipe in Recipe_all.json has the same
     * HostID and UDID. A missing or unreadable file leaves the result true.
     */
    private boolean isHostUdidAvailable(int hostId, int udid) {
        boolean result = true;

        File rootDir;
        rootDir = getApplicationContext().getExternalFilesDir(null);
        File recipeListFile = new File(rootDir, "Recipe_all.json");
        byte[] jsonbytes = new byte[(int) recipeListFile.length()];
        try {
            FileInputStream fis = new FileInputStream(recipeListFile);
            fis.read(jsonbytes);
            fis.close();

            String jsonString = new String(jsonbytes);

            JSONObject jsonR = new JSONObject(jsonString);
            JSONArray recipeArray = jsonR.getJSONArray("Recipe");
            for (int i = 0; i < recipeArray.length(); i++) {
                JSONObject recipe = recipeArray.getJSONObject(i);
                if (recipe.getInt("EndOfCooking") == 0) {
                    if (recipe.getInt("HostID") == hostId && recipe.getInt("UDID") == udid) {
                        result = false;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("JORDAN-1", "Recipe_all.json not found.");

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * REORDER_TO_FRONT brings the existing instance forward instead of creating a second copy,
     * which triggers onResume again.
     */
    private void restartSelf() {
        Intent intent = new Intent(FirstActivity.this, FirstActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Rebuilds the list in the background. It first updates the toolbar state and the firmware
     * prompt on the calling thread, then a new thread reads recipe files and the scanned lists and
     * posts the finished list back to the UI thread.
     */
    private void refreshCookList() {

        final ArrayList<CookEntry> cookList = new ArrayList<>();

        // A change in bridge connection invalidates the options menu, so onPrepareOptionsMenu can
        // show or hide the bridge icon.
        boolean nowCookingActiveNow = GetNowCookingService.isBridgeConnected();
        if (nowCookingActiveNow != nowCookingActive) {
            nowCookingActive = nowCookingActiveNow;
            invalidateOptionsMenu();
        }

        if (xtenderAvailableCache != prefs.getInt("XtenderAvailable", 0)) {
            xtenderAvailableCache = prefs.getInt("XtenderAvailable", 0);
            invalidateOptionsMenu();
        }

        //Prompt firmware upgrade if FUEnabled is 1 but no notification for today.
        if (!firmwarePromptShown) {
            int fuEnable = prefs.getInt("FUEnable", 0);
            String latestFirmwareAlertDate = prefs.getString("LatestFirmwareAlertDate", "2007/01/01");
            Calendar cal = Calendar.getInstance();
            final String todayDate = "" + cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH);
            // Same once-a-day prompt as onResume, using the bridge state just read. The
            // firmwarePromptShown guard keeps both paths from opening two dialogs.
            if (fuEnable == 1 && nowCookingActiveNow && !latestFirmwareAlertDate.equalsIgnoreCase(todayDate)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        firmwarePromptShown = true;
                        prefs.edit().putString("LatestFirmwareAlertDate", todayDate).apply();
                        new AlertDialog.Builder(FirstActivity.this)
                                .setTitle("Bridge Firmware Update")
                                .setMessage("New firmware version is available, do you want to update?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        bridgeIp = prefs.getString("FUBridgeIp", "");
                                        cloudFirmwareVersion = prefs.getString("FUCloudVersion", "");
                                        prefs.edit().putInt("FUEnable", 0).apply();
                                        postFirmwareUpgrade(bridgeIp, cloudFirmwareVersion);
                                        bridgeUpdateItem.setVisible(false);
                                        bridgeUpdateItem.setEnabled(false);
                                        progressDialog = ProgressDialog.show(FirstActivity.this, null, "Bridge is updating...",true);
                                        mainHandler.postDelayed(new FirmwareRetryRunnable(), 5000);
                                        firmwarePromptShown = false;
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        firmwarePromptShown = false;
                                    }
                                })
                                .show();
                    }
                });
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File rootDir = getApplicationContext().getExternalFilesDir(null);
                File recipeListFile = new File(rootDir, "Recipe.json");
                // Starts as the current timestamp; replaced by each recipe's InitialTimeStamp when read.
                int startingTimeStamp = (int) ((System.currentTimeMillis() / 1000) - TIMESTAMP_BASE);
                if (!"123".equals("")) {

                    try {
                        //Get now cooking
                        JSONArray recipeArray;
                        // Polls every 100 ms until the service has a recipe array, so this thread
                        // waits as long as the array stays null.
                        recipeArray = GetNowCookingService.getRecipeArray();
                        while (recipeArray == null) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            recipeArray = GetNowCookingService.getRecipeArray();
                        }
                        // Any recipe with EndOfCooking 0 makes this a now-cooking list. Otherwise
                        // the list starts with the start-new-cook row.
                        boolean isNowCooking = false;
                        for (int i = 0; i < recipeArray.length(); i++) {
                            if (recipeArray.getJSONObject(i).getInt("EndOfCooking") == 0) {
                                isNowCooking = true;
                                break;
                            }
                        }
                        if (isNowCooking) {
                            synchronized (FirstActivity.this) {
                            if (scannedNames.size() > 0) {
                                int currentTimeStamp = (int) ((System.currentTimeMillis() / 1000) - TIMESTAMP_BASE);
                                for (int i = 0; i < scannedNames.size(); i++) {
                                    // A probe not heard for more than 25 seconds is removed from
                                    // all six lists. i is stepped back so the element shifted into
                                    // that slot is not skipped.
                                    if (currentTimeStamp - scannedTimestamps.get(i) > 25) {
                                        scannedNames.remove(i);
                                        scannedColorCodes.remove(i);
                                        scannedBatteries.remove(i);
                                        scannedMacs.remove(i);
                                        scannedTimestamps.remove(i);
                                        scannedDevices.remove(i);
                                        i--;
                                    } else {
                                        // Model digits '0' and '2' show zero temperatures. Other
                                        // models decode temperatures from the name using the same
                                        // calibration as the pairing click.
                                        if (scannedNames.get(i).charAt(2) != '0' && scannedNames.get(i).charAt(2) != '2') {

                                            double internalRaw = -100D;
                                            try {
                                                // Parse failure leaves -100, which keeps the
                                                // calibrated value below the rounding threshold.
                                                internalRaw = Integer.parseInt(scannedNames.get(i).substring(4, 6));
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                            int offset = decodeRecipeChar(scannedNames.get(i).charAt(6));

                                            double ambientRaw = internalRaw + offset;

                                            double internalCalc;
                                            // Character 21 is compared as a char, so digits 4 to 9
                                            // and any letter (letters sort after '4') choose the
                                            // cell-code calibration.
                                            if (scannedNames.get(i).charAt(2) == '4' && scannedNames.get(i).charAt(21) >= '4') {
                                                int decodedOffset1 = decodeCellChar(scannedNames.get(i).charAt(8));
                                                int decodedOffset2 = decodeCellChar(scannedNames.get(i).charAt(9));
                                                int decodedOffset3 = decodedOffset1 + decodeAmbientChar(scannedNames.get(i).charAt(10));
                                                int decodedOffset4 = decodeSensorChar(scannedNames.get(i).charAt(11)) + decodedOffset2;

                                                double b1 = codeToOffset(decodedOffset1) ;
                                                double b2 = codeToOffset(decodedOffset2) ;
                                                double b3 = codeToOffset(decodedOffset3) ;
                                                double b4 = codeToOffset(decodedOffset4) ;

                                                Log.d("JORDAN-Ca", "bbb1!!! " + internalRaw + " " + ambientRaw);
                                                Log.d("JORDAN-Ca", "aaa!!! " + b1 + " " + b2 + " " + b3 + " " + b4);
                                                internalCalc = 35 * (internalRaw - 35 - b1) / (70 + b3 - 35 - b1) + 35;
                                                Log.d("JORDAN-Ca", "bbb2!!! " + internalCalc + " " + ambientRaw);
                                            } else {
                                                if (scannedNames.get(i).charAt(11) == '0') {
                                                    double b1 = decodeOffsetChar(scannedNames.get(i).charAt(8));
                                                    double b2 = decodeOffsetChar(scannedNames.get(i).charAt(9));
                                                    double b3 = decodeOffsetChar(scannedNames.get(i).charAt(10));

                                                    internalCalc = 35 * (internalRaw - 35 - b1) / (70 + b3 - 35 - b1) + 35;
                                                } else {

                                                    double b1 = decodeOffsetChar(scannedNames.get(i).charAt(8));
                                                    double b2 = decodeOffsetChar(scannedNames.get(i).charAt(9));
                                                    double b3 = decodeOffsetChar(scannedNames.get(i).charAt(10));
                                                    double b4 = decodeOffsetChar(scannedNames.get(i).charAt(11));

                                                    internalCalc = 35 * (internalRaw - 35 - b1) / (70 + b3 - 35 - b1) + 35;
                                                }
                                            }

                                            // Round both temperatures to the nearest 0.5
                                            if (internalCalc > -10) {
                                                // Both values are rounded to the nearest half only
                                                // when the calibrated internal is above -10. For
                                                // example 48.61 becomes 48.5 and 48.8 becomes 49.
                                                int ih = (int) internalCalc;
                                                int ia = (int) ambientRaw;
                                                if (internalCalc - ih < 0.25) {
                                                    internalCalc = ih;
                                                } else if (internalCalc - ih >= 0.25 && internalCalc - ih < 0.75) {
                                                    internalCalc = ih + 0.5D;
                                                } else if (internalCalc - ih >= 0.75) {
                                                    internalCalc = ih + 1;
                                                }

                                                if (ambientRaw - ia < 0.25) {
                                                    ambientRaw = ia;
                                                } else if (ambientRaw - ia >= 0.25 && ambientRaw - ia < 0.75) {
                                                    ambientRaw = ia + 0.5D;
                                                } else if (ambientRaw - ia >= 0.75) {
                                                    ambientRaw = ia + 1;
                                                }
                                            }
                                            try {
                                                // The row name is the advertised name plus ",C:"
                                                // colour and ",B:" battery percent, for example
                                                // ",C:3,B:61%" appended. The click handlers only
                                                // read its prefix and fixed positions.
                                                String testName = scannedNames.get(i) + ",C:" + scannedColorCodes.get(i) + ",B:" + scannedBatteries.get(i) + "%";
                                                CookEntry ce;
                                                // The -500000 + i value fills the same argument slot
                                                // as remainingSeconds for cooks, keeping scanned
                                                // probes in scan order and far below any cook's
                                                // value.
                                                ce = new CookEntry(testName, 0, 0,
                                                        "00:00", "00:00", ambientRaw, internalCalc, 0, 0, "0", -500000 + i, 0,
                                                        0, 0, 0, 0, hexDigitValue(scannedColorCodes.get(i).charAt(0)), 5.0);

                                                cookList.add(ce);
                                            } catch (IndexOutOfBoundsException e) {
                                                e.printStackTrace();
                                            }

                                        } else {
                                            String testName = scannedNames.get(i) + ",C:" + scannedColorCodes.get(i) + ",B:" + scannedBatteries.get(i) + "%";
                                            Log.d("JORDAN-P8G8", testName);
                                            CookEntry ce = new CookEntry(testName, 0, 0,
                                                    "00:00", "00:00", 0D, 0D, 0, 0, "0", -500000 + i, 0,
                                                    0, 0, 0, 0, hexDigitValue(scannedColorCodes.get(i).charAt(0)), 5.0);
                                            cookList.add(ce);
                                        }
                                    }
                                }
                            }

                            }

                            // Shared across recipes: seconds until target, used as sort key.
                            int remainingSeconds = 0;
                            // Builds one row per unfinished recipe from its own directory. The
                            // read step uses RecipeSetting.json for targets and RecipeVersion.json
                            // for timing and readings.
                            for (int i = 0; i < recipeArray.length(); i++) {
                                if (recipeArray.getJSONObject(i).getInt("EndOfCooking") == 0) {
                                    String recipeKey = recipeArray.getJSONObject(i).getString("RecipeKey");
                                    File rootDir2 = getApplicationContext().getExternalFilesDir(recipeKey);
                                    File recipeSettingFile = new File(rootDir2, "RecipeSetting.json");
                                    File recipeVersionFile = new File(rootDir2, "RecipeVersion.json");
                                    // getRecordSource returns 0, 1, 2, 100 or 999 for the source
                                    // of the latest data. It is passed in the bleRssi slot of the
                                    // entry.
                                    int bleRssi = getRecordSource(recipeKey);

                                    int internalTempUnit = 1;
                                    String meatName = "";
                                    int timeToCook = 0;
                                    String timeElapsed = "00:00";
                                    String timeRemaining = "00:00";
                                    int targetAirTemp = 0;
                                    int targetInternalTemp = 0;
                                    int totalIdleRemaining = 0;
                                    int earlyWarning = 0;
                                    // -2 and the empty meat name stay unchanged when the setting
                                    // file is missing or fails early, which lets the dummy-row
                                    // cleanup find such recipes.
                                    int seriesNumber = -2;
                                    int modelType = 0;
                                    int colorCode = 15;
                                    double batteryVoltage = 5.0D;


                                    //JSON Recipe Setting
                                    if (recipeSettingFile.exists() && recipeSettingFile.length() > 0) {
                                        byte[] recipeSettingFileBytes = new byte[(int) recipeSettingFile.length()];
                                        try {
                                            FileInputStream fis = new FileInputStream(recipeSettingFile);
                                            fis.read(recipeSettingFileBytes);
                                            fis.close();

                                            String recipeSettingFileString = new String(recipeSettingFileBytes);
                                            JSONObject jsonR = new JSONObject(recipeSettingFileString);
                                            meatName = jsonR.getString("MeatName");
                                            timeToCook = jsonR.getInt("TimeToCook");
                                            targetAirTemp = jsonR.getInt("TargetOvenTemperature");
                                            targetInternalTemp = jsonR.getInt("AtTarget");
                                            seriesNumber = Integer.parseInt(jsonR.getString("SeriesNumber"));
                                            internalTempUnit = jsonR.getInt("TemperatureUnit");
                                            earlyWarning = jsonR.getInt("EarlyWarning");
                                            if (jsonR.has("ModelType")) {
                                                modelType = jsonR.getInt("ModelType");
                                            }
                                            if (jsonR.has("ColorCode")) {
                                                colorCode = jsonR.getInt("ColorCode");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            colorCode = 15;
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            colorCode = 15;
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                            colorCode = 15;
                                        }
                                    } else {
                                        colorCode = 15;
                                    }

                                    // Models other than 0 and 2 keep internal and external samples
                                    // in separate arrays. Models 0 and 2 use one combined
                                    // RecipeDetailInfo array, handled in the else branch.
                                    if (modelType != 0 && modelType != 2) {
                                        double currentAirTemp;
                                        double currentInternalTemp;
                                        // Start values that remain when no sample is found. Unit 1
                                        // starts internal at -26 instead of -5.
                                        if (internalTempUnit == 0) {
                                            currentInternalTemp = -5D;
                                            currentAirTemp = -301D;
                                        } else if (internalTempUnit == 1) {
                                            currentInternalTemp = -26D;
                                            currentAirTemp = -301D;
                                        } else {
                                            currentInternalTemp = -5D;
                                            currentAirTemp = -301D;
                                        }
                                        //JSON Recipe Status
                                        if (recipeVersionFile.exists() && recipeVersionFile.length() > 0) {
                                            byte[] recipeVersionFileBytes = new byte[(int) recipeVersionFile.length()];
                                            try {
                                                FileInputStream fis = new FileInputStream(recipeVersionFile);
                                                fis.read(recipeVersionFileBytes);
                                                fis.close();

                                                String recipeVersionFileString = new String(recipeVersionFileBytes);
                                                JSONObject jsonR = new JSONObject(recipeVersionFileString);
                                                long now = System.currentTimeMillis() / 1000 - TIMESTAMP_BASE;
                                                startingTimeStamp = jsonR.getInt("InitialTimeStamp");
                                                int targetInternalTimeStamp = jsonR.getInt("TargetTimeStamp");

                                                // A four-character key whose beacon is more than 300
                                                // seconds old is deleted, and continue skips its
                                                // row.
                                                if ((int) now - jsonR.getInt("BeaconTimeStamp") > 300 && recipeKey.length() == 4) {
                                                    broadcastDeleteRecipe(recipeKey);
                                                    continue;
                                                }

                                                // Elapsed time is formatted as hours:minutes. For
                                                // example 3725 seconds gives "01:02".
                                                int timeElapsedSince = (int) (now - startingTimeStamp);
                                                timeElapsed = String.format("%02d", timeElapsedSince / 3600) + ":" + String.format("%02d", (timeElapsedSince % 3600) / 60);
                                                remainingSeconds = (int) (targetInternalTimeStamp - now);
                                                if (remainingSeconds > 60) { //To use /60 method to round up, need to add 60 before sending
                                                    // Adds 60 seconds before truncating, so partial
                                                    // minutes round up. For example 3700 seconds becomes
                                                    // 3760 and shows "01:02".
                                                    timeRemaining = String.format("%02d", (remainingSeconds + 60) / 3600) + ":" + String.format("%02d", ((remainingSeconds + 60) % 3600) / 60);
                                                } else { //<= 60 (less 1 minute  or 0), set time remaining to 0:01
                                                    timeRemaining = "00:01";
                                                }

                                                JSONArray recipeDetailArray = jsonR.getJSONArray("InternalDetailInfo");
                                                JSONArray recipeDetail2Array = jsonR.getJSONArray("ExternalDetailInfo");

                                                //The entry with the latest timestamp holds the current temp
                                                int currentTs = 0;
                                                for (int j = 0; j < recipeDetailArray.length(); j++) {
                                                    if (recipeDetailArray.getJSONObject(j).getInt("TimeStamp") > currentTs) {
                                                        currentTs = recipeDetailArray.getJSONObject(j).getInt("TimeStamp");
                                                        currentInternalTemp = Double.parseDouble(recipeDetailArray.getJSONObject(j).getString("InternalTemperature"));
                                                    }
                                                }
                                                currentTs = 0;
                                                for (int j = 0; j < recipeDetail2Array.length(); j++) {
                                                    if (recipeDetail2Array.getJSONObject(j).getInt("TimeStamp") > currentTs) {
                                                        currentTs = recipeDetail2Array.getJSONObject(j).getInt("TimeStamp");
                                                        currentAirTemp = Double.parseDouble(recipeDetail2Array.getJSONObject(j).getString("AirTemperature"));
                                                    }
                                                }

                                                // With no cook time and series 0, time remaining is
                                                // shown as dashes until the internal temperature
                                                // reaches 30 in unit 0, or 86 in other units, the
                                                // Fahrenheit value of 30 degrees Celsius.
                                                if (timeToCook == 0 && seriesNumber == 0) {
                                                    if (internalTempUnit == 0) {
                                                        if (currentInternalTemp < 30.0) {
                                                            timeRemaining = "- - : - -";
                                                        }
                                                    } else if (currentInternalTemp < 86.0) {
                                                        timeRemaining = "- - : - -";
                                                    }
                                                }
                                                if (jsonR.has("MINRemaining")) {
                                                    totalIdleRemaining = jsonR.getInt("MINRemaining");
                                                } else {
                                                    totalIdleRemaining = 0;
                                                }
                                                if (jsonR.has("BatteryVoltage")) {
                                                    batteryVoltage = Double.parseDouble(jsonR.getString("BatteryVoltage"));
                                                }

                                                File rootDir3 = getApplicationContext().getExternalFilesDir(recipeKey);
                                                File recipeInfoFile = new File(rootDir3, "TriggerInfo.json");
                                                if (recipeInfoFile.exists() && recipeInfoFile.length() > 0) {
                                                    byte[] recipeInfoFileBytes = new byte[(int) recipeInfoFile.length()];
                                                    FileInputStream fis2 = new FileInputStream(recipeInfoFile);
                                                    fis2.read(recipeInfoFileBytes);
                                                    fis2.close();

                                                    String recipeInfoFileString = new String(recipeInfoFileBytes);
                                                    JSONObject jsonR2 = new JSONObject(recipeInfoFileString);

                                                    // A reached target overrides the countdown with
                                                    // "00:00" and -30 seconds and clears the idle
                                                    // minutes.
                                                    if (jsonR2.getInt("AtTargetAchieved") == 1) {
                                                        timeRemaining = "00:00";
                                                        remainingSeconds = -30; //cook is done
                                                        totalIdleRemaining = 0;
                                                    }
                                                }

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                currentAirTemp = -301D;
                                                currentInternalTemp = -5D;
                                            }

                                        } else { //No Version, use default from setting.
                                            timeElapsed = "00:00";
                                            timeRemaining = "00:00";
                                        }
                                        Log.d("JORDAN-LISTAD", "MN:" + meatName);
                                        CookEntry ce;

                                        // Four-character keys get 600000 added to the remaining
                                        // seconds, which sorts those rows after every long-key
                                        // cook.
                                        if (recipeKey.length() == 4) {
                                            ce = new CookEntry(meatName, targetAirTemp, targetInternalTemp,
                                                    timeElapsed, timeRemaining, currentAirTemp, currentInternalTemp,
                                                    earlyWarning, seriesNumber, recipeKey, 600000 + remainingSeconds, bleRssi,
                                                    internalTempUnit, startingTimeStamp, totalIdleRemaining, recipeArray.getJSONObject(i).getInt("Sync"), colorCode, batteryVoltage);
                                        } else {
                                            ce = new CookEntry(meatName, targetAirTemp, targetInternalTemp,
                                                    timeElapsed, timeRemaining, currentAirTemp, currentInternalTemp,
                                                    earlyWarning, seriesNumber, recipeKey, remainingSeconds, bleRssi,
                                                    internalTempUnit, startingTimeStamp, totalIdleRemaining, recipeArray.getJSONObject(i).getInt("Sync"), colorCode, batteryVoltage);
                                        }


                                        cookList.add(ce);
                                    } else {
                                        double currentAirTemp;
                                        double currentInternalTemp;

                                        //JSON Recipe Status
                                        if (recipeVersionFile.exists() && recipeVersionFile.length() > 0) {
                                            byte[] recipeVersionFileBytes = new byte[(int) recipeVersionFile.length()];
                                            currentInternalTemp = -5D;
                                            currentAirTemp = -301D;
                                            try {
                                                FileInputStream fis = new FileInputStream(recipeVersionFile);
                                                fis.read(recipeVersionFileBytes);
                                                fis.close();

                                                String recipeVersionFileString = new String(recipeVersionFileBytes);
                                                JSONObject jsonR = new JSONObject(recipeVersionFileString);
                                                long now = System.currentTimeMillis() / 1000 - TIMESTAMP_BASE;
                                                startingTimeStamp = jsonR.getInt("InitialTimeStamp");
                                                int p8TargetTs = jsonR.getInt("TargetTimeStamp");
                                                int p8ElapsedSeconds = (int) (now - startingTimeStamp);
                                                timeElapsed = String.format("%02d", p8ElapsedSeconds / 3600) + ":" + String.format("%02d", (p8ElapsedSeconds % 3600) / 60);

                                                remainingSeconds = (int) (p8TargetTs - now);
                                                if (remainingSeconds > 60) { //To use /60 method to round up, need to add 60 before sending
                                                    timeRemaining = String.format("%02d", (remainingSeconds + 60) / 3600) + ":" + String.format("%02d", ((remainingSeconds + 60) % 3600) / 60);
                                                } else { //<= 60 (less 1 minute  or 0), set time remaining to 0:01
                                                    timeRemaining = "00:01";
                                                }

                                                //The entry with the latest timestamp holds the current temp
                                                JSONArray recipeDetailArray = jsonR.getJSONArray("RecipeDetailInfo");
                                                currentAirTemp = -301D;
                                                int currentTs = 0;
                                                currentInternalTemp = -5D;
                                                for (int j = 0; j < recipeDetailArray.length(); j++) {
                                                    if (recipeDetailArray.getJSONObject(j).getInt("TimeStamp") > currentTs) {
                                                        currentTs = recipeDetailArray.getJSONObject(j).getInt("TimeStamp");
                                                        currentAirTemp = Double.parseDouble(recipeDetailArray.getJSONObject(j).getString("AirTemperature"));
                                                        currentInternalTemp = Double.parseDouble(recipeDetailArray.getJSONObject(j).getString("InternalTemperature"));
                                                    }
                                                }

                                                if (timeToCook == 0 && seriesNumber == 0) {
                                                    if (internalTempUnit == 0) {
                                                        if (currentInternalTemp < 30.0) {
                                                            timeRemaining = "- - : - -";
                                                        }
                                                    } else if (currentInternalTemp < 86.0) {
                                                        timeRemaining = "- - : - -";
                                                    }
                                                }
                                                if (jsonR.has("MINRemaining")) {
                                                    totalIdleRemaining = jsonR.getInt("MINRemaining");
                                                } else {
                                                    totalIdleRemaining = 0;
                                                }
                                                if (jsonR.has("BatteryVoltage")) {
                                                    batteryVoltage = Double.parseDouble(jsonR.getString("BatteryVoltage"));
                                                } else {
                                                    batteryVoltage = 5.0D;
                                                }

                                                File rootDir3 = getApplicationContext().getExternalFilesDir(recipeKey);
                                                File recipeInfoFile = new File(rootDir3, "TriggerInfo.json");
                                                if (recipeInfoFile.exists() && recipeInfoFile.length() > 0) {
                                                    byte[] recipeInfoFileBytes = new byte[(int) recipeInfoFile.length()];
                                                    FileInputStream fis2 = new FileInputStream(recipeInfoFile);
                                                    fis2.read(recipeInfoFileBytes);
                                                    fis2.close();

                                                    String recipeInfoFileString = new String(recipeInfoFileBytes);
                                                    JSONObject jsonR2 = new JSONObject(recipeInfoFileString);

                                                    if (jsonR2.getInt("AtTargetAchieved") == 1) {
                                                        timeRemaining = "00:00";
                                                        remainingSeconds = -30; //cook is done
                                                        totalIdleRemaining = 0;
                                                    }
                                                }

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                currentAirTemp = -301D;
                                                currentInternalTemp = -5D;
                                            }

                                        } else { //No Version, use default from setting.
                                            currentInternalTemp = -5D;
                                            currentAirTemp = -301D;
                                            timeRemaining = "00:00";
                                            timeElapsed = "00:00";
                                        }

                                        CookEntry ce;
                                        // An air reading at or below about zero in unit 0, or
                                        // below 33.01 in other units, is replaced by the last
                                        // positive value getAmbientTemp finds in
                                        // RecipeDetail.json.
                                        if (internalTempUnit == 0) {
                                            if (currentAirTemp < 0.01D) {
                                                currentAirTemp = getAmbientTemp(recipeKey);
                                            }
                                        } else {
                                            if (currentAirTemp < 33.01D) {
                                                currentAirTemp = getAmbientTemp(recipeKey);
                                            }
                                        }

                                        ce = new CookEntry(meatName, targetAirTemp, targetInternalTemp,
                                                timeElapsed, timeRemaining, currentAirTemp, currentInternalTemp,
                                                earlyWarning, seriesNumber, recipeKey, remainingSeconds, bleRssi,
                                                internalTempUnit, startingTimeStamp, totalIdleRemaining, recipeArray.getJSONObject(i).getInt("Sync"), colorCode, batteryVoltage);

                                        cookList.add(ce);
                                    }
                                }
                            }
                        } else { //Not cooking
                            CookEntry ce;
                            // The start-new-cook row uses -600000, the lowest value in that slot,
                            // so it sorts to position 0 ahead of the scanned probes.
                            ce = new CookEntry("WannaStartANewCookForMeatProbe", 0, 0,
                                    "00:00", "00:00", -301, -5, 0, 0, "0", -600000, 0,
                                    0, 0, 0, 0, 0, 5.0);
                            cookList.add(ce);

                            synchronized (FirstActivity.this) {
                            if (scannedNames.size() > 0) {
                                int currentTimeStamp = (int) ((System.currentTimeMillis() / 1000) - TIMESTAMP_BASE);
                                for (int i = 0; i < scannedNames.size(); i++) {
                                    if (currentTimeStamp - scannedTimestamps.get(i) > 25) {
                                        scannedNames.remove(i);
                                        scannedColorCodes.remove(i);
                                        scannedBatteries.remove(i);
                                        scannedMacs.remove(i);
                                        scannedTimestamps.remove(i);
                                        scannedDevices.remove(i);
                                        i--;
                                    } else {

                                        if (scannedNames.get(i).charAt(2) != '0' && scannedNames.get(i).charAt(2) != '2') {

                                            double internalRaw = -100D;
                                            try {
                                                internalRaw = Integer.parseInt(scannedNames.get(i).substring(4, 6));
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                            int offset = decodeRecipeChar(scannedNames.get(i).charAt(6));

                                            double ambientRaw = internalRaw + offset;

                                            double internalCalc;
                                            if (scannedNames.get(i).charAt(2) == '4' && scannedNames.get(i).charAt(21) >= '4') {
                                                int decodedOffset1 = decodeCellChar(scannedNames.get(i).charAt(8));
                                                int decodedOffset2 = decodeCellChar(scannedNames.get(i).charAt(9));
                                                int decodedOffset3 = decodedOffset1 + decodeAmbientChar(scannedNames.get(i).charAt(10));
                                                int decodedOffset4 = decodeSensorChar(scannedNames.get(i).charAt(11)) + decodedOffset2;

                                                double b1 = codeToOffset(decodedOffset1) ;
                                                double b2 = codeToOffset(decodedOffset2) ;
                                                double b3 = codeToOffset(decodedOffset3) ;
                                                double b4 = codeToOffset(decodedOffset4) ;

                                                Log.d("JORDAN-Ca", "bbb1!!! " + internalRaw + " " + ambientRaw);
                                                Log.d("JORDAN-Ca", "aaa!!! " + b1 + " " + b2 + " " + b3 + " " + b4);
                                                internalCalc = 35 * (internalRaw - 35 - b1) / (70 + b3 - 35 - b1) + 35;

                                                Log.d("JORDAN-Ca", "bbb2!!! " + internalCalc + " " + ambientRaw);
                                            } else {
                                                if (scannedNames.get(i).charAt(11) == '0') {
                                                    double b1 = decodeOffsetChar(scannedNames.get(i).charAt(8));
                                                    double b2 = decodeOffsetChar(scannedNames.get(i).charAt(9));
                                                    double b3 = decodeOffsetChar(scannedNames.get(i).charAt(10));

                                                    internalCalc = 35 * (internalRaw - 35 - b1) / (70 + b3 - 35 - b1) + 35;
                                                } else {

                                                    double b1 = decodeOffsetChar(scannedNames.get(i).charAt(8));
                                                    double b2 = decodeOffsetChar(scannedNames.get(i).charAt(9));
                                                    double b3 = decodeOffsetChar(scannedNames.get(i).charAt(10));
                                                    double b4 = decodeOffsetChar(scannedNames.get(i).charAt(11));

                                                    internalCalc = 35 * (internalRaw - 35 - b1) / (70 + b3 - 35 - b1) + 35;
                                                }
                                            }

                                            // Round both temperatures to the nearest 0.5
                                            if (internalCalc > -10) {
                                                int ih = (int) internalCalc;
                                                int ia = (int) ambientRaw;
                                                if (internalCalc - ih < 0.25) {
                                                    internalCalc = ih;
                                                } else if (internalCalc - ih >= 0.25 && internalCalc - ih < 0.75) {
                                                    internalCalc = ih + 0.5D;
                                                } else if (internalCalc - ih >= 0.75) {
                                                    internalCalc = ih + 1;
                                                }

                                                if (ambientRaw - ia < 0.25) {
                                                    ambientRaw = ia;
                                                } else if (ambientRaw - ia >= 0.25 && ambientRaw - ia < 0.75) {
                                                    ambientRaw = ia + 0.5D;
                                                } else if (ambientRaw - ia >= 0.75) {
                                                    ambientRaw = ia + 1;
                                                }
                                            }
                                            try {
                                            String testName = scannedNames.get(i) + ",C:" + scannedColorCodes.get(i) + ",B:" + scannedBatteries.get(i) + "%";

                                            CookEntry ce2;

                                            ce2 = new CookEntry(testName, 0, 0,
                                                    "00:00", "00:00", ambientRaw, internalCalc, 0, 0, "0", -500000 + i, 0,
                                                    0, 0, 0, 0, hexDigitValue(scannedColorCodes.get(i).charAt(0)), 5.0);

                                                cookList.add(ce2);
                                            } catch (IndexOutOfBoundsException e) {
                                                e.printStackTrace();
                                            }

                                        } else {
                                            String testName = scannedNames.get(i) + ",C:" + scannedColorCodes.get(i) + ",B:" + scannedBatteries.get(i) + "%";
                                            CookEntry ce2 = new CookEntry(testName, 0, 0,
                                                    "00:00", "00:00", -301D, -5D, 0, 0, "0", -500000 + i, 0,
                                                    0, 0, 0, 0, hexDigitValue(scannedColorCodes.get(i).charAt(0)), 5.0);
                                            cookList.add(ce2);
                                        }
                                    }
                                }
                            }
                            // Duplicates the first device so that device indexes line up with
                            // adapter positions shifted by the start row at 0. The check on the
                            // first two names stops a second call from shifting the list again,
                            // and a device with a null name is caught.
                            if (scannedDevices.size() != 0) {
                                if (scannedDevices.size() == 1) { //for workaround
                                    duplicateFirstDevice();
                                } else {
                                    try {
                                        Log.d("BtDev", scannedDevices.get(0).getName().substring(0, 19) + ", " + scannedDevices.get(1).getName().substring(0, 19));
                                        if (!scannedDevices.get(0).getName().substring(0, 19).equalsIgnoreCase(scannedDevices.get(1).getName().substring(0, 19))) {
                                            duplicateFirstDevice();
                                        }
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            }
                        }

                        // Remove the first ended recipe with a 4-character key
                        for (int i = 0; i < recipeArray.length(); i++) {
                            if (recipeArray.getJSONObject(i).getString("RecipeKey").length() == 4) {
                                if (recipeArray.getJSONObject(i).getInt("EndOfCooking") == 1) {
                                    broadcastDeleteRecipe(recipeArray.getJSONObject(i).getString("RecipeKey"));
                                    break;
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                //Remove dummy BBQ with no MeatName and Series Number
                for (int i = 0; i < cookList.size(); i++) {
                    // Deletes a row only if it still has the empty name and -2 series and neither
                    // RecipeSetting.json nor RecipeVersion.json has content. i is stepped back
                    // after each removal.
                    if (cookList.get(i).getMeatName().equals("") && cookList.get(i).getSeriesNumber() == -2) {
                        File rootDir3 = getApplicationContext().getExternalFilesDir(cookList.get(i).getRecipeKey());
                        File recipeSettingFile = new File(rootDir3, "RecipeSetting.json");
                        File recipeVersionFile = new File(rootDir3, "RecipeVersion.json");
                        if ((!recipeSettingFile.exists() || recipeSettingFile.length() <= 0) && (!recipeVersionFile.exists() || recipeVersionFile.length() <= 0)) {
                            broadcastDeleteRecipe(cookList.get(i).getRecipeKey());
                            cookList.remove(i);
                            i--;
                        }
                    }
                }

                // An empty result leaves cookItems as it was. Otherwise the list is sorted on the
                // worker thread and copied into cookItems on the UI thread.
                if (cookList.size() > 0) {
                    sortCookItems(cookList);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // cookItems is changed only here on the UI thread, right before
                            // notifyDataSetChanged, so the adapter never sees a half-filled list.
                            cookItems.clear();
                            for (int i = 0; i < cookList.size(); i++) {
                                cookItems.add(cookList.get(i));
                            }
                            cookListAdapter.notifyDataSetChanged();
                            if (cookItems.size() == 0) {
                                statusText.setText("NO BBQ COOKING.\nYou can start a BBQ from the start menu.");
                            } else {
                                statusText.setText("NOW COOKING:");
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Maps '0' to '9' and also 'A' to 'J' to 0 to 9, so letter and digit colour codes share one
     * value range. For example 'C' gives 2.
     */
    private int hexDigitValue(int code) {
        int result = 15; // For unusual inputs, we choose to generate this as if it were 'F'
        if (code <= 57 && code >= 48) {
            result = code - 48;
        } else if (code <= 74 && code >= 65) {
            result = code - 65;
        }
        return result;
    }

    /**
     * Returns the last entry in RecipeDetail.json whose air temperature is above 0.01, or -5 when
     * the file is missing, unreadable or has no positive value.
     */
    private double getAmbientTemp(String recipeKey) {
        double currentAirTemp = -5D;
        File rootDir2 = getApplicationContext().getExternalFilesDir(recipeKey);
        File recipeDetailFile = new File(rootDir2, "RecipeDetail.json");
        if (recipeDetailFile.exists() && recipeDetailFile.length() > 0) {
            byte[] recipeVersionFileBytes = new byte[(int) recipeDetailFile.length()];
            try {
                FileInputStream fis = new FileInputStream(recipeDetailFile);
                fis.read(recipeVersionFileBytes);
                fis.close();

                String recipeVersionFileString = new String(recipeVersionFileBytes);
                JSONObject jsonR = new JSONObject(recipeVersionFileString);

                JSONArray recipeDetailArray = jsonR.getJSONArray("RecipeDetailInfo");
                for (int j = 0; j < recipeDetailArray.length(); j++) {
                    double value = Double.parseDouble(recipeDetailArray.getJSONObject(j).getString("AirTemperature"));
                    if (value > 0.01D) {
                        currentAirTemp = Double.parseDouble(recipeDetailArray.getJSONObject(j).getString("AirTemperature"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d("JORDAN-1", "Get non zero ambient: " + String.format("%.6f", currentAirTemp));
        return currentAirTemp;
    }

    /**
     * Rebuilds scannedDevices with the first device at both index 0 and index 1, shifting every
     * other device up by one. Callers hold the activity lock.
     */
    private void duplicateFirstDevice() {
        ArrayList<BluetoothDevice> tempDevices = new ArrayList<>();
        for (int i = 0; i < scannedDevices.size(); i++) {
            if (i == 0) {
                tempDevices.add(scannedDevices.get(i));
                tempDevices.add(scannedDevices.get(i));
            } else {
                tempDevices.add(scannedDevices.get(i));
            }
        }
        scannedDevices.clear();
        for (int i = 0; i < tempDevices.size(); i++) {
            scannedDevices.add(tempDevices.get(i));
        }
    }

    /**
     * Chooses the newest data source for a recipe from the bluetooth, wifi and cloud timestamps in
     * TempRecordSource.json. The result is 0, 1 or 2 for the source in use, or 100 when none is
     * recent. The choice is written back as PreviousSource when it changes.
     */
    private int getRecordSource(String recipeKey) {
        int recordSource = 0;

        File rootDir;
        rootDir = getApplicationContext().getExternalFilesDir(recipeKey);
        File recordSourceFile = new File(rootDir, "TempRecordSource.json");
        int wtTimeStamp = (int) ((System.currentTimeMillis() / 1000) - TIMESTAMP_BASE);
        if (recordSourceFile.exists() && recordSourceFile.length() > 0) {
            byte[] recordSourceFileBytes = new byte[(int) recordSourceFile.length()];
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(recordSourceFile);
                fis.read(recordSourceFileBytes);
                fis.close();

                String recipeSettingFileString = new String(recordSourceFileBytes);
                JSONObject jsonR = new JSONObject(recipeSettingFileString);
                int recordSourceTimeStampB = jsonR.getInt("bluetooth");
                int recordSourceTimeStampW = jsonR.getInt("wifi");
                int recordSourceTimeStampC = jsonR.getInt("cloud");

                int previousRecordSource = -1;
                if (jsonR.has("PreviousSource")) {
                    previousRecordSource = jsonR.getInt("PreviousSource");
                }

                if (prefs.getInt("XtenderAvailable", 0) == 0) {
                    // Without an extender, bluetooth or wifi counts if heard within 170 seconds.
                    // For example bluetooth 100 seconds ago gives 0, and bluetooth 200 and wifi
                    // 150 seconds ago give 1.
                    if ((wtTimeStamp - recordSourceTimeStampB) < 60 * 2 + 50) {
                        recordSource = 0;
                    } else if ((wtTimeStamp - recordSourceTimeStampW) < 60 * 2 + 50) {
                        recordSource = 1;
                    } else if ((wtTimeStamp - recordSourceTimeStampC) < 60 * 10) {
                        // Cloud data within 10 minutes keeps source 2 if it was already the
                        // source. Switching to cloud needs data under 160 seconds old, so 200
                        // seconds gives 2 only when the previous source was 2.
                        if (previousRecordSource == 2) {
                            recordSource = 2;
                        } else {
                            if ((wtTimeStamp - recordSourceTimeStampC) < 60 * 2 + 40) {
                                recordSource = 2;
                            } else {
                                recordSource = 100;
                            }
                        }
                    } else {
                        recordSource = 100;
                    }

                    if (recordSource != previousRecordSource) {
                        jsonR.put("PreviousSource", recordSource);
                        FileOutputStream fos = new FileOutputStream(recordSourceFile);
                        String contentToWrite = jsonR.toString();
                        fos.write(contentToWrite.getBytes());
                        fos.close();
                    }
                } else { //Xtender uses different ways

                    int lastXTimeStamp = GetNowCookingService.getLastXtenderTimeStamp();
                    // With an extender, more than 120 seconds since its last contact means no
                    // source. Otherwise the limits are 105 seconds for bluetooth and wifi and 120
                    // seconds to switch to cloud.
                    if (wtTimeStamp - lastXTimeStamp > 60 * 2) { //Xtender disconnected
                        recordSource = 100;
                    } else {
                        if ((wtTimeStamp - recordSourceTimeStampB) < 60 * 1 + 45) {
                            recordSource = 0;
                        } else if ((wtTimeStamp - recordSourceTimeStampW) < 60 * 1 + 45) {
                            recordSource = 1;
                        } else if ((wtTimeStamp - recordSourceTimeStampC) < 60 * 10) {
                            if (previousRecordSource == 2) {
                                recordSource = 2;
                            } else {
                                if ((wtTimeStamp - recordSourceTimeStampC) < 60 * 2) {
                                    recordSource = 2;
                                } else {
                                    recordSource = 100;
                                }
                            }
                        } else {
                            recordSource = 100;
                        }
                    }
                    if (recordSource != previousRecordSource) {
                        jsonR.put("PreviousSource", recordSource);
                        FileOutputStream fos = new FileOutputStream(recordSourceFile);
                        String contentToWrite = jsonR.toString();
                        fos.write(contentToWrite.getBytes());
                        fos.close();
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
        // A long key with no recent source reports 999 instead of 100 when isRecipeStale returns
        // false, which also happens when RecipeDetail.json is missing.
        if (recordSource == 100 && recipeKey.length() > 5) {
            if(!isRecipeStale(recipeKey)) {
                recordSource = 999;
            }
        }
        return recordSource;
    }

    /**
     * Bubble sort in ascending getSortKey order that stops after a pass with no swap. Equal keys
     * never swap, so rows with equal keys keep their order.
     */
    private void sortCookItems(ArrayList<CookEntry> array) {
        int size = array.size();
        Log.d("JORDAN", "List size: " + size);
        for (int i = 0; i < size; i++) {
            boolean hasChanged = false;
            for (int j = 0; j < size - 1; j++) {
                if (array.get(j).getSortKey() > array.get(j + 1).getSortKey()) {
                    CookEntry tempEntry = array.get(j);
                    array.set(j, array.get(j + 1));
                    array.set(j + 1, tempEntry);
                    hasChanged = true;
                }
            }
            if (!hasChanged) {
                break;
            }

        }
    }

    private int getNetworkType() {
        int result = 0; // Returns connection type. -1: none; 0: other; 1: WiFi; 2: Mobile
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            result = -1;
        } else {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                result = 1;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                result = 2;
            }
        }
        return result;
    }

    //Check for marshmallow
    private boolean checkPermissions(Context context, String... permissions) {
        boolean allGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(permission);
                    allGranted = false;
                }
            }
        }
        return allGranted;
    }

    //Scan methods
    private void setLeScanEnabled(final boolean enable) {
        if (leScanner != null) {
            ArrayList<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
            try {
                if (enable) {
                    Log.d("JORDAN-SCAN", "Before start le scan.");
                    ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                    scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                    scanSettingsBuilder.setReportDelay(0);
                    leScanner.startScan(scanFilters, scanSettingsBuilder.build(), scanCallback);
                    Log.d("JORDAN-SCAN", "After start le scan.");
                } else {
                    Log.d("JORDAN-SCAN", "Before stop le scan.");
                    leScanner.stopScan(scanCallback);
                    // Flushes after stopping so batched results are delivered to scanCallback and
                    // not left pending.
                    leScanner.flushPendingScanResults(scanCallback);
                    Log.d("JORDAN-SCAN", "after stop le scan.");
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    // Returns true when the scanned name belongs to the current product.
    public boolean handleScanName(BluetoothDevice device, String whole) {
        int p8FirmwareVersion = 0;
        try {
            // The parsed firmware version is not used further in this method. A non-digit only
            // prints the stack trace.
            p8FirmwareVersion = Integer.parseInt(whole.substring(21, 22));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        String scannedColorCode = whole.substring(7, 8);
        String calculatedBatteryCode;
        // Only character 19 of the battery field is used, padded with "00". A 'C' there becomes
        // "C00" when character 20 is '0' and "D00" otherwise, which raises the reading from 4.2 to
        // 4.3 V.
        if (whole.charAt(19) == 'C') {
            if (whole.charAt(20) == '0') {
                calculatedBatteryCode = formatPairingBattery("C00", scannedColorCode);
            } else {
                calculatedBatteryCode = formatPairingBattery("D00", scannedColorCode);
            }
        } else {
            calculatedBatteryCode = formatPairingBattery(whole.substring(19, 20) + "00", scannedColorCode);
        }
        // Characters 12 to 18 are passed as the MAC. recordScannedProbe shortens it to its last
        // four characters for caching on some models.
        String mac = whole.substring(12, 12 + 7);
        Log.d("JORDAN-1", "Actual scanned name: " + whole + ", color: " + scannedColorCode + ", batt: " + calculatedBatteryCode + ", mac: " + mac);
        if (productModel == 1) {
            if (whole.contains("G8")) {
                recordScannedProbe(whole, scannedColorCode, calculatedBatteryCode, mac, device, whole.charAt(2));
                return true;
            }
        } else {
            if (whole.contains("P8")) {
                recordScannedProbe(whole, scannedColorCode, calculatedBatteryCode, mac, device, whole.charAt(2));
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a three-character battery code into a percentage string. The first character gives the
     * whole and tenth volts (digits 3.0 to 3.9, 'A' to 'F' 4.0 to 4.5, 'M' 2.8, 'N' 2.9), and the
     * next two add hundredths and thousandths.
     */
    private String formatPairingBattery(String input, String scannedColorCode) {
        double voltSum = 0D;
        switch (input.charAt(0)) {
            case '0':
                voltSum += 3.0D;
                break;
            case '1':
                voltSum += 3.1D;
                break;
            case '2':
                voltSum += 3.2D;
                break;
            case '3':
                voltSum += 3.3D;
                break;
            case '4':
                voltSum += 3.4D;
                break;
            case '5':
                voltSum += 3.5D;
                break;
            case '6':
                voltSum += 3.6D;
                break;
            case '7':
                voltSum += 3.7D;
                break;
            case '8':
                voltSum += 3.8D;
                break;
            case '9':
                voltSum += 3.9D;
                break;
            case 'A':
                voltSum += 4.0D;
                break;
            case 'B':
                voltSum += 4.1D;
                break;
            case 'C':
                voltSum += 4.2D;
                break;
            case 'D':
                voltSum += 4.3D;
                break;
            case 'E':
                voltSum += 4.4D;
                break;
            case 'F':
                voltSum += 4.5D;
                break;
            case 'M':
                voltSum += 2.8D;
                break;
            case 'N':
                voltSum += 2.9D;
                break;
            default:
                voltSum += 0D;
                break;
        }

        switch (input.charAt(1)) {
            case '1':
                voltSum += 0.01D;
                break;
            case '2':
                voltSum += 0.02D;
                break;
            case '3':
                voltSum += 0.03D;
                break;
            case '4':
                voltSum += 0.04D;
                break;
            case '5':
                voltSum += 0.05D;
                break;
            case '6':
                voltSum += 0.06D;
                break;
            case '7':
                voltSum += 0.07D;
                break;
            case '8':
                voltSum += 0.08D;
                break;
            case '9':
                voltSum += 0.09D;
                break;
            default:
                voltSum += 0D;
                break;
        }

        switch (input.charAt(2)) {
            case '1':
                voltSum += 0.001D;
                break;
            case '2':
                voltSum += 0.002D;
                break;
            case '3':
                voltSum += 0.003D;
                break;
            case '4':
                voltSum += 0.004D;
                break;
            case '5':
                voltSum += 0.005D;
                break;
            case '6':
                voltSum += 0.006D;
                break;
            case '7':
                voltSum += 0.007D;
                break;
            case '8':
                voltSum += 0.008D;
                break;
            case '9':
                voltSum += 0.009D;
                break;
            default:
                voltSum += 0D;
                break;
        }



        double batteryVoltageInM = voltSum;
        Log.d("BATTERY" , "Raw voltage in pairing mode: " + batteryVoltageInM + " V.");
        if (scannedColorCode.charAt(0) <= '9' && scannedColorCode.charAt(0) >= '0') { //P800
            batteryVoltageInM = correctVoltageCurve(batteryVoltageInM);
        }
        // For example "A00" with colour '3' gives 4.0 V, corrected to about 3.883 V, which maps to
        // 61 percent.
        int percent = voltageToPercent(batteryVoltageInM);
        return String.format("%d", percent);
    }

    /**
     * Same character table as formatPairingBattery, but returns the raw voltage without
     * correction. For example "B25" gives 4.125 V, and an unknown first character contributes 0.
     */
    private double parseBatteryVoltage(String input) {
        double voltSum = 0D;
        switch (input.charAt(0)) {
            case '0':
                voltSum += 3.0D;
                break;
            case '1':
                voltSum += 3.1D;
                break;
            case '2':
                voltSum += 3.2D;
                break;
            case '3':
                voltSum += 3.3D;
                break;
            case '4':
                voltSum += 3.4D;
                break;
            case '5':
                voltSum += 3.5D;
                break;
            case '6':
                voltSum += 3.6D;
                break;
            case '7':
                voltSum += 3.7D;
                break;
            case '8':
                voltSum += 3.8D;
                break;
            case '9':
                voltSum += 3.9D;
                break;
            case 'A':
                voltSum += 4.0D;
                break;
            case 'B':
                voltSum += 4.1D;
                break;
            case 'C':
                voltSum += 4.2D;
                break;
            case 'D':
                voltSum += 4.3D;
                break;
            case 'E':
                voltSum += 4.4D;
                break;
            case 'F':
                voltSum += 4.5D;
                break;
            case 'M':
                voltSum += 2.8D;
                break;
            case 'N':
                voltSum += 2.9D;
                break;
            default:
                voltSum += 0D;
                break;
        }

        switch (input.charAt(1)) {
            case '1':
                voltSum += 0.01D;
                break;
            case '2':
                voltSum += 0.02D;
                break;
            case '3':
                voltSum += 0.03D;
                break;
            case '4':
                voltSum += 0.04D;
                break;
            case '5':
                voltSum += 0.05D;
                break;
            case '6':
                voltSum += 0.06D;
                break;
            case '7':
                voltSum += 0.07D;
                break;
            case '8':
                voltSum += 0.08D;
                break;
            case '9':
                voltSum += 0.09D;
                break;
            default:
                voltSum += 0D;
                break;
        }

        switch (input.charAt(2)) {
            case '1':
                voltSum += 0.001D;
                break;
            case '2':
                voltSum += 0.002D;
                break;
            case '3':
                voltSum += 0.003D;
                break;
            case '4':
                voltSum += 0.004D;
                break;
            case '5':
                voltSum += 0.005D;
                break;
            case '6':
                voltSum += 0.006D;
                break;
            case '7':
                voltSum += 0.007D;
                break;
            case '8':
                voltSum += 0.008D;
                break;
            case '9':
                voltSum += 0.009D;
                break;
            default:
                voltSum += 0D;
                break;
        }

        return voltSum;
    }

    /**
     * Piecewise-linear correction for probes with digit colour codes. Inputs of 4.267 and above
     * give 4.230, inputs below 3.515 give 2.920, and for example 4.1 gives about 3.997.
     */
    private double correctVoltageCurve(double input) {
        double volt = 2.920D;

        if (input >= 4.267D) {
            volt = 4.230D;
        } else if (input >= 4.256D) {
            volt = 4.200D + (input - 4.256D) * (4.230D - 4.200D) / (4.267D - 4.256D);
        } else if (input >= 4.241D) {
            volt = 4.170D + (input - 4.241D) * (4.200D - 4.170D) / (4.256D - 4.241D);
        } else if (input >= 4.188D) {
            volt = 4.096D + (input - 4.188D) * (4.170D - 4.096D) / (4.241D - 4.188D);
        } else if (input >= 4.020D) {
            volt = 3.906D + (input - 4.020D) * (4.096D - 3.906D) / (4.188D - 4.020D);
        } else if (input >= 3.995D) {
            volt = 3.877D + (input - 3.995D) * (3.906D - 3.877D) / (4.020D - 3.995D);
        } else if (input >= 3.957D) {
            volt = 3.819D + (input - 3.957D) * (3.877D - 3.819D) / (3.995D - 3.957D);
        } else if (input >= 3.877D) {
            volt = 3.684D + (input - 3.877D) * (3.819D - 3.684D) / (3.957D - 3.877D);
        } else if (input >= 3.515D) {
            volt = 2.920D + (input - 3.515D) * (3.684D - 2.920D) / (3.877D - 3.515D);
        }


        return volt;
    }

    /**
     * Piecewise-linear map from voltage to percent, truncated and never below 1. For example 3.7 V
     * gives 25 + 0.027 * 25 / 0.146 = 29 percent, and 4.2 V or more gives 100.
     */
    private int voltageToPercent(double input) {
        int percent;
        if (input >= 4.200D) {
            percent = 100;
        } else if (input >= 4.096D) {
            percent = (int) (90D + (input - 4.096D) * (100D - 90D) / (4.200D - 4.096D));
        } else if (input >= 3.903D) {
            percent = (int) (65D + (input - 3.903D) * (90D - 65D) / (4.096D - 3.903D));
        } else if (input >= 3.819D) {
            percent = (int) (50D + (input - 3.819D) * (65D - 50D) / (3.903D - 3.819D));
        } else if (input >= 3.673D) {
            percent = (int) (25D + (input - 3.673D) * (50D - 25D) / (3.819D - 3.673D));
        } else if (input >= 3.634D) {
            percent = (int) (15D + (input - 3.634D) * (25D - 15D) / (3.673D - 3.634D));
        } else if (input >= 3.580D) {
            percent = (int) (10D + (input - 3.580D) * (15D - 10D) / (3.634D - 3.580D));
        } else if (input >= 3.457D) {
            percent = (int) (5D + (input - 3.457D) * (10D - 5D) / (3.580D - 3.457D));
        } else if (input >= 3.310D) {
            percent = (int) (0D + (input - 3.310D) * (5D - 0D) / (3.457D - 3.310D));
        } else {
            percent = 0;
        }

        if (percent < 1) {
            percent = 1;
        }
        return percent;
    }

    /**
     * Synchronized on the activity, like the list blocks elsewhere. A known probe, matched on
     * characters 12 to 18, gets a fresh timestamp and is replaced only when its battery field
     * changed. A new probe is saved to disk and added only if isNewMeatProbeMac accepts it, and
     * each change queues a list refresh.
     */
    private synchronized void recordScannedProbe(String whole, String scannedColorCode, String calculatedBatteryCode, String mac, BluetoothDevice device, char p800Model) {
        char scannedColorCodeChar = scannedColorCode.charAt(0);
        // calculatedBatteryCode always comes from String.format("%d"), so it parses. The value is
        // not used after this.
        int calculatedBatteryCodeInt = Integer.parseInt(calculatedBatteryCode);
        boolean foundNew = true;
        int timeStampJava = (int) ((System.currentTimeMillis() / 1000) - TIMESTAMP_BASE);
        for (int i = 0; i < scannedNames.size(); i++) {
            if (scannedNames.get(i).substring(12, 12 + 7).equals(whole.substring(12, 12 + 7))) {
                foundNew = false;
                scannedTimestamps.set(i, timeStampJava);
                if (!scannedNames.get(i).substring(19, 19 + 3).equals(whole.substring(19, 19 + 3))) {
                    // The stored name is replaced only for colour codes 'A' to 'J' or '0' to '9'.
                    // Other codes keep the old name even when the battery field changed.
                    if (scannedColorCodeChar >= 'A' && scannedColorCodeChar <= 'J') {
                        scannedNames.set(i, whole);
                        scannedColorCodes.set(i, scannedColorCode);
                        scannedBatteries.set(i, calculatedBatteryCode);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lastRefreshTick = (int) (System.currentTimeMillis() / 500 - TICK_BASE);
                                refreshCookList();
                            }
                        });
                    } else {
                        if (scannedColorCodeChar >= '0' && scannedColorCodeChar <= '9') {
                            scannedNames.set(i, whole);
                            scannedColorCodes.set(i, scannedColorCode);
                            scannedBatteries.set(i, calculatedBatteryCode);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lastRefreshTick = (int) (System.currentTimeMillis() / 500 - TICK_BASE);
                                    refreshCookList();
                                }
                            });
                        }
                    }
                }
                break;
            }
        }
        if (foundNew) {
            // The full seven-character field is saved first. Models other than '0' and '2' then
            // shorten it to its last four characters, which both the colour cache and the MAC
            // lookup use.
            savePs800Mac(mac, p800Model);

            if (p800Model != '0' && p800Model != '2') {
                if (mac.length() == 7) {
                    mac = mac.substring(3, 7);
                }
                cacheColorCode(mac, scannedColorCode.charAt(0));
            }

            if (isNewMeatProbeMac(mac)) {
                scannedNames.add(whole);
                scannedColorCodes.add(scannedColorCode);
                scannedBatteries.add(calculatedBatteryCode);
                scannedMacs.add(mac);
                scannedTimestamps.add(timeStampJava);
                scannedDevices.add(device);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lastRefreshTick = (int) (System.currentTimeMillis() / 500 - TICK_BASE);
                        refreshCookList();
                    }
                });
            }
        }
    }

    //Check MeatProbe MAC
    private boolean isNewMeatProbeMac(String mac) {
        // Scans Recipe_all.json for unfinished recipes using this MAC. A stale long-key recipe is
        // moved to history and a short-key one is deleted, and both count as new. A fresh long-key
        // recipe counts as taken. A missing file counts as new, and the last matching recipe
        // decides the result.
        boolean newMeatProbeMac = true;
        File rootDir;
        rootDir = getApplicationContext().getExternalFilesDir(null);
        File recipesFile = new File(rootDir, "Recipe_all.json");
        Log.d("JORDAN-1", "In LookUpMac looking for: " + mac);
        if (recipesFile.exists()) { //check if MeatProbe recipe is running
            byte[] recipesFileBytes = new byte[(int) recipesFile.length()];
            try {
                FileInputStream fis = new FileInputStream(recipesFile);
                fis.read(recipesFileBytes);
                fis.close();
                String recipesFileValuesString = new String(recipesFileBytes);
                JSONObject jsonR = new JSONObject(recipesFileValuesString);
                JSONArray recipesArray = jsonR.getJSONArray("Recipe");

                for (int i = 0; i < recipesArray.length(); i++) {
                    Log.d("JORDAN-1", "Mac in Now Cooking: " + recipesArray.getJSONObject(i).getString("MeatProbe"));
                    if (recipesArray.getJSONObject(i).getString("MeatProbe").equals(mac)) {
                        if (recipesArray.getJSONObject(i).getInt("EndOfCooking") == 0) {
                            try {
                                if(recipesArray.getJSONObject(i).getString("RecipeKey").length() > 5) {
                                    Log.d("JORDAN-1", "MAC Found! Going to move " + mac + " with RecipeKey: " + recipesArray.getJSONObject(i).getString("RecipeKey") + " to history!");

                                    if(isRecipeStale(recipesArray.getJSONObject(i).getString("RecipeKey"))) {
                                        broadcastMoveToHistory(recipesArray.getJSONObject(i).getString("RecipeKey"));
                                        newMeatProbeMac = true;
                                    } else {
                                        newMeatProbeMac = false;
                                    }
                                } else {
                                    broadcastDeleteRecipe(recipesArray.getJSONObject(i).getString("RecipeKey"));
                                    newMeatProbeMac = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A JSON error while handling a matching recipe rejects the probe,
                                // while errors reading the file itself leave the result true.
                                return false;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return newMeatProbeMac;
    }

    /**
     * Reads RecipeDetail.json in the recipe's directory. Without the file, or on an error, it
     * returns false.
     */
    private boolean isRecipeStale(String recipeKey) {
        boolean isStale = true;
        boolean result = false;
        File rootDir;
        rootDir = getApplicationContext().getExternalFilesDir(recipeKey);
        File recipeDetailFile = new File(rootDir, "RecipeDetail.json");
        if (recipeDetailFile.exists() && recipeDetailFile.length() > 0) {
            byte[] recipeDetailFileBytes = new byte[(int) recipeDetailFile.length()];
            try {
                FileInputStream fis = new FileInputStream(recipeDetailFile);
                fis.read(recipeDetailFileBytes);
                fis.close();

                String recipeStatusFileString = new String(recipeDetailFileBytes);
                JSONObject jsonR = new JSONObject(recipeStatusFileString);

                if (jsonR.has("RecipeDetailInfo")) {
                    int timeStampNow = (int) ((System.currentTimeMillis() / 1000) - TIMESTAMP_BASE);
                    try {
                        // With detail data, the key from index 13 on is read as a timestamp, and
                        // only a key within 30 seconds of now is fresh. A key that does not parse
                        // is also treated as fresh.
                        int timeStampPrevious = Integer.parseInt(recipeKey.substring(13));
                        if (timeStampNow - timeStampPrevious <= 30) {
                            isStale = false;
                        }

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        isStale = false;
                    }
                } else {
                    JSONArray extInfoArray = jsonR.getJSONArray("ExternalDetailInfo");
                    JSONArray intInfoArray = jsonR.getJSONArray("InternalDetailInfo");
                    int total = extInfoArray.length() + intInfoArray.length();
                    // Without RecipeDetailInfo, a recipe with three or fewer samples across the
                    // external and internal arrays is fresh, and more samples count as stale.
                    if (total <= 3) {
                        isStale = false;
                    }
                }
                result = isStale;

            } catch (JSONException | IOException e) {
            }
        }
        return result;
    }

    private BroadcastReceiver applyRecipeReceiver;

    private BroadcastReceiver modifySettingReceiver;

    private BroadcastReceiver getNowCookingReceiver;

    private BroadcastReceiver damageReceiver;

    private BroadcastReceiver connectionsReceiver;

    private BroadcastReceiver switchOffReceiver;

    private BroadcastReceiver noSignalReceiver;

    /**
     * Plain action strings for the app's own broadcasts. Senders must use exactly these strings
     * for the receivers registered in onResume to match.
     */
    private final String applyRecipeAction = "ApplyRecipe";
    private final String modifySettingAction = "ModifySetting";
    private final String getNowCookingAction = "GetNowCooking";
    private final String damageAction = "DamageMeatStick";
    private final String connectionsAction = "connectionsBr";
    private final String switchOffAction = "switchOffBr";
    private final String noSignalAction = "noSignalBr";
    private final String serviceOperationAction = "serviceOpBr";

    // Seconds between the Unix epoch and 2017-01-01 UTC
    private static final int TIMESTAMP_BASE = 1483228800;
    // Offset for the half-second refresh ticks
    private static final long TICK_BASE = 2003228800L;

    /**
     * Set false in onCreate and not read elsewhere in this class.
     */
    private boolean loginStateChecked;

    private SwipeRefreshLayout swipeRefresh;
    private AdapterView.OnItemClickListener onCookItemClick;
    private AdapterView.OnItemLongClickListener onCookItemLongClick;

    private boolean keepScreenOn;
    /**
     * Read from the appPowerSavingMode preference in each onResume. It decides between the
     * continuous scan loop and scan-on-pull.
     */
    boolean appPowerSavingMode;

    private String gcmRegId;
    private GoogleCloudMessaging gcmInstance;

    /**
     * Length in milliseconds of the one-shot scan started by a pull to refresh in power-saving
     * mode.
     */
    private static final int ACTIVE_SCAN_PERIOD = 7000;

    /**
     * Records each probe MAC in ps800Macs.json with when it was found and a model tag "P8" + model
     * digit + "0". An existing entry is rewritten only when more than 60 seconds have passed since
     * its FoundTs. The first file written has no ModelType, which a later update more than 60
     * seconds on fills in.
     */
    private void savePs800Mac(String mac, char p800Model) {
        File rootDir;
        rootDir = getApplicationContext().getExternalFilesDir(null);
        File macsFile = new File(rootDir, "ps800Macs.json");
        if (macsFile.exists() && macsFile.length() > 0) {
            byte[] macFileBytes = new byte[(int) macsFile.length()];
            try {
                FileInputStream fis = new FileInputStream(macsFile);
                fis.read(macFileBytes);
                fis.close();

                String macString = new String(macFileBytes);
                JSONObject jsonR = new JSONObject(macString);
                JSONArray macsArray = jsonR.getJSONArray("PS800Macs");

                boolean needsWrite = true;
                boolean foundMac = false;
                Date nowDate = Calendar.getInstance().getTime();
                int timeStampJava = (int) ((System.currentTimeMillis() / 1000) - TIMESTAMP_BASE);
                for (int i = 0; i < macsArray.length(); i++) {
                    if (macsArray.getJSONObject(i).getString("PS800Mac").equalsIgnoreCase(mac)) {
                        foundMac = true;
                        int lastTs = 0;
                        if (macsArray.getJSONObject(i).has("FoundTs")) {
                            lastTs = macsArray.getJSONObject(i).getInt("FoundTs");
                        } else {
                            lastTs = 0;
                        }
                        if ((timeStampJava - lastTs) > 60) {
                            macsArray.getJSONObject(i).put("FoundTime", nowDate.toString());
                            macsArray.getJSONObject(i).put("FoundTs", timeStampJava);
                            if (!macsArray.getJSONObject(i).has("ModelType")) {
                                String modelType = "P8" + String.format("%c", p800Model) + "0";
                                macsArray.getJSONObject(i).put("ModelType", modelType);
                            }
                        } else {
                            needsWrite = false;
                        }
                        break;
                    }
                }
                if (!foundMac) {
                    String modelType = "P8" + String.format("%c", p800Model) + "0";
                    JSONObject newJsonObject = new JSONObject();
                    newJsonObject.put("PS800Mac", mac);
                    newJsonObject.put("FoundTime", nowDate.toString());
                    newJsonObject.put("FoundTs", timeStampJava);
                    newJsonObject.put("ModelType", modelType);
                    macsArray.put(newJsonObject);
                    jsonR.put("PS800Macs", macsArray);
                    FileOutputStream fos = new FileOutputStream(macsFile);
                    String contentToWrite = jsonR.toString();
                    fos.write(contentToWrite.getBytes());
                    fos.close();
                } else if (needsWrite) {
                    jsonR.put("PS800Macs", macsArray);
                    FileOutputStream fos = new FileOutputStream(macsFile);
                    String contentToWrite = jsonR.toString();
                    fos.write(contentToWrite.getBytes());
                    fos.close();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else { //First File Save
            Date nowDate = Calendar.getInstance().getTime();
            int timeStampJava = (int) ((System.currentTimeMillis() / 1000) - TIMESTAMP_BASE);

            try {
                JSONObject json = new JSONObject();
                JSONArray recipeArray = new JSONArray();
                JSONObject recipeDataJson = new JSONObject();
                recipeDataJson.put("PS800Mac", mac);
                recipeDataJson.put("FoundTime", nowDate.toString());
                recipeDataJson.put("FoundTs", timeStampJava);
                recipeArray.put(recipeDataJson);
                json.put("PS800Macs", recipeArray);
                FileOutputStream fos = new FileOutputStream(macsFile);
                String contentToWrite = json.toString();
                fos.write(contentToWrite.getBytes());
                fos.close();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps setting codes to half-degree offsets: 1 to 30 give 15 down to 0.5, 32 to 62 give 0 down
     * to -15, and anything else gives 0. For example 10 gives 10.5 and 40 gives -4.
     */
    private double decodeOffsetA(int encode) {
        double offset;
        if (encode >= 1 && encode <= 30) {
            offset = 15D - 0.5D * (encode - 1);
        } else if (encode >= 32 && encode <= 62) {
            offset = -0.5D * (encode - 32);
        } else {
            offset = 0;
        }
        return offset;
    }

    /**
     * Encodes a setting as a character code, which can be read back as a half-degree offset by
     * decodeOffsetChar. For example 10 gives 81 ('Q'), read back as 10.5, equal to
     * decodeOffsetA(10). 31, 63 and other values give 48 ('0').
     */
    private int encodeOffsetCode(int input) {
        int result;
        if (input >= 1 && input <= 26) {
            result = 91 - input;
        } else if (input >= 27 && input <= 30) {
            result = input + 22;
        } else if (input >= 32 && input <= 36) {
            result = input + 21;
        } else if (input >= 37 && input <= 62) {
            result = 159 - input;
        } else {
            result = 48;
        }
        return result;
    }

    /**
     * Returns 48 when the first setting is 63 or the second is 8. Otherwise it encodes the sum of
     * both offsets. For example (10, 4) gives 10.5 + 2 = 12.5, doubled to 25, which encodes as 85.
     */
    private int encodeCombinedCode(int input1, int input2) {
        if (input1 == 63 || input2 == 8) {
            return 48;
        } else {
            return encodeTempCode(decodeOffsetA(input1) + decodeOffsetB(input2));
        }
    }

    /**
     * 0 to 7 give 0 to 3.5 in half steps, 9 to 15 give -0.5 to -3.5, and 8 or anything else gives
     * 0.
     */
    private double decodeOffsetB(int encode) {
        double offset;
        if (encode >= 0 && encode <= 7) {
            offset = 0.5D * encode;
        } else if (encode >= 9 && encode <= 15) {
            offset = -0.5D * (encode - 8);
        } else {
            offset = 0;
        }
        return offset;
    }

    /**
     * Like encodeCombinedCode but with a wider second range. It returns 48 when the first setting
     * is 63 or the second is 16.
     */
    private int encodeCombinedCodeB(int input1, int input2) {
        if (input1 == 63 || input2 == 16) {
            return 48;
        } else {
            return encodeTempCode(decodeOffsetA(input1) + decodeOffsetC(input2));
        }
    }

    /**
     * 0 to 15 give 0 to 7.5 in half steps, 17 to 31 give -0.5 to -7.5, and 16 or anything else
     * gives 0.
     */
    private double decodeOffsetC(int encode) {
        double offset;
        if (encode >= 0 && encode <= 15) {
            offset = 0.5D * encode;
        } else if (encode >= 17 && encode <= 31) {
            offset = -0.5D * (encode - 16);
        } else {
            offset = 0;
        }
        return offset;
    }

    /**
     * Doubles and rounds the offset, then maps -30 to -5 onto 'a' to 'z', -4 to 4 onto '9' down to
     * '1', and 5 to 30 onto 'A' to 'Z'. decodeOffsetChar reads these codes back, for example 1.25
     * becomes 3 and encodes as 50 ('2'), and values beyond ±15 give 48 ('0').
     */
    private int encodeTempCode(double input) {
        int encode;
        int inputRound = (int) Math.round(input * 2);
        if (inputRound >= -30 && inputRound <= -5) {
            encode = inputRound + 127;
        } else if (inputRound >= -4 && inputRound <= 4) {
            encode = 53 - inputRound;
        } else if (inputRound >= 5 && inputRound <= 30) {
            encode = inputRound + 60;
        } else {
            encode = 0 + 48;
        }
        return encode;
    }

    /**
     * Stores one colour per MAC in CachedColorCodes.json, matched case-insensitively. The file is
     * rewritten only when a new MAC appears or the stored colour differs.
     */
    private void cacheColorCode(String mac, char colorCode) {
        File rootDir;
        rootDir = getApplicationContext().getExternalFilesDir(null);
        File macsFile = new File(rootDir, "CachedColorCodes.json");
        if (macsFile.exists() && macsFile.length() > 0) {
            byte[] macFileBytes = new byte[(int) macsFile.length()];
            try {
                FileInputStream fis = new FileInputStream(macsFile);
                fis.read(macFileBytes);
                fis.close();

                String macString = new String(macFileBytes);
                JSONObject jsonR = new JSONObject(macString);
                JSONArray macsArray = jsonR.getJSONArray("CachedColorCodeArray");

                boolean foundMac = false;
                for (int i = 0; i < macsArray.length(); i++) {
                    if (mac.equalsIgnoreCase(macsArray.getJSONObject(i).getString("MeatProbeMacAddr"))) {
                        foundMac = true;
                        if (macsArray.getJSONObject(i).getInt("ColorCode") != colorCodeFromChar(colorCode)) {
                            macsArray.getJSONObject(i).put("ColorCode", colorCodeFromChar(colorCode));
                            jsonR.put("CachedColorCodeArray", macsArray);
                            FileOutputStream fos = new FileOutputStream(macsFile);
                            String contentToWrite = jsonR.toString();
                            fos.write(contentToWrite.getBytes());
                            fos.close();
                        }
                        break;
                    }
                }
                if (!foundMac) {

                    JSONObject newJsonObject = new JSONObject();
                    newJsonObject.put("MeatProbeMacAddr", mac);
                    newJsonObject.put("ColorCode", colorCodeFromChar(colorCode));
                    macsArray.put(newJsonObject);
                    jsonR.put("CachedColorCodeArray", macsArray);
                    FileOutputStream fos = new FileOutputStream(macsFile);
                    String contentToWrite = jsonR.toString();
                    fos.write(contentToWrite.getBytes());
                    fos.close();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else { //First File Save
            try {
                JSONObject json = new JSONObject();
                JSONArray macArray = new JSONArray();
                JSONObject macJson = new JSONObject();
                macJson.put("MeatProbeMacAddr", mac);
                macJson.put("ColorCode", colorCodeFromChar(colorCode));
                macArray.put(macJson);
                json.put("CachedColorCodeArray", macArray);
                FileOutputStream fos = new FileOutputStream(macsFile);
                String contentToWrite = json.toString();
                fos.write(contentToWrite.getBytes());
                fos.close();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * '0' to '4' and 'A' to 'E' give 0 to 4. Any other character gives 15.
     */
    private int colorCodeFromChar(char colorChar) {
        int colorCode = 15;
        if (colorChar == '0' || colorChar == 'A') {
            colorCode = 0;
        } else if (colorChar == '1' || colorChar == 'B') {
            colorCode = 1;
        } else if (colorChar == '2' || colorChar == 'C') {
            colorCode = 2;
        } else if (colorChar == '3' || colorChar == 'D') {
            colorCode = 3;
        } else if (colorChar == '4' || colorChar == 'E') {
            colorCode = 4;
        }
        return colorCode;
    }

    /**
     * 'a' to 'z' give -15 to -2.5, '1' to '9' give 2 down to -2, and 'A' to 'Z' give 2.5 to 15,
     * all in half steps. '0' and any other character give 0.
     */
    private double decodeOffsetChar(char digit) {
        double offset = 0D;
        if (digit >= 'a' && digit <= 'z') {
            offset = (122 - digit) * 0.5D * -1D - 2.5D;
        } else if (digit >= '1' && digit <= '9') {
            offset = (57 - digit) * 0.5D - 2D;
        } else if (digit >= 'A' && digit <= 'Z') {
            offset = (90 - digit) * 0.5D * -1D + 15D;
        }
        return offset;
    }

    /**
     * Shows at most one of three status icons. The bridge icon wins when the bridge is connected,
     * then the extender icon for XtenderAvailable 1, or the other extender icon for 2. Any other
     * state hides all three.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem bridgeFoundItem = menu.findItem(R.id.br500_found);
        MenuItem xtenderFoundItem = menu.findItem(R.id.xtdr_found);
        MenuItem xtenderFound0Item = menu.findItem(R.id.xtdr_found0);
        if (nowCookingActive) {
            bridgeFoundItem.setEnabled(true);
            bridgeFoundItem.setVisible(true);
            xtenderFoundItem.setEnabled(false);
            xtenderFoundItem.setVisible(false);
            xtenderFound0Item.setEnabled(false);
            xtenderFound0Item.setVisible(false);
        } else if (prefs.getInt("XtenderAvailable", 0) == 1) {
            bridgeFoundItem.setEnabled(false);
            bridgeFoundItem.setVisible(false);
            xtenderFoundItem.setEnabled(true);
            xtenderFoundItem.setVisible(true);
            xtenderFound0Item.setEnabled(false);
            xtenderFound0Item.setVisible(false);
        } else if (prefs.getInt("XtenderAvailable", 0) == 2) {
            bridgeFoundItem.setEnabled(false);
            bridgeFoundItem.setVisible(false);
            xtenderFoundItem.setEnabled(false);
            xtenderFoundItem.setVisible(false);
            xtenderFound0Item.setEnabled(true);
            xtenderFound0Item.setVisible(true);
        } else {
            bridgeFoundItem.setEnabled(false);
            bridgeFoundItem.setVisible(false);
            xtenderFoundItem.setEnabled(false);
            xtenderFoundItem.setVisible(false);
            xtenderFound0Item.setEnabled(false);
            xtenderFound0Item.setVisible(false);
        }
        return true;
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        boolean available;
        // A non-zero result is an error. Recoverable ones show the Play services dialog with
        // request code 9000, others finish this activity, and both return false.
        if (resultCode != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } else {
                finish();
            }
            available = false;
        } else {
            available = true;
        }
        return available;
    }

    private String getSavedGcmToken() {
        String token = prefs.getString("gcmtid", "");
        // Returns the stored token, or an empty string when none is saved, which onCreate uses as
        // the signal to register.
        return token.isEmpty() ? "" : token;
    }

    private void fetchGcmToken() {
        // Registration blocks, so it runs on an AsyncTask's background thread. Failures are
        // printed and leave the saved token empty, so registration is tried again at the next
        // launch.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (gcmInstance == null) {
                        gcmInstance = GoogleCloudMessaging.getInstance(FirstActivity.this);
                    }
                    gcmRegId = gcmInstance.register("YOUR_GCM_SENDER_ID");
                    saveGcmToken(gcmRegId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                Log.i("JORDAN-1", "regid received.");
            }
        }.execute(null, null, null);
    }

    /**
     * apply writes the token in the background. getSavedGcmToken reads it from the same
     * preferences.
     */
    private void saveGcmToken(String token) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gcmtid", token);
        editor.apply();
    }

    /**
     * Sends opcode 33 with the recipe key on the service operation action. Nothing here checks
     * whether a receiver handled it.
     */
    private void broadcastDeleteRecipe(String recipeKey) {
        Intent intent = new Intent(serviceOperationAction);
        Bundle appBundle = new Bundle();
        appBundle.putInt("opcode", 33);
        appBundle.putString("RecipeKey", recipeKey);
        intent.putExtras(appBundle);
        sendBroadcast(intent);
    }

    /**
     * Sends opcode 22 with the recipe key on the same action as the delete broadcast.
     */
    private void broadcastMoveToHistory(String recipeKey) {
        Intent intent = new Intent(serviceOperationAction);
        Bundle appBundle = new Bundle();
        appBundle.putInt("opcode", 22);
        appBundle.putString("RecipeKey", recipeKey);
        intent.putExtras(appBundle);
        sendBroadcast(intent);
    }

    // Returns the local name (AD type 0x08 or 0x09) from a BLE advertisement record.
    private String parseAdvertisedName(byte[] scanRecord) {
        int nameIndex = 0;
        int index = 0;
        // Each AD structure is a length byte, a type byte and length - 1 data bytes. A zero length
        // ends the record.
        while (index < scanRecord.length - 2) {
            int typeIndex = index + 1;
            int length = scanRecord[index] & 0xff;
            if (length == 0) {
                break;
            }
            int dataIndex = typeIndex + 1;
            switch (scanRecord[typeIndex] & 0xff) {
                case 8:
                case 9: {
                    // Returns null when the name would run past the record. For example, length 5
                    // and type 9 give a four-byte name.
                    if (dataIndex + length - 1 > scanRecord.length) {
                        return null;
                    }
                    byte[] nameBytes = new byte[length - 1];
                    length--;
                    for (; length > 0; length--) {
                        nameBytes[nameIndex] = scanRecord[dataIndex];
                        nameIndex++;
                        dataIndex++;
                    }
                    return new String(nameBytes);
                }
                default:
                    length--;
                    // Skips to the next structure. With length 2 at index 0, the next structure
                    // starts at index 3.
                    index = length + dataIndex;
                    continue;
            }
        }
        return null;
    }

    private PopupWindow unusedPopupPlaceholderGuard;

    private class WifiStateReceiver extends BroadcastReceiver {
        /**
         * Tracks Wi-Fi connection progress: 0 idle, 1 after CONNECTING, 2 after CONNECTED. At 2 it
         * starts the services and returns to 0, so each new connection starts them once.
         */
        int connectState = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            int meatProbeBridgeFound = 0;
            if (intent.getAction().equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // The detailed state is compared by its name string. A CONNECTED event without a
                // CONNECTING before it leaves the state at 0.
                if (connectState == 0 && networkInfo.getDetailedState().toString().equalsIgnoreCase("CONNECTING")) {
                    connectState = 1;
                }
                if (connectState == 1 && networkInfo.getDetailedState().toString().equalsIgnoreCase("CONNECTED")) {
                    connectState = 2;
                }
                if (connectState == 2) {
                    Log.d("Jordan", "Connected! Can start sync recipe!");
                    extenderEnabled = prefs.getBoolean("extenderEnabled", true);
                    if (extenderEnabled) {
                        startService(new Intent(FirstActivity.this, ExtenderService.class));
                        startService(new Intent(FirstActivity.this, TCPConnectService.class));
                        startService(new Intent(FirstActivity.this, SyncRecipeService.class));
                    }
                    connectState = 0;
                }
            } else if (intent.getAction().equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Any SSID containing one of the two bridge name patterns sets the flag for that
                // product. Later results do not clear it within the same broadcast.
                List<android.net.wifi.ScanResult> scanResults = wifiManager.getScanResults();
                int size = scanResults.size();
                int meatStickBridgeFound = 0;
                for (int i = 0; i < size; i++) {
                    if (scanResults.get(i).SSID.contains("MeatStickBridge")) {
                        meatStickBridgeFound = 1;
                    } else if (scanResults.get(i).SSID.contains("MeatProbeBridge")) {
                        meatProbeBridgeFound = 1;
                    }
                }
                // Offers setup only while no bridge is connected, the found bridge matches
                // productModel, and no setup dialog is already open.
                if (!GetNowCookingService.isBridgeConnected()) {
                    if (meatStickBridgeFound == 1 && productModel == 0 && !bridgeSetupPrompted) {
                        bridgeSetupPrompted = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(FirstActivity.this)
                                        .setTitle("Bridge Setup")
                                        .setMessage("The Roastly Bridge has been detected. Would you like to start the setup tutorial?")
                                        .setCancelable(false)
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                bridgeSetupPrompted = false;
                                                // With the not-logged-in account value, the user is
                                                // sent to the tutorial, and GoBackToBridgeSetting is
                                                // set to return them afterwards. A logged-in user
                                                // goes straight to bridge settings with no
                                                // access-point list.
                                                if (prefs.getString("userAccount", "MeatStickUserDoesNotLogin").equals("MeatStickUserDoesNotLogin")) {
                                                    prefs.edit().putBoolean("GoBackToBridgeSetting", true).apply();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putBoolean("GoToCheckApp", false);
                                                    bundle.putParcelable("br600bt", bridgeDevice);
                                                    Intent intent = new Intent();
                                                    intent.setClass(FirstActivity.this, QSTutorialT5ForBridge.class);
                                                    intent.putExtras(bundle);
                                                    startActivity(intent);
                                                } else {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("apListJson", "null_list");
                                                    bundle.putParcelable("br600bt", bridgeDevice);
                                                    Intent intent = new Intent();
                                                    intent.setClass(FirstActivity.this, BridgeSettingActivity_n1.class);
                                                    intent.putExtras(bundle);
                                                    startActivity(intent);
                                                }
                                            }
                                        })
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                bridgeSetupPrompted = false;
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                    if (meatProbeBridgeFound == 1 && productModel == 1 && !bridgeSetupPrompted) {
                        bridgeSetupPrompted = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(FirstActivity.this)
                                        .setTitle("Bridge Setup")
                                        .setMessage("The Searly Bridge has been detected. Would you like to start the setup tutorial?")
                                        .setCancelable(false)
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                bridgeSetupPrompted = false;
                                                Intent intent = new Intent(FirstActivity.this, MSSetupB2.class);
                                                startActivity(intent);
                                            }
                                        })
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Declining shows a second dialog, and
                                                // bridgeSetupPrompted is cleared only when that one
                                                // is dismissed, so no new setup prompt appears while
                                                // it is open.
                                                new AlertDialog.Builder(FirstActivity.this)
                                                        .setTitle("Bridge Setup")
                                                        .setMessage("If you do not wish to setup the Bridge, please turn it off to keep from receiving this message.")
                                                        .setCancelable(false)
                                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                bridgeSetupPrompted = false;
                                                            }
                                                        })
                                                        .show();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                }
            }
        }
    }

}
