/*
 * Collects a cook name and alarm thresholds, delivers the cook to the probe, and starts
 * ActivityNew9 with the settings. onCreate derives default thresholds from the target temperatures
 * and wires up picker dialogs, disable checkboxes, help tooltips and a one-time prompt chain. The
 * start button branches on modelType. The Bluetooth path connects to the passed device, writes a
 * 20-byte command once services are discovered, disconnects on a successful write, and launches 2
 * seconds after the disconnect. Model 3 and the other model 4 cases instead parse hostId and udid
 * from probeMac after 3 seconds. The gatt handle, writeDone, connectAttempts, progressDialog and
 * handler are shared across these steps.
 */
package com.quabevan.app;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

/*
This activity is part of the new probe cook process. User names their meat, and sets warning levels.
 */

public class ActivityNew7 extends AppCompatActivity
{

    ///////////////////////////////////////////////////////////////////////////////////////////
    //                                 LAYOUT OBJECTS                                        //
    ///////////////////////////////////////////////////////////////////////////////////////////

	Toolbar toolbar;
	/**
	 * Each help icon toggles one tooltip, tracked in earlyTip or ambientTip.
	 */
	ImageView earlyWarningHelp,ambientWarningHelp;
	TextView atempbLabel,atempaLabel,earlyLabel,targetLabel;
	/**
	 * Each of the four temperature fields opens a number-picker dialog on click; confirming writes
	 * the value into the matching int field and shows it with a degree sign and unit letter, so
	 * later code reads the int fields, not this text.
	 */
	EditText nameEdit,earlyWarningEdit,ambientLowEdit,ambientHighEdit,targetEdit;
	/**
	 * A checked box disables its warning group: the fields grey out, and launchCookActivity
	 * replaces the values with sentinels (255 for early warning, 999 for both ambient limits).
	 */
	CheckBox internalWarningCheck,ambientWarningCheck;
	Button startButton;
    private RelativeLayout nameLayout;
    /**
     * Targets of the first-run tap-target prompts, shown in the order name, internal warnings,
     * ambient warnings.
     */
    private LinearLayout internalWarnLayout,ambientWarnLayout;

    ///////////////////////////////////////////////////////////////////////////////////////////
    //                                  INTENT AND BUNDLE                                    //
    ///////////////////////////////////////////////////////////////////////////////////////////

    private static Bundle resultBundle;
	/**
	 * Static, so each new ActivityNew7 instance replaces the intent the last one built; onCreate
	 * points it at ActivityNew9 and launchCookActivity fills and starts it.
	 */
	private static Intent nextIntent;

    ///////////////////////////////////////////////////////////////////////////////////////////
    //                                   PERMANENT STORAGE                                   //
    ///////////////////////////////////////////////////////////////////////////////////////////

    private SharedPreferences prefs;

    // Company ID stored in shared preferences
    int companyId;

    // Temperature unit is also stored in shared preferences
	private int temperatureUnit;

	// Whether screen should stay on during cook or not (stored in preferences)
	private boolean keepScreenOn;

	// Whether the bridge is used for smoke cooks on model type 4 (stored in preferences)
	private boolean probePowerSaving;

    ///////////////////////////////////////////////////////////////////////////////////////////
    //                                  UTILITY OBJECTS                                      //
    ///////////////////////////////////////////////////////////////////////////////////////////

	private static Context appContext;
	/**
	 * Shown when a delivery starts. It is dismissed by the 3-second timers, the 2-second
	 * disconnect timer, resetPairing and the error paths, each of which checks isShowing first.
	 */
	private ProgressDialog progressDialog;

    ///////////////////////////////////////////////////////////////////////////////////////////
    //                          CHECK PROBE WARNING LEVELS GLOBAL VALUES                     //
    ///////////////////////////////////////////////////////////////////////////////////////////

	int earlyWarningTemp,targetTemp,ambientLowTemp,ambientHighTemp;

    ///////////////////////////////////////////////////////////////////////////////////////////
    //                          STRINGS PASSED FROM PREVIOUS ACTIVITES                       //
    ///////////////////////////////////////////////////////////////////////////////////////////

	String cookType,meatType,meatCut,serialNumber,meatName,meatStickName;
	/**
	 * Received in the unit chosen by temperatureUnit (0 gives C labels, any other value F labels);
	 * the Bluetooth command encodes them with convertTemp.
	 */
	int setInternalTemp,setAmbientTemp,setCookHour,setCookMinute;
	/**
	 * hostId and udid come from the extras, but the non-Bluetooth paths overwrite them with values
	 * parsed from probeMac before launching.
	 */
	int udid,hostId,modelType,battType,initInternalTemp,initAmbientTemp,colorCode;
	int calibration1,calibration2,calibration3,calibration4,firmwareVersion;
	double batteryVoltage;
	String productName;
	String probeMac;		// hostId and udid as hex; parsed for model types 3 and 4

	boolean started = false;

    ///////////////////////////////////////////////////////////////////////////////////////////
    //                                      BLE STUFF                                        //
    ///////////////////////////////////////////////////////////////////////////////////////////

	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Takes effect only while setScanning(true) has registered it with the adapter;
	 * setScanning(false) removes it before a matched device is connected.
	 */
	private BluetoothAdapter.LeScanCallback scanCallback;
	/**
	 * Single connection handle shared by the start button, connectDevice, the callback's retries
	 * and resetPairing; each new connectGatt call replaces it.
	 */
	private BluetoothGatt gatt = null;
	/**
	 * Created while the activity is constructed on the main thread, so every runnable posted here
	 * runs on the UI thread; launchCookActivity clears its whole queue.
	 */
	Handler handler = new Handler();

    /**
     * connectDevice reuses gatt only when the device address equals this value; the start button
     * clears it before each new connection.
     */
    private String connectedAddress = null;
    /**
     * Set by connectDevice when it opens a connection, and copied into connectedAddress once the
     * callback reports STATE_CONNECTED.
     */
    private String pendingAddress = null;
    private List<BluetoothGattService> services = null;
    private BluetoothGattService writeService = null;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    /**
     * Points at the same characteristic as writeCharacteristic, the first one of the chosen
     * service.
     */
    private BluetoothGattCharacteristic readCharacteristic = null;
    /**
     * The device handed over in the extras; the start button and both retry paths connect to this
     * device.
     */
    private BluetoothDevice device;
    /**
     * Counts reconnects after a failure: at 0 one retry is made; at 1 the next failure shows the
     * pairing error and resets the count to 0.
     */
    private int connectAttempts;
	private WifiManager wifiManager;
    byte[] commandBytes;
    /**
     * Becomes true only after a successful characteristic write; the disconnect handler launches
     * the next screen only when it is set, and otherwise treats the disconnect as a failure.
     */
    private boolean writeDone;
    /**
     * Passed to the next screen, and sent as one value in the command for models 0 and 2; the
     * start button can force it true for model 4 in power-saving smoke cooks.
     */
    private boolean bridgeAvailable;
    /**
     * null means the tooltip is hidden; the help buttons and tooltip clicks switch between a shown
     * view and null.
     */
    private ToolTipView earlyTip,ambientTip;
    private ToolTipRelativeLayout tooltipLayout;


    /**
     * Runs setup in order: bind views and toolbar, read extras and preferences, fill defaults,
     * register listeners, then set the initial checkbox states so the already registered listeners
     * apply the greying, and last show the first-run prompts.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new7);
		// Must follow setContentView, since findViewById searches the inflated layout, and must
		// precede setSupportActionBar, which needs toolbar bound.
		bindViews();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

		wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);

		// All extra information passed from the previous activity
		final Bundle extras = getIntent().getExtras();
		cookType = extras.getString("cooktype");                    // Type of cook
		meatType = extras.getString("meattype");                    // Type of meat
		meatCut = extras.getString("meatcut");                      // Cut of meat
		serialNumber = extras.getString("serialnostr");
		setInternalTemp = extras.getInt("setinternaltemp");         // Meat doneness target temp
		setAmbientTemp = extras.getInt("setambienttemp");           // Ambient target temp
		setCookHour = extras.getInt("setcookhour");                 // Cook hours
		setCookMinute = extras.getInt("setcookminute");             // Cook minutes
		hostId = extras.getInt("hostid");
		udid = extras.getInt("udid");
		modelType = extras.getInt("p8ModelType");
		battType = extras.getInt("p8BattType");
		initInternalTemp = extras.getInt("initInternal");
		initAmbientTemp = extras.getInt("initAmbient");
		colorCode = extras.getInt("colorCode");
		calibration1 = extras.getInt("ca1");
		calibration2 = extras.getInt("ca2");
		calibration3 = extras.getInt("ca3");
		calibration4 = extras.getInt("ca4");
        firmwareVersion = extras.getInt("P8FirmwareVersion");
		probeMac = extras.getString("MeatProbeMac");
		batteryVoltage = extras.getDouble("BatteryVol");
		// Read as a Parcelable; every connectGatt call in this class is made on it.
		device = extras.getParcelable("SelectedBtDevice");

		// Used only in the progress dialog messages.
		productName = getResources().getString(R.string.PS800Name);

		// Starts false so that only a write made by this instance can trigger the launch.
		writeDone = false;

		// The bridge is only considered for model types 0 and 2.
        bridgeAvailable = modelType == 0 || modelType == 2? GetNowCookingService.isBridgeAvailable() : false;

        appContext = this;

		// Missing keys fall back to companyId 1, temperatureUnit 1 (the F branch below),
		// keepScreenOn true and probePowerSaving false.
		prefs = getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
		companyId = prefs.getInt("CompanyIden", 1);
		temperatureUnit = prefs.getInt("temperatureunit",1);
		keepScreenOn = prefs.getBoolean("screenOnDuringCook",true);
		// Applies the screen-on preference to this window for as long as the activity is shown.
		if(keepScreenOn)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		probePowerSaving = prefs.getBoolean("probePowerSavingMode",false);

		// Set up the intent for launching the next activity
		nextIntent = new Intent();
		// Only the target class is set here; the extras are added in launchCookActivity.
		nextIntent.setClass(this,ActivityNew9.class);

		// The cook name defaults to the meat cut and is read back from nameEdit only at launch, so
		// edits made before tapping start are kept.
		meatName = meatCut;
		nameEdit.setText(meatName);

		// Celsius defaults: early warning 3 below the target, ambient low 25 below and high 5
		// above the ambient setting. For example, setInternalTemp 60 and setAmbientTemp 120 give
		// 57, 60, 95 and 125.
		if(temperatureUnit == 0)
		{
			earlyWarningTemp = setInternalTemp - 3;
			earlyWarningEdit.setText(earlyWarningTemp+"" + (char) 0x00B0 + "C");
			targetTemp = setInternalTemp;
			targetEdit.setText(targetTemp+""+ (char) 0x00B0 +"C");
			ambientLowTemp = setAmbientTemp - 25;
			ambientLowEdit.setText(ambientLowTemp+ "" + (char) 0x00B0 + "C");
			ambientHighTemp = setAmbientTemp + 5;
			ambientHighEdit.setText(ambientHighTemp+ "" + (char) 0x00B0 + "C");
		}
		else
		{
			// Fahrenheit uses offsets of 5, 50 and 10. For example, 140 internal and 225 ambient
			// give early 135, target 140, low 175 and high 235.
			earlyWarningTemp = setInternalTemp - 5;
			earlyWarningEdit.setText(earlyWarningTemp+""+(char) 0x00B0 +"F");
			targetTemp = setInternalTemp;
			targetEdit.setText(targetTemp+""+(char) 0x00B0 +"F");
			ambientLowTemp = setAmbientTemp - 50;
			ambientLowEdit.setText(ambientLowTemp+ "" + (char) 0x00B0 + "F");
			ambientHighTemp = setAmbientTemp + 10;
			ambientHighEdit.setText(ambientHighTemp+ "" + (char) 0x00B0 + "F");
		}

		// Builds a fresh picker and dialog on each click, starting at the current
		// earlyWarningTemp; the field changes only when OK is pressed.
		earlyWarningEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RelativeLayout relativeLayout = new RelativeLayout(ActivityNew7.this);
				final CustomNumberPicker1 myNP3 = new CustomNumberPicker1(ActivityNew7.this);
				int tempVal = earlyWarningTemp;

				if(temperatureUnit == 0)
				{
					// Internal limits are capped at 100 C or 212 F and floored at 0, within 120 C
					// or 200 F of the current value. For example, 57 C gives a range of 0..100,
					// and 135 F gives 0..212.
					if(tempVal+120 > 100)
					{
						myNP3.setMaxValue(100);
					}
					else
					{
						myNP3.setMaxValue(tempVal+120);
					}
					if(tempVal-120 < 0)
					{
						myNP3.setMinValue(0);
					}
					else
					{
						myNP3.setMinValue(tempVal-120);
					}
					myNP3.setValue(tempVal);
				}
				else
				{
					if(tempVal+200 > 212)
					{
						myNP3.setMaxValue(212);
					}
					else
					{
						myNP3.setMaxValue(tempVal+200);
					}
					if(tempVal-200 < 0)
					{
						myNP3.setMinValue(0);
					}
					else
					{
						myNP3.setMinValue(tempVal-200);
					}
					myNP3.setValue(tempVal);
				}
				// Blocks focus on the picker's inner text field, so the value changes only by
				// scrolling and no soft keyboard opens.
				myNP3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				// The fixed 50 by 50 parameters go on the wrapper layout; the picker itself is
				// centred at wrap-content size.
				RelativeLayout.LayoutParams pickerParam = new RelativeLayout.LayoutParams(50, 50);
				RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				param2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				relativeLayout.setLayoutParams(pickerParam);
				relativeLayout.addView(myNP3,param2);


				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityNew7.this);
				alertDialog.setTitle("Select early warning temperature.");
				alertDialog.setView(relativeLayout);
				// Not cancelable, so the dialog closes only through OK, which stores the picker
				// value, or Cancel, which leaves earlyWarningTemp unchanged.
				alertDialog.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// launchCookActivity bundles this field and the Bluetooth command encodes
						// it, unless the internal checkbox makes launchCookActivity replace it
						// with 255.
						earlyWarningTemp = myNP3.getValue();

                        String earlyWarningStr = temperatureUnit == 0? earlyWarningTemp + "" + (char) 0x00B0 + "C" : earlyWarningTemp+""+(char) 0x00B0 +"F";
                        earlyWarningEdit.setText(earlyWarningStr);
						String newValueMsg = "New Value: " + earlyWarningTemp;
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});

				AlertDialog alert = alertDialog.create();
				alert.show();
			}
		});

		// Same picker and limits as the early warning dialog, applied to targetTemp.
		targetEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RelativeLayout relativeLayout = new RelativeLayout(ActivityNew7.this);
				final CustomNumberPicker1 myNP3 = new CustomNumberPicker1(ActivityNew7.this);
				int tempVal = targetTemp;

				if(temperatureUnit == 0)
				{
					if(tempVal+120 > 100)
					{
						myNP3.setMaxValue(100);
					}
					else
					{
						myNP3.setMaxValue(tempVal+120);
					}
					if(tempVal-120 < 0)
					{
						myNP3.setMinValue(0);
					}
					else
					{
						myNP3.setMinValue(tempVal-120);
					}
					myNP3.setValue(tempVal);
				}
				else
				{
					if(tempVal+200 > 212)
					{
						myNP3.setMaxValue(212);
					}
					else
					{
						myNP3.setMaxValue(tempVal+200);
					}
					if(tempVal-200 < 0)
					{
						myNP3.setMinValue(0);
					}
					else
					{
						myNP3.setMinValue(tempVal-200);
					}
					myNP3.setValue(tempVal);
				}
				myNP3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				RelativeLayout.LayoutParams pickerParam = new RelativeLayout.LayoutParams(50, 50);
				RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				param2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				relativeLayout.setLayoutParams(pickerParam);
				relativeLayout.addView(myNP3,param2);


				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityNew7.this);
				alertDialog.setTitle("Select target warning temperature.");
				alertDialog.setView(relativeLayout);
				alertDialog.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// targetTemp is bundled as the at-target alarm and is also encoded into
						// bytes 12-13 of the Bluetooth command.
						targetTemp = myNP3.getValue();

                        String earlyWarningStr = temperatureUnit == 0? targetTemp + "" + (char) 0x00B0 + "C" : targetTemp+""+(char) 0x00B0 +"F";
                        targetEdit.setText(earlyWarningStr);
						String newValueMsg = "New Value: " + targetTemp;
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});

				AlertDialog alert = alertDialog.create();
				alert.show();
			}
		});


		// The ambient pickers keep the floor of 0 but have no upper cap; the maximum is the
		// current value plus 120 or 200. For example, 175 F gives a range of 0..375.
		ambientLowEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RelativeLayout relativeLayout = new RelativeLayout(ActivityNew7.this);
				final CustomNumberPicker1 myNP3 = new CustomNumberPicker1(ActivityNew7.this);
				int tempVal = ambientLowTemp;

				if(temperatureUnit == 0)
				{
					myNP3.setMaxValue(tempVal+120);
					if(tempVal-120 < 0)
					{
						myNP3.setMinValue(0);
					}
					else
					{
						myNP3.setMinValue(tempVal-120);
					}
					myNP3.setValue(tempVal);
				}
				else
				{
					myNP3.setMaxValue(tempVal+200);
					if(tempVal-200 < 0)
					{
						myNP3.setMinValue(0);
					}
					else
					{
						myNP3.setMinValue(tempVal-200);
					}
					myNP3.setValue(tempVal);
				}
				myNP3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				RelativeLayout.LayoutParams pickerParam = new RelativeLayout.LayoutParams(50, 50);
				RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				param2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				relativeLayout.setLayoutParams(pickerParam);
				relativeLayout.addView(myNP3,param2);


				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityNew7.this);
				alertDialog.setTitle("Select ambient warning temperature (below).");
				alertDialog.setView(relativeLayout);
				alertDialog.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Only the bundle carries ambientLowTemp; the Bluetooth command has no
						// field for it.
						ambientLowTemp = myNP3.getValue();

                        String earlyWarningStr = temperatureUnit == 0? ambientLowTemp + "" + (char) 0x00B0 + "C" : ambientLowTemp+""+(char) 0x00B0 +"F";
                        ambientLowEdit.setText(earlyWarningStr);
						String newValueMsg = "New Value: " + ambientLowTemp;
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});

				AlertDialog alert = alertDialog.create();
				alert.show();
			}
		});

		// Same as the low picker, applied to ambientHighTemp. For example, 235 F gives a range of
		// 35..435.
		ambientHighEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RelativeLayout relativeLayout = new RelativeLayout(ActivityNew7.this);
				final CustomNumberPicker1 myNP3 = new CustomNumberPicker1(ActivityNew7.this);
				int tempVal = ambientHighTemp;

				if(temperatureUnit == 0)
				{
					myNP3.setMaxValue(tempVal+120);
					if(tempVal-120 < 0)
					{
						myNP3.setMinValue(0);
					}
					else
					{
						myNP3.setMinValue(tempVal-120);
					}
					myNP3.setValue(tempVal);
				}
				else
				{
					myNP3.setMaxValue(tempVal+200);
					if(tempVal-200 < 0)
					{
						myNP3.setMinValue(0);
					}
					else
					{
						myNP3.setMinValue(tempVal-200);
					}
					myNP3.setValue(tempVal);
				}
				myNP3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				RelativeLayout.LayoutParams pickerParam = new RelativeLayout.LayoutParams(50, 50);
				RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				param2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				relativeLayout.setLayoutParams(pickerParam);
				relativeLayout.addView(myNP3,param2);


				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityNew7.this);
				alertDialog.setTitle("Select ambient warning temperature (above).");
				alertDialog.setView(relativeLayout);
				alertDialog.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						ambientHighTemp = myNP3.getValue();

                        String earlyWarningStr = temperatureUnit == 0? ambientHighTemp + "" + (char) 0x00B0 + "C" : ambientHighTemp+""+(char) 0x00B0 +"F";
                        ambientHighEdit.setText(earlyWarningStr);
						String newValueMsg = "New Value: " + ambientHighTemp;
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});

				AlertDialog alert = alertDialog.create();
				alert.show();
			}
		});


		// Chooses the delivery path by modelType; a modelType other than 0, 2, 3 or 4 passes
		// through every branch and the click has no effect.
		startButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                // Forces bridgeAvailable true for model 4 when power saving is on and cookType
                // contains Smoke. A 7-character probeMac then takes the Bluetooth branch below.
                if (modelType == 4 && probePowerSaving)
                {
                    if(cookType.contains("Smoke"))
                    {
                        bridgeAvailable = true;
                    }
                }
				if(modelType == 0 || modelType == 2) {

					// Without Bluetooth LE support, or without an adapter further down, the
					// activity simply closes.
					if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
						finish();
					}
					else
					{
						final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
						bluetoothAdapter = bluetoothManager.getAdapter();

						// Drops any earlier connection, so a second start after a failure opens a
						// new handle instead of reusing an old one.
						connectedAddress = null;
						if (gatt != null) {
							gatt.close();
							gatt = null;
						}

						if (bluetoothAdapter == null) {
							finish();
						} else {
							startButton.setText("Processing");
							// Stays unclickable until resetPairing or an error path restores the
							// START! label and clickability, so taps cannot open overlapping
							// connections.
							startButton.setClickable(false);
							progressDialog = ProgressDialog.show(ActivityNew7.this, "Please Wait...", "Sending cook to your " + productName + ".", true);
							// Starting at 0 allows exactly one automatic reconnect in the GATT
							// callback.
							connectAttempts = 0;
							// autoConnect false requests a direct connection; every later step is
							// driven by gattCallback.
							gatt = device.connectGatt(ActivityNew7.this, false, gattCallback);
							// After 12 seconds only the dialog text changes; the connection
							// attempt keeps running.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (progressDialog != null && progressDialog.isShowing())
										progressDialog.setMessage("This is taking a big longer than usual. There may be some interference.");
								}
							}, 12000);
						}
					}
				}
				else if(modelType == 3)
				{
					startButton.setText("Processing");
					startButton.setClickable(false);
					progressDialog = ProgressDialog.show(ActivityNew7.this,"Please Wait...", "Sending cook to " + productName +"...", true);
					// No device communication happens on this path; after 3 seconds hostId and
					// udid are parsed from probeMac and the next screen starts.
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if(progressDialog != null && progressDialog.isShowing())
								progressDialog.dismiss();

							// A 7-character value uses its last four characters as two hex pairs;
							// for example, a tail of 0A1B gives hostId 10 and udid 27. A
							// 4-character value is read the same way from its start.
							if(probeMac.length() == 7)
							{
								hostId = Integer.parseInt(probeMac.substring(3,5),16);
								udid = Integer.parseInt(probeMac.substring(5,7),16);
								launchCookActivity();
							}
							else if(probeMac.length() == 4)
							{
								hostId = Integer.parseInt(probeMac.substring(0,2),16);
								udid = Integer.parseInt(probeMac.substring(2,4),16);
								launchCookActivity();
							}
							else  //Unknown error occured
							{
								// Any other length, including empty, shows a non-cancelable dialog
								// whose OK opens FirstActivity with CLEAR_TOP, removing the
								// screens above it.
								final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityNew7.this);
								alertDialog.setTitle("Pairing Failed");
								alertDialog.setMessage("Please try again.");
								alertDialog.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										Intent intent = new Intent(ActivityNew7.this, FirstActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									}
								});

								AlertDialog alert = alertDialog.create();
								alert.show();
							}
						}
					},3000);
				}
				else if(modelType == 4)
				{
                    // Model 4 uses Bluetooth only when a bridge is available and probeMac has 7
                    // characters; otherwise it takes the same timed hand-off as model 3.
                    if(bridgeAvailable && probeMac.length() == 7)
                    {
                        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                        {
                            finish();
                        }
                        else
                        {
                            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            bluetoothAdapter = bluetoothManager.getAdapter();

                            connectedAddress = null;
                            if (gatt != null)
                            {
                                gatt.close();
                                gatt = null;
                            }

                            if (bluetoothAdapter == null)
                            {
                                finish();
                            }
                            else
                            {
                                startButton.setText("Processing");
                                startButton.setClickable(false);
                                progressDialog = ProgressDialog.show(ActivityNew7.this, "Please Wait...", "Sending cook to your " + productName + ".", true);
                                connectAttempts = 0;
                                gatt = device.connectGatt(ActivityNew7.this, false, gattCallback);
                                handler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.setMessage("This is taking a big longer than usual. There may be some interference.");
                                    }
                                }, 12000);
                            }
                        }
                    }
                    else
                    {
                        startButton.setText("Processing");
                        startButton.setClickable(false);
                        progressDialog = ProgressDialog.show(ActivityNew7.this, "Please Wait...", "Sending cook to " + productName + "...", true);
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();

                                if (probeMac.length() == 7)
                                {
                                    hostId = Integer.parseInt(probeMac.substring(3, 5), 16);
                                    udid = Integer.parseInt(probeMac.substring(5, 7), 16);
                                    launchCookActivity();
                                }
                                else if (probeMac.length() == 4)
                                {
                                    hostId = Integer.parseInt(probeMac.substring(0, 2), 16);
                                    udid = Integer.parseInt(probeMac.substring(2, 4), 16);
                                    launchCookActivity();
                                }
                                else  //Unknown error occured
                                {
                                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityNew7.this);
                                    alertDialog.setTitle("Pairing Failed");
                                    alertDialog.setMessage("Please try again.");
                                    alertDialog.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            Intent intent = new Intent(ActivityNew7.this, FirstActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                    });

                                    AlertDialog alert = alertDialog.create();
                                    alert.show();
                                }
                            }
                        }, 3000);
                    }
				}
			}
		});

		// Matches advertisements against meatStickName and hands a match to connectDevice,
		// stopping the scan first.
		scanCallback = new BluetoothAdapter.LeScanCallback()
		{
			@Override
			public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord)
			{
				// Fixed offsets in the raw advertisement: bytes 5-23 hold the name, byte 24 the
				// battery, bytes 25-26 the model. A record shorter than 27 bytes is zero-padded,
				// not rejected.
				byte[] record = Arrays.copyOf(scanRecord, Math.max(scanRecord.length, 27));
				// From the padded record: 19 name bytes (5-23), one battery byte (24) and two
				// model bytes (25-26); only the name bytes are used below.
				byte[] ms_name_bytes = Arrays.copyOfRange(record, 5, 24);
				byte[] ms_battery_bytes = Arrays.copyOfRange(record, 24, 25);
				byte[] ms_modelType_bytes = Arrays.copyOfRange(record, 25, 27);

				String scanned_ms_name;
				try
				{
					// Every Java runtime supports UTF-8, so the catch only satisfies the checked
					// exception; if it ran, the name would be empty.
					scanned_ms_name = new String(ms_name_bytes, "UTF-8");
				}
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
					scanned_ms_name = "";
				}

				Log.d("DEVLOG-1","Scanned MeatStick Name: "+scanned_ms_name);

				final String scannedName = scanned_ms_name;

				// Matching runs as a runnable on handler, on the UI thread, using the captured
				// final scannedName and scanRecord.
				handler.post(new Runnable() {
					@Override
					public void run()
					{
                        Log.d("DEVLOG-111", "Going to do connect()! Device name: " + device.getName());

                        // Skips devices that have neither a system name nor a decoded advertised
                        // name.
                        if (device.getName() == null && scannedName.equals("")) return;

                        final String meat_stick_name2 = scannedName;
                        String meat_stick_hex = bytesToHex(scanRecord);

                        Log.d("DEVLOG-1", "meatStickName: " + meatStickName + ", scanned_ms_name2: " + meat_stick_name2);

                        // Only scanned names whose first two characters contain G8 or P8 are
                        // considered.
                        if (meat_stick_name2.substring(0, 2).contains("G8") || meat_stick_name2.substring(0, 2).contains("P8"))
                        {
                            //If MeatStickName matches, then connect.
                            //or it is default "connectTo" name and meat_stick_name is G8 or P8, then connect.
                            //else, return.
                            Log.d("DEVLOG-1A", "1: " + meatStickName + ", 1-1: " + meatStickName.substring(12, 19) + ", 2: " + meat_stick_name2 + ", 2-1: " + meat_stick_name2.substring(12, 19));
                            // Connects when characters 12-18 of meatStickName and the scanned name
                            // match, ignoring case. Otherwise, a meatStickName containing
                            // AnyMeatStick accepts a device whose system name contains G8 or P8
                            // and whose hex record contains the paired string checked below.
                            if (meatStickName.substring(12, 19).equalsIgnoreCase(meat_stick_name2.substring(12, 19)))
                            {
                                // Scanning stops before connecting, so later advertisements do not
                                // call connectDevice again.
                                setScanning(false);
                                connectDevice(device, scanRecord, meat_stick_name2);
                            }
                            else if (meatStickName.contains("AnyMeatStick") && device.getName().contains("G8") && meat_stick_hex.contains("4738"))
                            {
                                setScanning(false);
                                connectDevice(device, scanRecord, device.getName());
                            }
                            else if (meatStickName.contains("AnyMeatStick") && device.getName().contains("P8") && meat_stick_hex.contains("5038"))
                            {
                                setScanning(false);
                                connectDevice(device, scanRecord, device.getName());
                            }
                        }
					}
				});
			}
		};

		// Checking greys out and disables only the early warning field; the target field stays
		// editable, and the 255 sentinel is applied only at launch.
		internalWarningCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					earlyLabel.setTextColor(Color.LTGRAY);
					earlyWarningEdit.setTextColor(Color.LTGRAY);
					earlyWarningEdit.setEnabled(false);
				}
				else
				{
					earlyLabel.setTextColor(Color.BLACK);
					earlyWarningEdit.setTextColor(Color.BLACK);
					earlyWarningEdit.setEnabled(true);
				}
			}
		});

		// Checking greys out and disables both ambient fields; the 999 sentinels are applied only
		// at launch.
		ambientWarningCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					atempbLabel.setTextColor(Color.LTGRAY);
					atempaLabel.setTextColor(Color.LTGRAY);
					ambientLowEdit.setTextColor(Color.LTGRAY);
					ambientHighEdit.setTextColor(Color.LTGRAY);
					ambientLowEdit.setEnabled(false);
					ambientHighEdit.setEnabled(false);
				}
				else
				{
					atempbLabel.setTextColor(Color.BLACK);
					atempaLabel.setTextColor(Color.BLACK);
					ambientLowEdit.setTextColor(Color.BLACK);
					ambientHighEdit.setTextColor(Color.BLACK);
					ambientLowEdit.setEnabled(true);
					ambientHighEdit.setEnabled(true);
				}
			}
		});

		// Toggles the tooltip: the first tap shows it, a second tap removes it and clears
		// earlyTip.
		earlyWarningHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(earlyTip == null)
				{
					showEarlyTip();
				}
				else
				{
					earlyTip.remove();
					earlyTip = null;
				}
			}
		});

		ambientWarningHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(ambientTip == null)
				{
					showAmbientTip();
				}
				else
				{
					ambientTip.remove();
					ambientTip = null;
				}
			}
		});

		// CompoundButton calls the listener only when the state actually changes. Checking the
		// ambient box here therefore greys its fields, while setChecked(false) on an already
		// unchecked box triggers nothing.
		internalWarningCheck.setChecked(false);
		// QuickStart and Grill cooks start with ambient warnings disabled; other cook types start
		// with them enabled.
		if(cookType.contains("QuickStart") || cookType.contains("Grill"))
		{
			ambientWarningCheck.setChecked(true);
		}
		else
		{
			ambientWarningCheck.setChecked(false);
		}

        // The flag is cleared before the prompts show, so the chain appears once for as long as
        // the preferences are kept, even if the user leaves partway through.
        if(prefs.getBoolean("PromptTargetForActNew7",true))
        {
            prefs.edit().putBoolean("PromptTargetForActNew7",false).apply();
            showIntroPrompt();
        }

	}


    /**
     * First of three chained prompts; each prompt's listener shows the next one when the prompt
     * reports state 4 or 6, so the order is name, internal warnings, ambient warnings.
     */
    private void showIntroPrompt()
    {
        final uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder prompto = new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(this);
        prompto.setTarget(nameLayout);
        prompto.setPrimaryText("Feel free to change the name of the cook for easy Stick identification.\n\nAll these settings can be edited throughout the cook.");
        prompto.setPrimaryTextColour(getResources().getColor(R.color.colorWhite75));
        prompto.setPrimaryTextSize(40f);
        prompto.setFocalColour(getResources().getColor(android.R.color.transparent));
        prompto.setPromptBackground(new uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground());
        prompto.setBackgroundColour(getResources().getColor(R.color.colorDarkRed75));
        prompto.setPromptFocal(new uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal());
        prompto.setPromptStateChangeListener(new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener()
        {
            @Override
            public void onPromptStateChanged(@NonNull uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt prompt, int state)
            {
                Log.d("DEVLOG-Prompt","State1: "+state);
                // States 4 and 6 are the two library states this chain advances on; any other
                // state change is only logged.
                if (state == 6 || state == 4)
                {
                    showInternalWarnPrompt();
                }
            }
        });

        prompto.show();
    }


    private void showInternalWarnPrompt()
    {
        final uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder prompto = new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(this);
        prompto.setTarget(internalWarnLayout);
        prompto.setPrimaryText("The internal temperature alerts are based off your target temperature from the previous page.\n\nThe early warning alert will give you a heads up to remove the meat from the heat. Carry over heat will usually allow the cook to hit the target temp during this time.\n\nFeel free to adjust or disable to your liking.");
        prompto.setPrimaryTextColour(getResources().getColor(R.color.colorWhite75));
        prompto.setPrimaryTextSize(40f);
        prompto.setFocalColour(getResources().getColor(android.R.color.transparent));
        prompto.setPromptBackground(new uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground());
        prompto.setBackgroundColour(getResources().getColor(R.color.colorDarkRed75));
        prompto.setPromptFocal(new uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal());
        prompto.setPromptStateChangeListener(new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener()
        {
            @Override
            public void onPromptStateChanged(@NonNull uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt prompt, int state)
            {
                Log.d("DEVLOG-Prompt","State1: "+state);
                if (state == 6 || state == 4)
                {
                    showAmbientWarnPrompt();
                }
            }
        });

        prompto.show();
    }


    /**
     * Last prompt in the chain; its listener only logs, so nothing follows it.
     */
    private void showAmbientWarnPrompt()
    {
        final uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder prompto = new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(this);
        prompto.setTarget(ambientWarnLayout);
        prompto.setPrimaryText("The ambient temperature alerts are based off your temperatures from the previous page.\n\n" +
                "This is usually used for long and slow cooks where the heat source is subject to changes.\n\n" +
                "Get an alert if your fuel runs low, or if there\u2019s a grease fire and things are heating up a bit too much.\n\nFeel free to adjust or enable/disable.");
        prompto.setPrimaryTextColour(getResources().getColor(R.color.colorWhite75));
        prompto.setPrimaryTextSize(40f);
        prompto.setFocalColour(getResources().getColor(android.R.color.transparent));
        prompto.setPromptBackground(new uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground());
        prompto.setBackgroundColour(getResources().getColor(R.color.colorDarkRed75));
        prompto.setPromptFocal(new uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal());
        prompto.setPromptStateChangeListener(new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener()
        {
            @Override
            public void onPromptStateChanged(@NonNull uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt prompt, int state)
            {
                Log.d("DEVLOG-Prompt","State1: "+state);

            }
        });

        prompto.show();
    }


	/**
	 * Attaches a tooltip to the early warning help icon inside tooltipLayout and keeps the
	 * returned view so the help button can remove it.
	 */
	private void showEarlyTip()
    {
        final ToolTip toolTip = new ToolTip()
                .withText("The early warning alarm will notify you when you should remove the meat from the cooking source.")
                .withColor(Color.rgb(240,240,240))
                .withTextColor(Color.BLACK)
                .withAnimationType(ToolTip.AnimationType.FROM_TOP)
                .withShadow();
        earlyTip = tooltipLayout.showToolTipForView(toolTip,findViewById(R.id.imageView_n7_q1));
        earlyTip.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener()
        {
            @Override
            public void onToolTipViewClicked(ToolTipView v) {
                // Clearing earlyTip on a tooltip click lets the next help tap show a new tooltip
                // instead of calling remove.
                earlyTip = null;
            }
        });
    }


    /**
     * Same as showEarlyTip, for the ambient help icon and ambientTip.
     */
    private void showAmbientTip()
    {
        final ToolTip toolTip = new ToolTip()
                .withText("If the ambient temperature goes below or above the cooking range, the alarm will notify you.")
                .withColor(Color.rgb(240,240,240))
                .withTextColor(Color.BLACK)
                .withAnimationType(ToolTip.AnimationType.FROM_TOP)
                .withShadow();
        ambientTip = tooltipLayout.showToolTipForView(toolTip,findViewById(R.id.imageView_n7_q2));
        ambientTip.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener()
        {
            @Override
            public void onToolTipViewClicked(ToolTipView v)
            {
                ambientTip = null;
            }
        });
    }

	/**
	 * Final step of every delivery path: applies the disable sentinels, reads the name, copies the
	 * extras and new settings into resultBundle, and starts nextIntent.
	 */
	private void launchCookActivity()
	{
		// Drops every pending runnable on handler, such as the 12-second message update, so none
		// runs after the next screen starts.
		handler.removeCallbacksAndMessages(null);

		// 255 replaces the early warning when the internal checkbox is checked; targetTemp is sent
		// unchanged either way.
		if(internalWarningCheck.isChecked()==true)
		{
			earlyWarningTemp = 255;
		}

		// 999 replaces both ambient limits when the ambient checkbox is checked.
		if(ambientWarningCheck.isChecked()==true)
		{
			ambientLowTemp = 999;
			ambientHighTemp = 999;
		}
		meatName = nameEdit.getText().toString();

		// Keys match the ones onCreate read, so ActivityNew9 gets the same probe data back, plus
		// meatname, earlywarning, attarget, airtempbelow, airtempabove and BridgeAvailable.
		resultBundle = new Bundle();
		resultBundle.putString("cooktype", cookType);
		resultBundle.putString("meattype", meatType);
		resultBundle.putString("meatcut", meatCut);
		resultBundle.putString("serialnostr", serialNumber);
		resultBundle.putString("meatname", meatName);
		resultBundle.putInt("setinternaltemp", setInternalTemp);
		resultBundle.putInt("setambienttemp", setAmbientTemp);
		resultBundle.putInt("setcookhour", setCookHour);
		resultBundle.putInt("setcookminute", setCookMinute);
		resultBundle.putInt("earlywarning", earlyWarningTemp);
		resultBundle.putInt("attarget", targetTemp);
		resultBundle.putInt("airtempbelow", ambientLowTemp);
		resultBundle.putInt("airtempabove", ambientHighTemp);
		resultBundle.putInt("hostid",hostId);
		resultBundle.putInt("udid", udid);
		resultBundle.putInt("p8ModelType",modelType);
		resultBundle.putInt("p8BattType",battType);
		resultBundle.putInt("colorCode",colorCode);
		resultBundle.putInt("initInternal",initInternalTemp);
		resultBundle.putInt("initAmbient", initAmbientTemp);
		resultBundle.putInt("ca1",calibration1);
		resultBundle.putInt("ca2",calibration2);
		resultBundle.putInt("ca3",calibration3);
		resultBundle.putInt("ca4",calibration4);
        resultBundle.putInt("P8FirmwareVersion",firmwareVersion);
		resultBundle.putDouble("BatteryVol",batteryVoltage);
		resultBundle.putString("MeatProbeMac", probeMac);
        // Sends the field as it stands, including the power-saving override set by the start
        // button.
        resultBundle.putBoolean("BridgeAvailable",bridgeAvailable);
		nextIntent.putExtras(resultBundle);
		startActivity(nextIntent);
	}

    /**
     * Starts or stops the Bluetooth LE scan with scanCallback; bluetoothAdapter must already have
     * been set by the start button.
     */
    private void setScanning(boolean enable)
    {
        if (enable)
        {
            Log.d("DEVLOG-111", "Before start le scan.");
            bluetoothAdapter.startLeScan(scanCallback);
            Log.d("DEVLOG-111", "After start le scan.");
        }
        else
        {
            Log.d("DEVLOG", "Before stop le scan.");
            bluetoothAdapter.stopLeScan(scanCallback);
            Log.d("DEVLOG", "after stop le scan.");
        }
    }

    /**
     * Connects to a matched scan result. It reuses gatt when the address equals connectedAddress;
     * otherwise it posts connectGatt after 5 ms and records pendingAddress. It returns false only
     * for a missing adapter or device, or a failed reconnect, so true does not mean a connection
     * was started.
     */
    public boolean connectDevice(final BluetoothDevice device, byte[] scanRecord, final String meat_stick_name2)
    {
        if ( bluetoothAdapter == null || device == null )
        {
            Log.d("DEVLOG","BluetoothAdapter not initialized or unspecified device.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (connectedAddress != null && device.getAddress().equals(connectedAddress) && gatt != null )
        {
            Log.d("DEVLOG-111","Trying to use an existing mBluetoothGatt for connection.");
            // connect() revives the existing handle; on success, services are discovered again,
            // which leads to onServicesDiscovered and the command write.
            if (gatt.connect())
            {
                gatt.discoverServices();
            }
            else
            {
                return false;
            }
        }
        else
        {
            if(device == null)
            {
                Log.d("DEVLOG", "Device not found. Unable to connect.");
                return false;
            }
            Log.d("DEVLOG","Device name!: "+device.getName());
            // Devices without a system name are passed over here, and the method still returns
            // true.
            if(device.getName() != null)
            {
                String meat_stick_hex = bytesToHex(scanRecord);

                Log.d("DEVLOG-1B", "1: " + meatStickName + ", 1-1: " + meatStickName.substring(12,19) + ", 2: " + meat_stick_name2 + ", 2-1: " + meat_stick_name2.substring(12,19));

                // Uses the same comparison of characters 12-18 as the scan callback, and also
                // accepts any device when meatStickName is exactly AnyMeatStick.
                if (meatStickName.substring(12, 19).equalsIgnoreCase(meat_stick_name2.substring(12, 19)) || meatStickName.equals("AnyMeatStick"))
                {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            gatt = device.connectGatt(ActivityNew7.this, false, gattCallback);
                            Log.d("DEVLOG-111", "Trying to create a new connection.");
                            // Set in the same runnable as connectGatt, so onConnectionStateChange
                            // can copy it into connectedAddress.
                            pendingAddress = device.getAddress();
                        }
                    }, 5);
                }
            }
        }

        return true;
    }


    /**
     * Sends one command of 1 to 20 bytes; other lengths are ignored and produce no callback. The
     * write is asynchronous.
     */
    protected void writeCommand(byte[] command)
    {
        Log.d("DEVLOG","DATA LENGTH: "+command.length);
        if(command != null && command.length>0 && command.length < 21)
        {
            // With no characteristic, the pairing is reset instead of writing.
            if(writeCharacteristic == null)
            {
                Log.d("DEVLOG", "mWriteCharacteristic is null! data is: " + command.toString());
                resetPairing();
            }
            else
            {
                if(writeCharacteristic.setValue(command))
                {
                    // Completion, success or failure, arrives later in onCharacteristicWrite.
                    if(gatt.writeCharacteristic(writeCharacteristic))
                    {

                    }
                }

            }
        }
    }

    /**
     * After a failed pairing, dismisses the progress dialog, restores the start button and closes
     * gatt; connectAttempts returns to 0 for the next start.
     */
    protected void resetPairing()
    {
        connectAttempts = 0;
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // resetPairing can be called from binder callbacks, so the toast and button changes are
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityNew7.this, "Pairing failed. Please try again.", Toast.LENGTH_SHORT).show();
                startButton.setText("START!");
                startButton.setClickable(true);
            }
        });
        gatt.close();
    }


    /**
     * GATT callbacks arrive on a binder thread, so each callback below posts UI work through
     * handler or runOnUiThread.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // A non-success status goes to the else branch as a failed connection, whatever
            // newState says.
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                if (newState == BluetoothProfile.STATE_CONNECTED)
                {
                    // Records the address set by connectDevice; on start-button connections it
                    // stays null unless connectDevice ran earlier.
                    connectedAddress = pendingAddress;

                    Log.d("DEVLOG-111", "Connected to GATT server.");
                    // Service discovery is posted 5 ms later on the UI thread, on the field's
                    // latest handle rather than the callback argument.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Log.d("DEVLOG-111", "Attempting to start service discovery:" + ActivityNew7.this.gatt.discoverServices());
                        }
                    }, 5);
                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                {
                    Log.i("DEVLOG-111", "Disconnected from GATT server.");
                    // The handle is closed 300 ms after the disconnect, well before the 2-second
                    // launch check below.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            gatt.close();
                        }
                    },300);
                    // The next activity is launched 2 s after a disconnect, once the write has
                    // finished; launchCookActivity first clears pending handler callbacks.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // At 2 seconds the dialog is dismissed either way, but only a finished
                            // write launches ActivityNew9.
                            if(progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();

                            if(writeDone)
                                launchCookActivity();
                        }
                    },2000);

                    // A disconnect before the write counts as a failure: with connectAttempts at 0
                    // the device is reconnected once, and a second failure shows the pairing error
                    // with a route back to FirstActivity.
                    if(!writeDone)
                    {
                        if (connectAttempts < 1)
                        {
                            connectAttempts++;
                            // The reconnect uses the device from the extras and replaces the
                            // field's handle.
                            ActivityNew7.this.gatt = device.connectGatt(ActivityNew7.this, false, gattCallback);
                        }
                        else
                        {
                            connectAttempts = 0;
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    startButton.setText("START!");
                                    startButton.setClickable(true);
                                    new AlertDialog.Builder(ActivityNew7.this)
                                            .setTitle("Pairing Error")
                                            .setMessage("Something went wrong. Please remove the MeatStick from the charger for 3 minutes and then place MeatStick on charger and try again.")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id)
                                                {
                                                    Intent intent = new Intent(ActivityNew7.this, FirstActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                }
                                            }).show();
                                }
                            });
                        }
                    }
                }
            }
            else
            {
                // A failed status closes the current handle first, then applies the same one-retry
                // rule as an early disconnect.
                ActivityNew7.this.gatt.close();
                if (connectAttempts < 1)
                {
                    connectAttempts++;
                    ActivityNew7.this.gatt = device.connectGatt(ActivityNew7.this, false, gattCallback);
                }
                else
                {
                    connectAttempts = 0;
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            startButton.setText("START!");
                            startButton.setClickable(true);
                            new AlertDialog.Builder(ActivityNew7.this)
                                    .setTitle("Pairing Error")
                                    .setMessage("Something went wrong. Please remove the MeatStick from the charger for 3 minutes and then place MeatStick on charger and try again.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            Intent intent = new Intent(ActivityNew7.this, FirstActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                    }).show();
                        }
                    });
                }
            }
        }

        // Picks the write target once discovery finishes; returns at once if the field handle is
        // null.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if ( ActivityNew7.this.gatt == null )
            {
                return;
            }
            // The rest runs 5 ms later on the UI thread; a short service or characteristic list
            // throws IndexOutOfBoundsException, which the catch turns into a reset.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        services = ActivityNew7.this.gatt.getServices();

                        for(BluetoothGattService bgs:services)
                            Log.e("DEVLOG-ServicesDiscover","Service uuid "+bgs.getUuid().toString());

                        // The write service is the third service in discovery order; fewer than
                        // three services fall into the catch.
                        writeService = services.get(2);

                        Log.d("DEVLOG-111", "In Get Services.");
                        if(writeService != null)
                        {
                            List<BluetoothGattCharacteristic> gattCharacteristics = writeService.getCharacteristics();
                            Log.e("DEVLOG-ServicesDiscover", "chars length: " + gattCharacteristics.size());
                            // The first characteristic of that service is used for both writing
                            // and reading; an empty list falls into the catch.
                            writeCharacteristic = gattCharacteristics.get(0);

                            readCharacteristic = gattCharacteristics.get(0);

                            if (writeCharacteristic != null)
                            {
                                // Characteristic found, write the cook settings to it

                                final int tempUnit = prefs.getInt("temperatureunit",1);
                                // Cook time in minutes; for example, 2 h 30 min gives 150, sent
                                // big-endian as 0x00 0x96 in bytes 10-11.
                                int setCookTimeMin = (setCookHour * 60) + setCookMinute;
                                // earlyWarningTempCF holds the encoded targetTemp and
                                // internalTempCF the encoded earlyWarningTemp; they fill bytes
                                // 12-13 and 14-15 in that order. The unit comes from preferences
                                // again, not from temperatureUnit.
                                int earlyWarningTempCF = convertTemp(targetTemp,tempUnit);
                                int internalTempCF = convertTemp(earlyWarningTemp,tempUnit);
                                int targetTempCF = convertTemp(setInternalTemp,tempUnit);
                                // Bytes 18-19 carry the encoded setAmbientTemp.
                                int ambientTempCF = convertTemp(setAmbientTemp,tempUnit);
                                // 1 only for models 0 and 2 with a bridge, so a model 4 connection
                                // sends 0 here even after the power-saving override.
                                int bridgeAvail = bridgeAvailable && (modelType == 0 || modelType == 2) ? 1 : 0;
                                // 20 bytes: a 7-byte fixed header, a constant byte 7, hostId and
                                // udid in bytes 8-9, then four big-endian 16-bit values. Twenty
                                // bytes also fits writeCommand's length limit.
                                byte data[] = {
                                        0x00,0x11,0x22,0x33,0x44,0x55,0x66,(byte)0x26,
                                        (byte)hostId,(byte)udid,
                                        (byte)(setCookTimeMin >> 8 & 0xFF),(byte)(setCookTimeMin&0xFF),
                                        (byte)(earlyWarningTempCF >> 8 & 0xFF),(byte)(earlyWarningTempCF & 0xFF),
                                        (byte)(internalTempCF >> 8 & 0xFF),(byte)(internalTempCF & 0xFF),
                                        (byte)(bridgeAvail >> 8 & 0xFF),(byte)(bridgeAvail & 0xFF),
                                        (byte)(ambientTempCF >> 8 & 0xFF),(byte)(ambientTempCF & 0xFF)};
                                // With companyId 1, the preference default, the header becomes a
                                // different fixed sequence.
                                if(companyId == 1)
                                {
                                    data[0] = 0x11;
                                    data[1] = 0x22;
                                    data[2] = 0x33;
                                    data[3] = 0x44;
                                    data[4] = 0x55;
                                    data[5] = 0x66;
                                    data[6] = 0x00;
                                }
                                // Fahrenheit sets the top bit of the hostId byte; for example,
                                // hostId 5 is sent as 0x85.
                                if(tempUnit == 1)
                                    data[8] |= 0x80;

                                // Cook type is matched exactly and ORed into the udid byte: Grill
                                // adds 0x20 (udid 3 becomes 0x23), Smoke adds 0x40, and Oven or
                                // any other value adds nothing.
                                if(cookType.equals("Oven"))
                                    data[9] |= 0x00;
                                else if(cookType.equals("Grill"))
                                    data[9] |= 0x20;
                                else if(cookType.equals("Smoke"))
                                    data[9] |= 0x40;
                                else
                                {
                                    data[9] |= 0x00;
                                    Log.d("DEVLOG","Cook Type mismatch!");
                                }
                                commandBytes = data;
                                Log.d("DEVLOG-111","Ready to Write characteristic. Model: "+modelType+", bridge: "+bridgeAvail);
                                writeCommand(data);

                            }
                        }
                    }
                    catch(IndexOutOfBoundsException e)
                    {
                        // Resets the retry counter, dialog and button as resetPairing does, then
                        // closes the handle and shows the failure toast directly, since this
                        // already runs on the UI thread.
                        e.printStackTrace();
                        connectAttempts = 0;
                        if(progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                startButton.setText("START!");
                                startButton.setClickable(true);
                            }
                        });
                        ActivityNew7.this.gatt.close();
                        Toast.makeText(ActivityNew7.this,"Pairing failed. Please try again.",Toast.LENGTH_SHORT).show();
                    }
                }
            }, 5);
        }


        // Success sets writeDone and disconnects, which sends the flow to the disconnect branch
        // and the 2-second launch; a failure or a null handle resets the pairing.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            String s = "\nDevice: " + gatt.getDevice().getName() + "\nService: " + characteristic.getService().getUuid().toString() + "\nCharacteristic: " + characteristic.getUuid().toString();
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                Log.d("DEVLOG-111", "Write characteristic success. "+s);

                if(ActivityNew7.this.gatt != null)
                {
                    // Must be set before disconnect, because the disconnect callback reads it to
                    // choose between launching and retrying.
                    writeDone = true;
                    ActivityNew7.this.gatt.disconnect();
                }
                else
                {

                    resetPairing();
                }
            }
            else
            {
                Log.d("DEVLOG-111", "Write characteristic fail. "+s);
                resetPairing();
            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                Log.d("DEVLOG-111", "Read characteristic success 1.");
                final byte value = characteristic.getValue()[0];
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        Toast.makeText(ActivityNew7.this, "Get Value from remote device: " + value, Toast.LENGTH_SHORT).show();
                    }
                });
                Log.d("DEVLOG-111", "Read characteristic success 2.");
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(readCharacteristic!=null)
                            ActivityNew7.this.gatt.readCharacteristic(readCharacteristic);
                        else
                            Toast.makeText(ActivityNew7.this,"ReadCharacteristic is null.",Toast.LENGTH_SHORT).show();
                    }
                },1000);

                Log.d("DEVLOG-111","Read characteristic success 3.");
            }
            else
            {
                Log.d("DEVLOG-111", "Read characteristic fail.");
            }
        }
    };


	// Converts a temperature to the encoding sent to the device
	private int convertTemp(int inputTemp, int tempUnit)
	{
		// Celsius becomes double plus 100, Fahrenheit plus 58; for example, 60 C gives 220 and 140
		// F gives 198. Callers send the result as two bytes.
		if(tempUnit == 0)
			return inputTemp*2 + 100;
		else
			return inputTemp + 58;
	}



	/**
	 * Lookup table mapping a nibble from 0 to 15 to its uppercase hex digit.
	 */
	private final static char[] hexDigits = "0123456789ABCDEF".toCharArray();
	/**
	 * Encodes each byte as two uppercase hex characters; for example, {0x4A, 0x0F} gives 4A0F, and
	 * an empty array gives an empty string.
	 */
	public static String bytesToHex(byte[] bytes)
	{
		char[] hexChars = new char[bytes.length*2];
		for (int i = 0; i < bytes.length; i++)
		{
			// Masking with 0xff turns a negative byte such as -85 into 171, so the two lookups use
			// indexes 10 and 11 and give AB.
			int v = bytes[i] & 0xff;
			hexChars[i*2] = hexDigits[v >>> 4];
			hexChars[i*2+1] = hexDigits[v & 0x0f];
		}
		return new String(hexChars);
	}

	// Use findView to bind the view layout objects to object in the java activity
	private void bindViews()
	{
		// Binds every view the listeners use; onCreate calls it right after setContentView, so all
		// view fields are set before any listener is registered.
		toolbar = (Toolbar) findViewById(R.id.toolbar_n07);
		nameEdit = (EditText)findViewById(R.id.editView_n701);
		earlyWarningEdit = (EditText) findViewById(R.id.editView_n704);
		targetEdit = (EditText) findViewById(R.id.editView_n705);
		ambientLowEdit = (EditText) findViewById(R.id.editView_n706);
		ambientHighEdit = (EditText) findViewById(R.id.editView_n707);
		startButton = (Button) findViewById(R.id.button_n701);
		earlyLabel = (TextView) findViewById(R.id.textView_act_new7_early);
        targetLabel = (TextView) findViewById(R.id.textView_act_new7_target);
		atempbLabel = (TextView) findViewById(R.id.textView_act_new7_atempb);
		atempaLabel = (TextView) findViewById(R.id.textView_act_new7_atempa);

		internalWarningCheck = (CheckBox) findViewById(R.id.checkbox_actnew7_iw);
		ambientWarningCheck = (CheckBox) findViewById(R.id.checkbox_actnew7_aw);

		earlyWarningHelp = (ImageView) findViewById(R.id.imageView_n7_q1);
		ambientWarningHelp = (ImageView) findViewById(R.id.imageView_n7_q2);

		// Hosts both help tooltips; showEarlyTip and showAmbientTip anchor them to the help icons
		// by id.
		tooltipLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_an7_tooltipRelativeLayout);

        nameLayout = (RelativeLayout) findViewById(R.id.rLayout_act_new7_name);
        internalWarnLayout = (LinearLayout) findViewById(R.id.lLayout_act_new7_internal_warn);
        ambientWarnLayout = (LinearLayout) findViewById(R.id.lLayout_act_new7_ambient_warn);
	}


    /**
     * Handles only the toolbar up arrow here; all other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish(); // close this activity and return to the previous activity (if there is any)
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
