/*
 * Sets up one cook before it starts: it takes the chosen cook type, meat type, cut and probe
 * details from the launching intent, looks the cut up in MeatDatabaseHelper to get a serial, and
 * from that serial fills in doneness, target internal and ambient temperatures, a weight or size
 * choice, and an estimated cook time. The doneness spinner and the weight spinner call
 * updateCookTime whenever their selection changes, so the time shown follows them. The two
 * temperature fields and the time field open number-picker dialogs that overwrite the stored
 * values directly. The cook time lives in static fields that outlive the screen and can be read
 * through getCookHour and getCookMinute. The Next button packs the current values together with
 * the unchanged probe data into extras and starts ActivityNew7. Two SharedPreferences flags decide
 * whether first-run tap-target hints are shown, and each flag is cleared once its hint has been
 * shown.
 */
package com.quabevan.app;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Screen state is kept in plain fields. onCreate fills them in a fixed order and the listeners
 * read them later, so every field a listener uses must be set before the user can touch the
 * matching control.
 */
public class ActivityNew6 extends AppCompatActivity {

    Toolbar toolbar;
    TextView toolbarTitle;
    Button nextButton;
    TextView donenessLabel;
    TextView weightLabel;
    Spinner donenessSpinner;
    Spinner weightSpinner;
    ImageView meatImage;
    ImageView weightImage;
    EditText internalTempField;
    EditText ambientTempField;
    EditText weightField;
    EditText cookTimeField;

    RelativeLayout mainLayout;
    LinearLayout temperatureLayout;

    /**
     * Probe values such as this one, and the block starting at probeModelType, are read from the
     * extras in onCreate and written back under the same keys when Next is pressed. Nothing else
     * in this class uses them.
     */
    int firmwareVersion;
    /**
     * 0 means Celsius and any other value means Fahrenheit. When it is 0, database temperatures
     * are converted with (F - 32) * 5 / 9.
     */
    int temperatureUnit;
    /**
     * Taken from column 0 of the meat lookup. Every later database query is keyed by it, and it is
     * also parsed as an integer to choose the doneness list.
     */
    String serialNumber;
    String cookType;
    String meatType;
    String meatCut;
    int hostId;
    int unitId;
    /**
     * Both target temperatures are stored in whichever unit is currently displayed, not always in
     * Fahrenheit, and they are forwarded that way to the next screen.
     */
    int internalTemp;
    int ambientTemp;
    /**
     * Static, so the values survive this activity and are shared by every instance. Branches of
     * updateCookTime that set nothing leave whatever an earlier screen or dialog stored here.
     */
    static int cookHour = 0;
    static int cookMinute = 0;

    /**
     * Slot k becomes true when the doneness query returns level k. The spinner adapter reads it by
     * list position, so both the database levels and the list positions must stay within 0 to 4,
     * or an ArrayIndexOutOfBoundsException follows.
     */
    Boolean[] enabledDoneness = { false, false, false, false, false };
    int donenessIndex;
    /**
     * Stays -1 until onCreate picks a level. It is passed to the database as its decimal string,
     * for example "2".
     */
    int donenessLevel = -1;

    /**
     * Taken from the roasting-size rows. A first-row minimum of -1 means the cut has no weight
     * range. selectedWeight set to -1 tells updateCookTime to ignore weight altogether.
     */
    double minWeight = -1;
    double maxWeight = -1;
    double selectedWeight = 0;
    /**
     * When this is 1, the spinner offers stepped weights and the table times are multiplied by the
     * chosen weight. When doubleTimeMode is 1 instead, the table times are doubled.
     */
    int weightTimeMode;
    int doubleTimeMode;

    private SharedPreferences prefs;
    /**
     * 0 shows imperial labels taken straight from the database. Any other value shows kg, g or cm
     * conversions, while selectedWeight stays in the database unit.
     */
    private int weightUnit;
    private boolean keepScreenOn;

    int probeModelType;
    int probeBatteryType;
    int initialInternalTemp;
    int initialAmbientTemp;
    int colorCode;
    int calibration1;
    int calibration2;
    int calibration3;
    int calibration4;
    String meatProbeMac;
    double batteryVoltage;

    BluetoothDevice bluetoothDevice;

    /**
     * Each cursor is positioned with moveToFirst and then read with getString. An empty result
     * makes getString throw, so every query here must return at least one row.
     */
    MeatDatabaseHelper dataHelper;
    Cursor meatCursor;
    Cursor donenessCursor;
    Cursor defaultTempCursor;
    Cursor temperatureCursor;
    Cursor weightRangeCursor;
    Cursor cookTimeCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new6);

        findViews();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // getExtras is null when the intent has no extras, and getString returns null for a
        // missing key. The meatType.equals check below therefore requires the caller to supply at
        // least "meattype".
        Bundle bundle = this.getIntent().getExtras();
        cookType = bundle.getString("cooktype");
        meatType = bundle.getString("meattype");
        meatCut = bundle.getString("meatcut");
        hostId = bundle.getInt("hostid");
        unitId = bundle.getInt("udid");

        probeModelType = bundle.getInt("p8ModelType");
        probeBatteryType = bundle.getInt("p8BattType");
        initialInternalTemp = bundle.getInt("initInternal");
        initialAmbientTemp = bundle.getInt("initAmbient");
        colorCode = bundle.getInt("colorCode");
        calibration1 = bundle.getInt("ca1");
        calibration2 = bundle.getInt("ca2");
        calibration3 = bundle.getInt("ca3");
        calibration4 = bundle.getInt("ca4");
        firmwareVersion = bundle.getInt("P8FirmwareVersion");
        meatProbeMac = bundle.getString("MeatProbeMac");
        batteryVoltage = bundle.getDouble("BatteryVol");
        bluetoothDevice = bundle.getParcelable("SelectedBtDevice");

        prefs = getSharedPreferences("sharedVariables", MODE_PRIVATE);
        // Missing preference defaults to 1, so a fresh install shows Fahrenheit.
        temperatureUnit = prefs.getInt("temperatureunit", 1); // 0: Celsius, otherwise Fahrenheit

        // Defaults to true. The flag is set or cleared explicitly so the window matches the
        // current setting either way.
        keepScreenOn = prefs.getBoolean("screenOnDuringCook", true);
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Both first-run hint flags default to true. Each one is switched to false as soon as its
        // prompt is shown, so each hint appears at most once per install.
        boolean promptTargetA = prefs.getBoolean("PromptTargetForActNew6A", true);
        boolean promptTargetB = prefs.getBoolean("PromptTargetForActNew6B", true);
        weightUnit = prefs.getInt("WeightUnit", 0);

        toolbarTitle.setText(meatCut);

        // Any meat type other than the five named ones falls through to the last image.
        if(meatType.equals("Beef")) {
            meatImage.setImageResource(R.drawable.cow_100);
        }
        else if(meatType.equals("Pork")) {
            meatImage.setImageResource(R.drawable.pig_100);
        }
        else if(meatType.equals("Poultry")) {
            meatImage.setImageResource(R.drawable.chicken_100);
        }
        else if(meatType.equals("Fish")) {
            meatImage.setImageResource(R.drawable.wholefish_100);
        }
        else if(meatType.equals("Lamb")) {
            meatImage.setImageResource(R.drawable.sheep_100);
        }
        else {
            meatImage.setImageResource(R.drawable.jamon_100);
        }

        // Reads the fields at click time, so it picks up serialNumber, assigned further down in
        // onCreate, and any values changed later by spinners or dialogs. The probe keys match
        // those read above.
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("cooktype",cookType);
                bundle.putString("meattype",meatType);
                bundle.putString("meatcut",meatCut);
                bundle.putString("serialnostr",serialNumber);
                bundle.putInt("setinternaltemp", internalTemp);
                bundle.putInt("setambienttemp", ambientTemp);
                bundle.putInt("setcookhour", cookHour);
                bundle.putInt("setcookminute", cookMinute);
                bundle.putInt("hostid",hostId);
                bundle.putInt("udid",unitId);

                bundle.putInt("p8ModelType", probeModelType);
                bundle.putInt("p8BattType", probeBatteryType);
                bundle.putInt("colorCode", colorCode);
                bundle.putInt("initInternal", initialInternalTemp);
                bundle.putInt("initAmbient", initialAmbientTemp);
                bundle.putInt("ca1", calibration1);
                bundle.putInt("ca2", calibration2);
                bundle.putInt("ca3", calibration3);
                bundle.putInt("ca4", calibration4);
                bundle.putInt("P8FirmwareVersion", firmwareVersion);
                bundle.putDouble("BatteryVol", batteryVoltage);
                bundle.putString("MeatProbeMac", meatProbeMac);
                bundle.putParcelable("SelectedBtDevice", bluetoothDevice);

                Intent i = new Intent();
                i.setClass(ActivityNew6.this, ActivityNew7.class);
                i.putExtras(bundle);

                startActivity(i);
            }
        });

        // Initialise Meat Database Helper
        dataHelper = new MeatDatabaseHelper(this);
        // The first row of the cut lookup supplies the serial. getString on an empty cursor
        // throws, so an unknown cut stops onCreate here.
        meatCursor = dataHelper.getMeatIndexByCut(meatType, cookType, meatCut);
        meatCursor.moveToFirst();

        serialNumber = meatCursor.getString(0);
        // The serial must be numeric, otherwise parseInt throws. Values 22 to 47 select the second
        // doneness list and a default doneness position of 4 instead of 2.
        int regionIndex = Integer.parseInt(serialNumber);

        donenessCursor = dataHelper.getInternalTempBySerial(serialNumber);
        int donenessCount = donenessCursor.getCount();

        // Columns 1 and 2 of the first oven row are the minimum and maximum ambient temperature. A
        // minimum of -1 means no range, and a fixed default of 150°C or 300°F is used.
        defaultTempCursor = dataHelper.getOvenTempBySerial(serialNumber);
        defaultTempCursor.moveToFirst();

        int minAmbientTemp = Integer.parseInt(defaultTempCursor.getString(1));
        int maxAmbientTemp = Integer.parseInt(defaultTempCursor.getString(2));

        if (temperatureUnit == 0) {
            if (minAmbientTemp == -1) {
                ambientTempField.setText("150°C");
                ambientTemp = 150;
            } else {
                // The midpoint is converted and rounded. For a range of 325 to 375, the midpoint
                // 350 becomes (350 - 32) * 5 / 9 = 176.7, which rounds to 177°C.
                ambientTemp = (int) Math.round((((minAmbientTemp + maxAmbientTemp) / 2.0) - 32.0) * 5 / 9);
                ambientTempField.setText(String.valueOf(ambientTemp) + "°C");
            }
        } else {
            if (minAmbientTemp == -1) {
                ambientTempField.setText("300°F");
                ambientTemp = 300;
            } else {
                // Integer division truncates. A range of 325 to 350 gives 337°F, not 337.5.
                ambientTemp = (minAmbientTemp + maxAmbientTemp) / 2;
                ambientTempField.setText(String.valueOf(ambientTemp) + "°F");
            }
        }

        // Each tap builds a new picker and dialog around the current ambientTemp. The dialog is
        // skipped only when the field holds the exact grill text.
        ambientTempField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                RelativeLayout rl = new RelativeLayout(ActivityNew6.this);

                final CustomNumberPicker1 np = new CustomNumberPicker1(ActivityNew6.this);
                String str = ambientTempField.getText().toString();

                if (!str.equals("Grill with Medium to High Heat.")) {

                    int myVal = ambientTemp;
                    if (temperatureUnit == 0) {
                        // The picker range is the current value minus 150, clamped at 0, up to
                        // 250. A value of 177 gives 27 to 250, while values under 150 give 0 to
                        // 250.
                        np.setMaxValue(250);
                        if ((myVal - 150) < 0) {
                            np.setMinValue(0);
                        } else {
                            np.setMinValue(myVal - 150);
                        }
                        np.setValue(myVal);
                    } else {
                        // Same rule with 300 and 482. For 350°F the range is 50 to 482.
                        np.setMaxValue(482);
                        if ((myVal - 300) < 0) {
                            np.setMinValue(0);
                        } else {
                            np.setMinValue(myVal - 300);
                        }
                        np.setValue(myVal);
                    }

                    // Blocking descendant focus keeps the picker's inner text field from taking
                    // focus, so the value is changed by scrolling rather than typing.
                    np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                    RelativeLayout.LayoutParams rlParams =
                            new RelativeLayout.LayoutParams(50, 50);
                    RelativeLayout.LayoutParams numPicerParams =
                            new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                    numPicerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    rl.setLayoutParams(rlParams);
                    rl.addView(np, numPicerParams);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            ActivityNew6.this);

                    // set title
                    alertDialogBuilder.setTitle("Select target ambient temperature.");

                    alertDialogBuilder.setView(rl);

                    // set dialog message
                    alertDialogBuilder
                            .setCancelable(false)
                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    ambientTemp = np.getValue();
                                    String str = "";
                                    if (temperatureUnit == 0) {
                                        str = ambientTemp + "°C";
                                    } else {
                                        str = ambientTemp + "°F";
                                    }
                                    ambientTempField.setText(str);
                                    String displayMessage = "New Value: " + ambientTemp;
                                }
                            })
                            .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                }
            }
        });

        Resources res = getResources();
        final String[] donenessList;
        // Picks the label array with the same region test used for the default position below.
        if (regionIndex > 21 && regionIndex < 48)
            donenessList = res.getStringArray(R.array.doneness2);
        else
            donenessList = res.getStringArray(R.array.doneness);

        boolean promptShown = false;

        // A spinner is shown only when the serial has more than one doneness row. With a single
        // row, the label and spinner are hidden and that row's level is used.
        if (donenessCount > 1) {

            String str = "How would you like your " + meatCut + " cooked?";
            donenessLabel.setText(str);

            // Every returned row marks its level, from column 1, as selectable. Levels the query
            // does not return stay false.
            donenessCursor.moveToFirst();
            donenessIndex = Integer.parseInt(donenessCursor.getString(1));
            enabledDoneness[donenessIndex] = true;

            while (donenessCursor.moveToNext()) {
                donenessIndex = Integer.parseInt(donenessCursor.getString(1));
                enabledDoneness[donenessIndex] = true;
            }

            // Disabled positions return false from isEnabled, so they cannot be picked. In the
            // dropdown, enabled rows are drawn with black text and disabled rows are hidden with
            // GONE.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_1, donenessList) {

                @Override
                public boolean isEnabled(int position){
                    return enabledDoneness[position];
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View mView = super.getDropDownView(position, convertView, parent);
                    TextView mTextView = (TextView) mView;

                    if(enabledDoneness[position]){
                        mTextView.setTextColor(Color.BLACK);
                    }
                    else {
                        mTextView.setVisibility(View.GONE);
                    }

                    return mView;
                }
            };
            donenessSpinner.setAdapter(adapter);

            int selIndex = 2;
            if (regionIndex > 21 && regionIndex < 48)
                selIndex = 4;
            donenessLevel = selIndex;

            // The default position is set before the listener is attached. The initial internal
            // temperature is therefore computed separately after this block, not by the listener.
            donenessSpinner.setSelection(selIndex, true);
            donenessSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                    // The position is stored as the doneness level, and columns 2 and 3 of that
                    // level's row give the internal temperature range. It is converted by the same
                    // rule as the initial value, and the cook time is then recomputed because it
                    // depends on the level.
                    donenessLevel = arg2;
                    temperatureCursor = dataHelper.getInternalTempByDoneness(serialNumber, String.valueOf(donenessLevel));
                    temperatureCursor.moveToFirst();

                    int minTemp = Integer.parseInt(temperatureCursor.getString(2));
                    int maxTemp = Integer.parseInt(temperatureCursor.getString(3));

                    if (temperatureUnit == 0) {
                        if (minTemp == -1) {
                            internalTempField.setText("68°C");
                            internalTemp = 68;
                        } else {
                            internalTemp = (int) Math.round((((minTemp + maxTemp) / 2.0) - 32.0) * 5 / 9);
                            internalTempField.setText(String.valueOf(internalTemp) + "°C");
                        }
                    } else {
                        if (minTemp == -1) {
                            internalTempField.setText("155°F");
                            internalTemp = 155;
                        } else {
                            internalTemp = (minTemp + maxTemp) / 2;
                            internalTempField.setText(String.valueOf(internalTemp) + "°F");
                        }
                    }

                    updateCookTime();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // Showing prompt A marks promptShown, so the standalone settings prompt at the end of
            // onCreate is skipped. Prompt A passes flag B on so it can chain the follow-up prompt
            // itself.
            if (promptTargetA) {

                prefs.edit().putBoolean("PromptTargetForActNew6A", false).apply();
                promptShown = true;

                showDonenessPrompt(promptTargetB);
            }
        } else {
            // Single-doneness case: the controls are hidden and the only row's level is used
            // directly.
            donenessLabel.setVisibility(View.GONE);
            donenessSpinner.setVisibility(View.GONE);

            donenessCursor.moveToFirst();
            donenessLevel = Integer.parseInt(donenessCursor.getString(1));
        }

        // Computes the starting internal temperature for donenessLevel as set above. For a range
        // of 130 to 140, this gives 135°F, or (135 - 32) * 5 / 9 = 57.2, which rounds to 57°C. A
        // minimum of -1 falls back to 68°C or 155°F.
        temperatureCursor = dataHelper.getInternalTempByDoneness(serialNumber, String.valueOf(donenessLevel));
        temperatureCursor.moveToFirst();

        int minTemp = Integer.parseInt(temperatureCursor.getString(2));
        int maxTemp = Integer.parseInt(temperatureCursor.getString(3));

        if (temperatureUnit == 0) {
            if (minTemp == -1) {
                internalTempField.setText("68°C");
                internalTemp = 68;
            } else {
                internalTemp = (int) Math.round((((minTemp + maxTemp) / 2.0) - 32.0) * 5 / 9);
                internalTempField.setText(String.valueOf(internalTemp) + "°C");
            }
        } else {
            if (minTemp == -1) {
                internalTempField.setText("155°F");
                internalTemp = 155;
            } else {
                internalTemp = (minTemp + maxTemp) / 2;
                internalTempField.setText(String.valueOf(internalTemp) + "°F");
            }
        }

        internalTempField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                RelativeLayout rl = new RelativeLayout(ActivityNew6.this);

                final CustomNumberPicker1 np = new CustomNumberPicker1(ActivityNew6.this);

                // The range is the value minus 150 (or minus 300), clamped at 0, up to 100°C or
                // 212°F. Any value below 150 or 300 therefore gets a range starting at 0, for
                // example 0 to 100 for 57°C.
                int myVal = internalTemp;
                if (temperatureUnit == 0) {
                    np.setMaxValue(100);
                    if ((myVal - 150) < 0) {
                        np.setMinValue(0);
                    }
                    else {
                        np.setMinValue(myVal - 150);
                    }
                    np.setValue(myVal);
                }
                else {
                    np.setMaxValue(212);
                    if ((myVal - 300) < 0) {
                        np.setMinValue(0);
                    }
                    else {
                        np.setMinValue(myVal - 300);
                    }
                    np.setValue(myVal);
                }

                np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                RelativeLayout.LayoutParams rlParams =
                        new RelativeLayout.LayoutParams(50,50);
                RelativeLayout.LayoutParams numPicerParams =
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                numPicerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                rl.setLayoutParams(rlParams);
                rl.addView(np, numPicerParams);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        ActivityNew6.this);

                // set title
                alertDialogBuilder.setTitle("Select target internal temperature.");

                alertDialogBuilder.setView(rl);

                // set dialog message
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                internalTemp = np.getValue();
                                String str = "";
                                if (temperatureUnit == 0) {
                                    str = internalTemp + "°C";
                                }
                                else {
                                    str = internalTemp + "°F";
                                }
                                internalTempField.setText(str);
                                String displayMessage = "New Value: " + internalTemp;
                            }
                        })
                        .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });

        // Tapping the time field opens the hour and minute picker. It writes cookHour and
        // cookMinute directly and does not recompute them from the tables.
        cookTimeField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                showCookTimePicker();

            }
        });

        // Column 0 and column 1 of the first size row are the starting minimum and maximum weight.
        weightRangeCursor = dataHelper.getRoastingSizes(serialNumber);
        Log.d("Alex", "Query range count: " + weightRangeCursor.getCount());
        weightRangeCursor.moveToFirst();

        minWeight = Double.parseDouble(weightRangeCursor.getString(0));
        maxWeight = Double.parseDouble(weightRangeCursor.getString(1));

        // Columns 1, 2 and 3 of the first check row are weightTimeMode, doubleTimeMode and
        // weightType. Per the comments in the code, weightType is 0 for lb, 1 for oz and anything
        // else for inches.
        cookTimeCursor = dataHelper.getCheckTable(serialNumber);
        cookTimeCursor.moveToFirst();

        weightTimeMode = Integer.parseInt(cookTimeCursor.getString(1));
        doubleTimeMode = Integer.parseInt(cookTimeCursor.getString(2));
        int weightType = Integer.parseInt(cookTimeCursor.getString(3));

        // When there is no weight range and time is not weight-based, all weight controls are
        // hidden. selectedWeight becomes -1, which sends updateCookTime down its doneness-only
        // branch.
        if (minWeight == -1 && weightTimeMode == 0) {

            weightLabel.setVisibility(View.GONE);
            weightImage.setVisibility(View.GONE);
            weightField.setVisibility(View.GONE);
            weightSpinner.setVisibility(View.GONE);

            selectedWeight = -1;
        } else {

            // The cursor is still on row 0, so this widens minWeight and maxWeight over every
            // remaining row. Rows of 2 to 3 and 3 to 5 give an overall range of 2 to 5.
            while (weightRangeCursor.moveToNext()) {
                if (minWeight > Double.parseDouble(weightRangeCursor.getString(0))) {
                    minWeight = Double.parseDouble(weightRangeCursor.getString(0));
                }
                if (maxWeight < Double.parseDouble(weightRangeCursor.getString(1))) {
                    maxWeight = Double.parseDouble(weightRangeCursor.getString(1));
                }
            }

            if (weightType == 0)
                weightImage.setImageResource(R.drawable.weight_100);
            else if (weightType == 1)
                weightImage.setImageResource(R.drawable.weight_100);
            else
                weightImage.setImageResource(R.drawable.mergevertical_100);

            // In weight-based mode, the spinner lists individual weights stepped from the minimum.
            // In the other mode it lists one entry per size row. The free-text weight field is
            // hidden in both cases.
            if (weightTimeMode == 1) {

                weightField.setVisibility(View.GONE);
                weightField.setEnabled(false);



                // With no database range, a fixed resource list is used. Position p maps to 0.5 *
                // (p + 1), so position 0 is 0.5 and position 3 is 2.0. The resource labels have to
                // follow that same half-unit step.
                if (minWeight == -1) {

                    String[] weightList;

                    weightList = weightUnit == 0 ? res.getStringArray(R.array.meat_weight) : res.getStringArray(R.array.meat_weightb);

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_2, weightList);

                    weightSpinner.setAdapter(adapter);
                    weightSpinner.setSelection(0, true);

                    selectedWeight = 0.5;
                    weightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                            selectedWeight = 0.5 * (arg2 + 1);
                            updateCookTime();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                } else {

                    Log.d("Alex", "MinWeight: " + minWeight + ", maxWeight: " + maxWeight);

                    // Counts the entries from min to max inclusive. Example: lb from 2 to 4 in
                    // steps of 0.5 gives 2, 2.5, 3, 3.5 and 4, which is 5 entries.
                    int count = 0;
                    double countSum = minWeight;

                    if (weightType == 0) // 0: lbs
                    {
                        while (countSum <= maxWeight) {
                            count += 1;
                            countSum += 0.5;

                            Log.d("Alex", "item count: " + count);
                        }
                    } else if (weightType == 1) //1: oz
                    {
                        while (countSum <= maxWeight) {
                            count += 1;
                            countSum += 0.5;

                            Log.d("Alex", "item count: " + count);
                        }
                    } else //2: inches
                    {
                        while (countSum <= maxWeight) {
                            count += 1;
                            countSum += 0.25;

                            Log.d("Alex", "item count: " + count);
                        }
                    }

                    // The label loops below must start at the same value and use the same step as
                    // the counting loop. If they produced one extra value, the index would run
                    // past the array.
                    String[] weightList = new String[count];
                    int index = 0;
                    double i = minWeight;

                    if (weightUnit == 0)
                    {
                        if (weightType == 0) // 0: lbs
                        {
                            while (i <= maxWeight) {
                                // Concatenating a double uses its Java text form, so 2 prints as
                                // "2.0 lb".
                                weightList[index] = i + " lb";
                                index += 1;
                                i += 0.5;
                            }
                        } else if (weightType == 1) //1: oz
                        {
                            while (i <= maxWeight) {
                                weightList[index] = i + " oz";
                                index += 1;
                                i += 0.5;
                            }
                        } else //2: inches
                        {
                            while (i <= maxWeight) {
                                weightList[index] = i + " inches";
                                index += 1;
                                i += 0.25;
                            }
                        }
                    }
                    else
                    {
                        if (weightType == 0) // 0: lbs
                        {
                            while (i <= maxWeight) {
                                // Only the label is converted. 2.0 lb * 0.4536 gives "0.9 kg", 8
                                // oz * 28.35 gives "226.8 g", and 1.25 in * 2.54 gives "3.2 cm".
                                // String.format follows the default locale, so the decimal mark
                                // can be a comma.
                                String str = String.format("%.1f", i * 0.4536) + " kg";
                                weightList[index] = str;
                                index += 1;
                                i += 0.5;
                            }
                        } else if (weightType == 1) //1: oz
                        {
                            while (i <= maxWeight) {
                                String str = String.format("%.1f", i * 28.35) + " g";
                                weightList[index] = str;
                                index += 1;
                                i += 0.5;
                            }
                        } else //2: inches
                        {
                            while (i <= maxWeight) {
                                String str = String.format("%.1f", i * 2.54) + " cm";
                                weightList[index] = str;
                                index += 1;
                                i += 0.25;
                            }
                        }
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_2, weightList);

                    weightSpinner.setAdapter(adapter);
                    weightSpinner.setSelection(0, true);

                    // Position 0 equals minWeight, so this matches the selection made just above.
                    selectedWeight = minWeight;
                    weightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                            // Reverses the label loop: weight = minWeight + step * position. With
                            // min 2 lb and position 3, that is 2 + 0.5 * 3 = 3.5. The value stays
                            // in the database unit even when the labels are metric.
                            if (weightType == 0) // 0: lbs
                            {
                                selectedWeight = (0.5 * arg2) + minWeight;
                            } else if (weightType == 1) // 1: oz
                            {
                                selectedWeight = (0.5 * arg2) + minWeight;
                            } else // 2: inches
                            {
                                selectedWeight = (0.25 * arg2) + minWeight;
                            }
                            updateCookTime();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                }
            } else {

                // In the bucket mode, each size row becomes one spinner entry. The row's midpoint
                // is kept in sizeCountArray, and the label at the same index is shown for it.
                weightRangeCursor.moveToFirst();

                double[] sizeCountArray = new double[weightRangeCursor.getCount()];
                String[] weightList = new String[weightRangeCursor.getCount()];

                for (int m = 0; m < weightRangeCursor.getCount(); m++)
                {
                    double minSize = Double.parseDouble(weightRangeCursor.getString(0));
                    double maxSize = Double.parseDouble(weightRangeCursor.getString(1));

                    // A row from 3 to 5 stores 4.0 as the weight used for the time lookup.
                    sizeCountArray[m] = (minSize + maxSize) / 2;

                    if (weightUnit == 0)
                    {
                        if (weightType == 0) // 0: lbs
                        {
                            // Rows narrower than 0.1 are shown as a single value, using the
                            // maximum. A 3 to 5 row is labelled "3.0 - 5.0 lbs", and a 4 to 4 row
                            // is labelled "4.0 lbs".
                            if ((maxSize - minSize) < 0.1)
                            {
                                weightList[m] = maxSize + " lbs";
                            }
                            else
                            {
                                weightList[m] = minSize + " - " + maxSize + " lbs";
                            }
                        }
                        else if (weightType == 1) //1: oz
                        {
                            if ((maxSize - minSize) < 0.1)
                            {
                                weightList[m] = maxSize + " oz";
                            }
                            else
                            {
                                weightList[m] = minSize + " - " + maxSize + " oz";
                            }
                        }
                        else // 2: inches
                        {
                            if ((maxSize - minSize) < 0.1)
                            {
                                weightList[m] = maxSize + " inches";
                            }
                            else
                            {
                                weightList[m] = minSize + " - " + maxSize + " inches";
                            }
                        }
                    }
                    else
                    {
                        if (weightType == 0) // 0: lbs
                        {
                            if ((maxSize - minSize) < 0.1)
                            {
                                String str = String.format("%.1f", maxSize * 0.4536) + " kg";
                                weightList[m] = str;
                            }
                            else
                            {
                                String str = String.format("%.1f", minSize * 0.4536) + " - " + String.format("%.1f", maxSize * 0.4536) + " kg";
                                weightList[m] = str;
                            }
                        }
                        else if (weightType == 1) //1: oz
                        {
                            if ((maxSize - minSize) < 0.1)
                            {
                                String str = String.format("%.1f", maxSize * 28.35) + " g";
                                weightList[m] = str;
                            }
                            else
                            {
                                String str = String.format("%.1f", minSize * 28.35) + " - " + String.format("%.1f", maxSize * 28.35) + " g";
                                weightList[m] = str;
                            }
                        }
                        else // 2: inches
                        {
                            if ((maxSize - minSize) < 0.1)
                            {
                                String str = String.format("%.1f", maxSize * 2.54) + " cm";
                                weightList[m] = str;
                            }
                            else
                            {
                                String str = String.format("%.1f", minSize * 2.54) + " - " + String.format("%.1f", maxSize * 2.54) + " cm";
                                weightList[m] = str;
                            }
                        }
                    }

                    // The for counter only counts rows, so the cursor has to be advanced here to
                    // keep the row and index m in step.
                    weightRangeCursor.moveToNext();
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_2, weightList);

                weightSpinner.setAdapter(adapter);
                weightSpinner.setSelection(0, true);

                // Matches the setSelection(0) above, so the first bucket's midpoint is the
                // starting weight.
                selectedWeight = sizeCountArray[0];
                weightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                        selectedWeight = sizeCountArray[arg2];
                        updateCookTime();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

                weightField.setVisibility(View.GONE);
                weightField.setEnabled(false);
            }
        }

        // Runs last because it reads serialNumber, donenessLevel, selectedWeight and both time
        // modes, all of which are assigned above.
        updateCookTime();

        // The standalone settings hint appears only when its flag is still set and the doneness
        // hint was not shown. When the doneness hint was shown, it shows the follow-up itself.
        if (promptTargetB && !promptShown) {

            prefs.edit().putBoolean("PromptTargetForActNew6B", false).apply();

            showSettingsPrompt();
        }
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout. It also
     * has to run before the toolbar and text fields are used in onCreate.
     */
    private void findViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_n06);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_n06_title);
        nextButton = (Button) findViewById(R.id.button_n601);
        donenessLabel = (TextView) findViewById(R.id.textView_n601);
        weightLabel = (TextView) findViewById(R.id.textView_n604);
        donenessSpinner = (Spinner) findViewById(R.id.spinner_n601);
        weightSpinner = (Spinner) findViewById(R.id.spinner_n604);
        meatImage = (ImageView) findViewById(R.id.imageView_n601);
        weightImage = (ImageView) findViewById(R.id.imageView_n604);
        internalTempField = (EditText) findViewById(R.id.editView_n602);
        ambientTempField = (EditText) findViewById(R.id.editView_n603);
        weightField = (EditText) findViewById(R.id.editView_n604);
        cookTimeField = (EditText) findViewById(R.id.editView_n605);
        mainLayout = (RelativeLayout) findViewById(R.id.relative_act_new6_1);
        temperatureLayout = (LinearLayout) findViewById(R.id.linearLayout_act6_temperatures);
    }

    /**
     * The toolbar's up arrow simply finishes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Draws a rectangular hint over the whole screen. When the library reports state 4 or 6 and
     * showNext is true, it clears flag B and opens the follow-up hint, so the two hints run in
     * sequence.
     */
    private void showDonenessPrompt(final boolean showNext) {

        new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(this)
                .setTarget(mainLayout)
                .setPrimaryText("Selecting your preferred doneness will alter the target internal temperature below so you don’t have to.")
                .setPrimaryTextColour(getResources().getColor(R.color.colorWhite75))
                .setFocalColour(getResources().getColor(android.R.color.transparent))
                .setPromptBackground(new uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground())
                .setBackgroundColour(getResources().getColor(R.color.colorDarkRed75))
                .setPromptFocal(new uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal())
                .setPromptStateChangeListener(new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(@NonNull uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt tapTarget, int state) {
                        Log.d("ALEX-Prompt", "State1: " + state);
                        if ((state == 6 || state == 4) && showNext) {

                            prefs.edit().putBoolean("PromptTargetForActNew6B", false).apply();

                            showOtherSettingsPrompt();
                        }
                    }
                })
                .show();
    }

    /**
     * Follow-up hint over the temperature block, used after the doneness hint. Its state listener
     * does nothing, so the chain ends here.
     */
    private void showOtherSettingsPrompt() {

        new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(this)
                .setTarget(temperatureLayout)
                .setPrimaryText("The other settings help us estimate your cook completion time. Feel free to leave them alone or adjust to your cook.\n\nTarget internal is what temperature you want your meat to reach.\n\nTarget ambient is what temperature you plan to cook your meat at.")
                .setPrimaryTextColour(getResources().getColor(R.color.colorWhite75))
                .setFocalColour(getResources().getColor(android.R.color.transparent))
                .setPromptBackground(new uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground())
                .setBackgroundColour(getResources().getColor(R.color.colorDarkRed75))
                .setPromptFocal(new uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal())
                .setPromptStateChangeListener(new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(@NonNull uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt tapTarget, int state) {

                    }
                })
                .show();
    }

    /**
     * Same hint target as the follow-up, with wording for when it is shown alone, either because
     * the serial has a single doneness or because hint A was already used.
     */
    private void showSettingsPrompt() {

        new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.Builder(this)
                .setTarget(temperatureLayout)
                .setPrimaryText("These settings help us estimate your cook completion time. Feel free to leave them alone or adjust to your cook.\n\nTarget internal is what temperature you want your meat to reach.\n\nTarget ambient is what temperature you plan to cook your meat at.")
                .setPrimaryTextColour(getResources().getColor(R.color.colorWhite75))
                .setFocalColour(getResources().getColor(android.R.color.transparent))
                .setPromptBackground(new uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground())
                .setBackgroundColour(getResources().getColor(R.color.colorDarkRed75))
                .setPromptFocal(new uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal())
                .setPromptStateChangeListener(new uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(@NonNull uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt tapTarget, int state) {

                    }
                })
                .show();
    }

    /**
     * Static getters, so other code can read the last stored cook time without a reference to this
     * activity.
     */
    public static int getCookHour() {
        return cookHour;
    }

    public static int getCookMinute() {
        return cookMinute;
    }

    /**
     * Builds a row of spacer, hour picker (0 to 99), colon, minute picker (0 to 59) and spacer.
     * Every child has weight 1, so they share the row width. The pickers start at the current
     * static values.
     */
    private void showCookTimePicker() {

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        final CustomNumberPicker1 nph = new CustomNumberPicker1(this);
        nph.setMaxValue(99);
        nph.setMinValue(0);
        nph.setValue(cookHour);
        nph.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        final CustomNumberPicker1 npm = new CustomNumberPicker1(this);
        npm.setMaxValue(59);
        npm.setMinValue(0);
        npm.setValue(cookMinute);
        npm.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        final TextView colon = new TextView(this);
        colon.setText(":");
        colon.setTextSize(40);
        colon.setTextColor(Color.WHITE);
        colon.setGravity(Gravity.CENTER);

        final TextView spaceLeft = new TextView(this);
        spaceLeft.setText("");
        final TextView spaceRight = new TextView(this);
        spaceRight.setText("");

        LinearLayout.LayoutParams llParams =
                new LinearLayout.LayoutParams(50,50);
        llParams.gravity = Gravity.CENTER;

        final LinearLayout.LayoutParams nphParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nphParams.weight = 1;

        final LinearLayout.LayoutParams npmParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        npmParams.weight = 1;

        final LinearLayout.LayoutParams sphParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sphParams.weight = 1;

        final LinearLayout.LayoutParams spmParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        spmParams.weight = 1;

        final LinearLayout.LayoutParams colonParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        colonParams.weight = 1;
        colonParams.gravity = Gravity.CENTER;

        ll.setLayoutParams(llParams);
        ll.addView(spaceLeft, sphParams);
        ll.addView(nph, nphParams);
        ll.addView(colon, colonParams);
        ll.addView(npm, npmParams);
        ll.addView(spaceRight, spmParams);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                ActivityNew6.this);
        builder.setTitle("Set your cooking time (hh:mm)");
        builder.setView(ll);

        builder.setCancelable(false)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    // OK stores both values in the static fields and shows them zero-padded, so 1
                    // and 5 display as "01:05". Cancel changes nothing.
                    public void onClick(DialogInterface dialog,int id) {

                        cookHour = nph.getValue();
                        cookMinute = npm.getValue();

                        String hours = String.format("%02d", cookHour);
                        String minutes = String.format("%02d", cookMinute);
                        String str = hours + ":" + minutes;

                        cookTimeField.setText(str);
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    /**
     * Recomputes the estimated cook time from the tables for the current serial, doneness and
     * weight. It writes cookHour, cookMinute and the time field in every branch except when the
     * doneness row's column 1 is non-negative (or see below) and neither time mode is 1. Times are
     * read from columns 4 and 5 as minimum and maximum minutes.
     */
    private void updateCookTime() {

        // Doneness-only case: ((min + max) / 2), using integer division, is multiplied by 1.2 and
        // truncated. For example, 91 and 120 give 105, then 126 minutes, shown as "02:06".
        if (selectedWeight < 0) {

            Cursor cookTimeByDonenessCursor = dataHelper.getRoastingTimeByDoneness(serialNumber, String.valueOf(donenessLevel));
            cookTimeByDonenessCursor.moveToFirst();
            int minTime = Integer.parseInt(cookTimeByDonenessCursor.getString(4));
            int maxTime = Integer.parseInt(cookTimeByDonenessCursor.getString(5));

            int estTime = (int)((minTime + maxTime) / 2 * 1.2);
            cookHour = estTime / 60;
            cookMinute = estTime % 60;

            String hours = String.format("%02d", cookHour);
            String minutes = String.format("%02d", cookMinute);
            String str = hours + ":" + minutes;

            cookTimeField.setText(str);
        } else {
            Cursor cookTimeByDonenessCursor = dataHelper.getRoastingTimeByDoneness(serialNumber, String.valueOf(donenessLevel));
            cookTimeByDonenessCursor.moveToFirst();

            // A negative column 1 in the doneness row means the row's times apply to any weight
            // and are only scaled. A non-negative value means a row has to be found for the chosen
            // size.
            if (Integer.parseInt(cookTimeByDonenessCursor.getString(1)) < 0) {

                if (weightTimeMode == 1) {
                    // The times are per unit of weight. With 2.5 lb and times of 20 and 25, this
                    // gives 50 and (int) 62.5 = 62, which average to 56 minutes, shown as "00:56".
                    int minTime = (int) (selectedWeight * Integer.parseInt(cookTimeByDonenessCursor.getString(4)));
                    int maxTime = (int) (selectedWeight * Integer.parseInt(cookTimeByDonenessCursor.getString(5)));

                    int estTime = (int) ((minTime + maxTime) / 2);
                    cookHour = estTime / 60;
                    cookMinute = estTime % 60;

                    String hours = String.format("%02d", cookHour);
                    String minutes = String.format("%02d", cookMinute);
                    String str = hours + ":" + minutes;

                    cookTimeField.setText(str);
                } else if (doubleTimeMode == 1) {

                    // The table times are doubled and averaged. Times of 30 and 40 become 60 and
                    // 80, giving 70 minutes, or "01:10". When neither mode is 1, this branch
                    // leaves the previous time in place.
                    int minTime = (int) (2 * Integer.parseInt(cookTimeByDonenessCursor.getString(4)));
                    int maxTime = (int) (2 * Integer.parseInt(cookTimeByDonenessCursor.getString(5)));

                    int estTime = (int) ((minTime + maxTime) / 2);
                    cookHour = estTime / 60;
                    cookMinute = estTime % 60;

                    String hours = String.format("%02d", cookHour);
                    String minutes = String.format("%02d", cookMinute);
                    String str = hours + ":" + minutes;

                    cookTimeField.setText(str);
                }
            } else {

                // The weight is passed as its Java text form, for example "2.5" or "4.0". The
                // query therefore matches only if the stored size values compare equal to that
                // text.
                Cursor cookTimeByDonnenessAndWeight = dataHelper.getRoastingTimeBySize(serialNumber, String.valueOf(donenessLevel), String.valueOf(selectedWeight));

                if (cookTimeByDonnenessAndWeight.getCount() > 0) {
                    cookTimeByDonnenessAndWeight.moveToFirst();

                    if (weightTimeMode == 1) {
                        int minTime = (int) (selectedWeight * Integer.parseInt(cookTimeByDonnenessAndWeight.getString(4)));
                        int maxTime = (int) (selectedWeight * Integer.parseInt(cookTimeByDonnenessAndWeight.getString(5)));

                        int estTime = (int) ((minTime + maxTime) / 2);
                        cookHour = estTime / 60;
                        cookMinute = estTime % 60;

                        String hours = String.format("%02d", cookHour);
                        String minutes = String.format("%02d", cookMinute);
                        String str = hours + ":" + minutes;

                        cookTimeField.setText(str);
                    } else if (doubleTimeMode == 1) {

                        int minTime = (int) (2 * Integer.parseInt(cookTimeByDonnenessAndWeight.getString(4)));
                        int maxTime = (int) (2 * Integer.parseInt(cookTimeByDonnenessAndWeight.getString(5)));

                        int estTime = (int) ((minTime + maxTime) / 2);
                        cookHour = estTime / 60;
                        cookMinute = estTime % 60;

                        String hours = String.format("%02d", cookHour);
                        String minutes = String.format("%02d", cookMinute);
                        String str = hours + ":" + minutes;

                        cookTimeField.setText(str);
                    } else {
                        // The matched size row already holds whole-cook times, so they are
                        // averaged without scaling. 180 and 240 give 210 minutes, shown as
                        // "03:30".
                        int minTime = Integer.parseInt(cookTimeByDonnenessAndWeight.getString(4));
                        int maxTime = Integer.parseInt(cookTimeByDonnenessAndWeight.getString(5));

                        int estTime = (int) ((minTime + maxTime) / 2);
                        cookHour = estTime / 60;
                        cookMinute = estTime % 60;

                        String hours = String.format("%02d", cookHour);
                        String minutes = String.format("%02d", cookMinute);
                        String str = hours + ":" + minutes;

                        cookTimeField.setText(str);
                    }
                } else {
                    // When no row matches the chosen size, the time falls back to a fixed 10
                    // minutes, shown as "00:10".
                    cookHour = 0;
                    cookMinute = 10;

                    String hours = String.format("%02d", cookHour);
                    String minutes = String.format("%02d", cookMinute);
                    String str = hours + ":" + minutes;

                    cookTimeField.setText(str);
                }
            }
        }
    }
}
