/*
 * Sets up a quick-start cook: the screen collects a target internal temperature, a target ambient
 * temperature and a cook time, then launches ActivityNew7 with those values. onCreate reads the
 * unit and screen-on preferences and copies the device and probe values from the launching
 * intent's extras into fields. It then wires a doneness spinner, picker dialogs for both
 * temperatures and an hour/minute dialog for cook time, and each of these writes the same target
 * and time fields. The start button reads those fields only when it is tapped, so the latest
 * choice from any control is what gets sent. On the first visits, tap-target prompts point at the
 * doneness row and the temperature rows, and preference flags stop them from showing again.
 */
package com.quabevan.app;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class ActivityNewQs extends AppCompatActivity {

    Button startButton;
    RelativeLayout donenessLayout;
    LinearLayout temperaturesLayout;

    EditText internalTempView, ambientTempView, cookTimeView;

    Spinner donenessSpinner;
    Toolbar toolbar;
    /**
     * Holds the "sharedVariables" store. It is read in onCreate and is also used later by the
     * prompt listener to clear the second prompt flag, so it has to be assigned before any prompt
     * is shown.
     */
    private SharedPreferences preferences;
    private boolean screenOnDuringCook;

    /**
     * Starts as the value from the incoming extras. Any doneness selection replaces it with
     * "QuickStart" or "QuickStartSmoke", and the start button forwards whatever value it holds at
     * tap time.
     */
    String cookType;
    double batteryVol;
    /**
     * targetInternal, targetAmbient, cookHour and cookMinute are set on this screen. The other
     * ints and batteryVol are read from the extras in onCreate and passed on unchanged. A key
     * missing from the extras leaves its int at 0 and batteryVol at 0.0.
     */
    int targetInternal, targetAmbient, cookHour, cookMinute, hostId, udid, p8ModelType, p8BattType, temperatureUnit, initInternal, initAmbient, colorCode, calibration1, calibration2, calibration3, calibration4, p8FirmwareVersion;
    String meatProbeMac;
    /**
     * Comes from the extras as a Parcelable and is forwarded to the next activity under the same
     * key.
     */
    BluetoothDevice selectedBtDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_qs);
        // Must run after setContentView, because it looks views up in the inflated layout, and
        // before any listener below is attached to those views.
        initViews();

        //Get Preferences
        preferences = getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
        // Defaults to 1, which means Fahrenheit. The branches below test for 0 to pick Celsius, so
        // any value other than 0 takes the Fahrenheit path there.
        temperatureUnit = preferences.getInt("temperatureunit", 1);    //1 = F, 0 = C
        screenOnDuringCook = preferences.getBoolean("screenOnDuringCook", true);

        //Keep screen on while on this activity data screen (unless user specifically disabled this in settings)
        if (screenOnDuringCook){
            // The flag only lasts while this window is showing. The else branch clears it so that
            // a disabled setting takes effect even if the flag was already set on this window.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Both flags default to true, so on a first visit both prompts are due. The flags are read
        // here, before any prompt code writes false to them, so the checks at the end of onCreate
        // see the values from the start of this visit.
        boolean promptA = preferences.getBoolean("PromptTargetForActNew6A", true);
        boolean promptB = preferences.getBoolean("PromptTargetForActNew6B", true);

        //Setup Toolbar
        setSupportActionBar(toolbar);
        // The home-as-up arrow is handled in onOptionsItemSelected, which closes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //Retrieve Bundle Data
        Bundle bundle = getIntent().getExtras();
        // The launching intent is expected to carry extras. Strings and the device Parcelable come
        // back null when their key is absent, and the numbers come back as 0.
        cookType = bundle.getString("cooktype");
        hostId = bundle.getInt("hostid");
        udid = bundle.getInt("udid");
        p8ModelType = bundle.getInt("p8ModelType");
        p8BattType = bundle.getInt("p8BattType");
        initInternal = bundle.getInt("initInternal");
        initAmbient = bundle.getInt("initAmbient");
        colorCode = bundle.getInt("colorCode");
        calibration1 = bundle.getInt("ca1");
        calibration2 = bundle.getInt("ca2");
        calibration3 = bundle.getInt("ca3");
        calibration4 = bundle.getInt("ca4");
        p8FirmwareVersion = bundle.getInt("P8FirmwareVersion");
        meatProbeMac = bundle.getString("MeatProbeMac");
        batteryVol = bundle.getDouble("BatteryVol");
        // The extras are now copied into fields, and the click handler below reads those fields
        // when the button is tapped.
        selectedBtDevice = bundle.getParcelable("SelectedBtDevice");



        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a new Bundle on every tap from the fields as they are at that moment, so
                // edits made after onCreate are included. The relayed values use the same keys
                // they were read under, including the capitalised "P8FirmwareVersion",
                // "MeatProbeMac" and "BatteryVol".
                Bundle bundle = new Bundle();
                bundle.putString("cooktype", cookType);
                // Quick start has no meat selection, so fixed strings fill the meat type and cut
                // keys. The serial number is sent as the text "0" rather than as an int.
                bundle.putString("meattype", "PlaceHolder");
                bundle.putString("meatcut", "Quick Start");
                bundle.putString("serialnostr", String.valueOf(0));
                bundle.putInt("setinternaltemp", targetInternal);
                bundle.putInt("setambienttemp", targetAmbient);
                bundle.putInt("setcookhour", cookHour);
                bundle.putInt("setcookminute", cookMinute);
                bundle.putInt("hostid", hostId);
                bundle.putInt("udid", udid);
                bundle.putInt("p8ModelType", p8ModelType);
                bundle.putInt("p8BattType", p8BattType);
                bundle.putInt("colorCode", colorCode);
                bundle.putInt("initInternal", initInternal);
                bundle.putInt("initAmbient", initAmbient);
                bundle.putInt("ca1", calibration1);
                bundle.putInt("ca2", calibration2);
                bundle.putInt("ca3", calibration3);
                bundle.putInt("ca4", calibration4);
                bundle.putInt("P8FirmwareVersion", p8FirmwareVersion);
                bundle.putDouble("BatteryVol", batteryVol);
                bundle.putString("MeatProbeMac", meatProbeMac);
                bundle.putParcelable("SelectedBtDevice", selectedBtDevice);
                // Starts a new activity without calling finish, so this screen stays on the back
                // stack.
                Intent intent = new Intent();
                intent.setClass(ActivityNewQs.this, ActivityNew7.class);
                intent.putExtras(bundle);
                ActivityNewQs.this.startActivity(intent);
            }
        });

        Resources res = getResources();
        // Picks the Fahrenheit label array when the unit is 1 and the Celsius array otherwise. The
        // listener below treats positions 0 to 6 as presets, so each array is expected to list the
        // labels in that order.
        String[] people = temperatureUnit == 1 ? res.getStringArray(R.array.doneness3A) : res.getStringArray(R.array.doneness3B); //F or C
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_1, people)
        {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The drop-down rows come from the same spinner_item_1 layout as the closed
                // spinner, because no separate drop-down resource is set. The cast relies on that
                // layout's root being a TextView, which ArrayAdapter already requires, and the
                // rows are repainted black.
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTextColor(Color.BLACK);
                return v;

            }
        };
        donenessSpinner.setAdapter(adapter);
        // Position 4 sets 74°C or 165°F internal and 150°C or 300°F ambient, the same values as
        // the defaults set further down. The fields therefore agree with the spinner whether or
        // not the selection callback has run yet.
        donenessSpinner.setSelection(4, true);
        donenessSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each position sets a fixed pair of values in the current unit and writes them
                // into both text fields. For example, position 2 gives 63°C internal and 150°C
                // ambient, or 145°F and 300°F. Positions 0 to 4 share the same ambient value and
                // the cook type "QuickStart". Any position above 6 changes nothing.
                if (position == 0) {
                    cookType = "QuickStart";
                    if (temperatureUnit == 0){
                        targetInternal = 52;
                        internalTempView.setText(targetInternal + "\u00B0C");
                        targetAmbient = 150;
                        ambientTempView.setText(targetAmbient + "\u00B0C");
                    } else {
                        targetInternal = 125;
                        internalTempView.setText(targetInternal + "\u00B0F");
                        targetAmbient = 300;
                        ambientTempView.setText(targetAmbient + "\u00B0F");
                    }
                } else if (position == 1) {
                    cookType = "QuickStart";
                    if (temperatureUnit == 0){
                        targetInternal = 57;
                        internalTempView.setText(targetInternal + "\u00B0C");
                        targetAmbient = 150;
                        ambientTempView.setText(targetAmbient + "\u00B0C");
                    } else {
                        targetInternal = 135;
                        internalTempView.setText(targetInternal + "\u00B0F");
                        targetAmbient = 300;
                        ambientTempView.setText(targetAmbient + "\u00B0F");
                    }
                } else if (position == 2) {
                    cookType = "QuickStart";
                    if (temperatureUnit == 0){
                        targetInternal = 63;
                        internalTempView.setText(targetInternal + "\u00B0C");
                        targetAmbient = 150;
                        ambientTempView.setText(targetAmbient + "\u00B0C");
                    } else {
                        targetInternal = 145;
                        internalTempView.setText(targetInternal + "\u00B0F");
                        targetAmbient = 300;
                        ambientTempView.setText(targetAmbient + "\u00B0F");
                    }
                } else if (position == 3) {
                    cookType = "QuickStart";
                    if (temperatureUnit == 0){
                        targetInternal = 68;
                        internalTempView.setText(targetInternal + "\u00B0C");
                        targetAmbient = 150;
                        ambientTempView.setText(targetAmbient + "\u00B0C");
                    } else {
                        targetInternal = 155;
                        internalTempView.setText(targetInternal + "\u00B0F");
                        targetAmbient = 300;
                        ambientTempView.setText(targetAmbient + "\u00B0F");
                    }
                } else if (position == 4) {
                    cookType = "QuickStart";
                    if (temperatureUnit == 0){
                        targetInternal = 74;
                        internalTempView.setText(targetInternal + "\u00B0C");
                        targetAmbient = 150;
                        ambientTempView.setText(targetAmbient + "\u00B0C");
                    } else {
                        targetInternal = 165;
                        internalTempView.setText(targetInternal + "\u00B0F");
                        targetAmbient = 300;
                        ambientTempView.setText(targetAmbient + "\u00B0F");
                    }
                } else if (position == 5) {
                    // Positions 5 and 6 switch the cook type to "QuickStartSmoke" and use a lower
                    // ambient target (107°C or 225°F) with higher internal targets. Position 5,
                    // for example, gives 85°C or 185°F internal.
                    cookType = "QuickStartSmoke";
                    if (temperatureUnit == 0){
                        targetInternal = 85;
                        internalTempView.setText(targetInternal + "\u00B0C");
                        targetAmbient = 107;
                        ambientTempView.setText(targetAmbient + "\u00B0C");
                    } else {
                        targetInternal = 185;
                        internalTempView.setText(targetInternal + "\u00B0F");
                        targetAmbient = 225;
                        ambientTempView.setText(targetAmbient + "\u00B0F");
                    }
                } else if (position == 6) {
                    cookType = "QuickStartSmoke";
                    if (temperatureUnit == 0){
                        targetInternal = 96;
                        internalTempView.setText(targetInternal + "\u00B0C");
                        targetAmbient = 107;
                        ambientTempView.setText(targetAmbient + "\u00B0C");
                    } else {
                        targetInternal = 205;
                        internalTempView.setText(targetInternal + "\u00B0F");
                        targetAmbient = 225;
                        ambientTempView.setText(targetAmbient + "\u00B0F");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });


        //TEMPERATURE SETTINGS
        if (temperatureUnit == 0){
            // The initial values match spinner position 4, and the cook time starts at zero. The
            // spinner's selection callback can overwrite these temperatures later with the same
            // numbers.
            targetInternal = 74; targetAmbient = 150; cookHour = 0; cookMinute = 0;
            internalTempView.setText(targetInternal + "\u00B0C"); ambientTempView.setText(targetAmbient + "\u00B0C");
            // The %02d format pads each part to two digits, so 0 hours and 0 minutes display as
            // "00:00".
            String cookTimeText1 = String.format("%02d", cookHour) + ":" + String.format("%02d", cookMinute);
            cookTimeView.setText(cookTimeText1);

        } else {
            targetInternal = 165; targetAmbient = 300; cookHour = 0; cookMinute = 0;
            internalTempView.setText(targetInternal + "\u00B0F"); ambientTempView.setText(targetAmbient + "\u00B0F");
            String cookTimeText1 = String.format("%02d", cookHour) + ":" + String.format("%02d", cookMinute);
            cookTimeView.setText(cookTimeText1);

        }

        // Opens a picker on every tap. It starts at the current targetInternal and saves the
        // choice only when OK is pressed.
        internalTempView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final RelativeLayout relLayout = new RelativeLayout(ActivityNewQs.this);
                final CustomNumberPicker1 popupNumberPicker = new CustomNumberPicker1(ActivityNewQs.this);


                int currentTarget = targetInternal;
                // The maximum is 100 in Celsius and 212 in Fahrenheit. The minimum is the current
                // target minus 150 (Celsius) or minus 300 (Fahrenheit), floored at 0. With the
                // default 165°F, 165 - 300 is negative, so the range is 0 to 212 and the picker
                // starts at 165.
                if (temperatureUnit == 0){
                    popupNumberPicker.setMaxValue(100);
                    if ((currentTarget - 150) < 0){
                        popupNumberPicker.setMinValue(0);
                    } else {
                        popupNumberPicker.setMinValue(currentTarget - 150);
                    }

                    popupNumberPicker.setValue(currentTarget);
                } else {
                    popupNumberPicker.setMaxValue(212);
                    if ((currentTarget - 300) < 0){
                        popupNumberPicker.setMinValue(0);
                    } else {
                        popupNumberPicker.setMinValue(currentTarget - 300);
                    }
                    popupNumberPicker.setValue(currentTarget);
                }
                // Blocking descendant focus keeps the picker's inner text field from taking focus,
                // so values are chosen by scrolling rather than typing.
                popupNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                //Create Parameters
                RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(50, 50);
                RelativeLayout.LayoutParams numPParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                numPParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                //Add picker to the layout
                relLayout.setLayoutParams(relParams);
                relLayout.addView(popupNumberPicker, numPParams);

                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityNewQs.this);
                builder.setTitle("Select target internal temperature.");
                builder.setView(relLayout);
                // A non-cancelable dialog can be closed only through its buttons. Cancel leaves
                // targetInternal and the field text as they were.
                builder.setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Stores the picked number and reformats the field with the unit
                                // symbol. Whatever the doneness preset had set is replaced until
                                // the spinner selection changes again.
                                targetInternal = popupNumberPicker.getValue();
                                String tempString = temperatureUnit == 0 ? targetInternal + "\u00B0C" : targetInternal + "\u00B0F";
                                internalTempView.setText(tempString);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        ambientTempView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final RelativeLayout relLayout = new RelativeLayout(ActivityNewQs.this);
                final CustomNumberPicker1 popupNumberPicker = new CustomNumberPicker1(ActivityNewQs.this);

                // The picker opens only when the field text differs from this exact sentence. When
                // the text matches, the tap does nothing.
                if (!ambientTempView.getText().toString().equals("Grill with Medium to High Heat.")){

                    int currentTarget = targetAmbient;

                    if (temperatureUnit == 0){
                        // The maximum is 250 in Celsius, and the minimum is the current target
                        // minus 150, floored at 0. With the default 150°C, 150 - 150 = 0, so the
                        // range is 0 to 250 and the picker starts at 150.
                        popupNumberPicker.setMaxValue(250);
                        if ((currentTarget - 150) < 0){
                            popupNumberPicker.setMinValue(0);
                        } else {
                            popupNumberPicker.setMinValue(currentTarget - 150);
                        }

                        popupNumberPicker.setValue(currentTarget);
                    } else {
                        // The maximum is 482 in Fahrenheit, and the minimum is the current target
                        // minus 300, floored at 0. The default 300°F gives a range of 0 to 482
                        // starting at 300, and the smoke preset's 225°F also floors to 0.
                        popupNumberPicker.setMaxValue(482);
                        if ((currentTarget - 300) < 0){
                            popupNumberPicker.setMinValue(0);
                        } else {
                            popupNumberPicker.setMinValue(currentTarget - 300);
                        }
                        popupNumberPicker.setValue(currentTarget);
                    }
                    popupNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                    //Create Parameters
                    RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(50, 50);
                    RelativeLayout.LayoutParams numPParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    numPParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    //Add picker to the layout
                    relLayout.setLayoutParams(relParams);
                    relLayout.addView(popupNumberPicker, numPParams);

                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityNewQs.this);
                    builder.setTitle("Select target ambient temperature.");
                    builder.setView(relLayout);
                    builder.setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Only the OK button writes targetAmbient. The start button
                                    // sends the value that is current when it is tapped.
                                    targetAmbient = popupNumberPicker.getValue();
                                    String tempString = temperatureUnit == 0 ? targetAmbient + "\u00B0C" : targetAmbient + "\u00B0F";
                                    ambientTempView.setText(tempString);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });


        cookTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog starts from cookHour and cookMinute, which are 0 and 0 on the first
                // open and the last saved choice after that.
                showCookTimeDialog();
            }
        });



        //Introduction prompts
        if (promptA) {
            // The flag is written before the prompt is shown, so it counts as seen even if the
            // user leaves while the prompt is still on screen. promptB is passed along to decide
            // whether the second prompt follows this one.
            preferences.edit().putBoolean("PromptTargetForActNew6A", false).apply();
            showDonenessPrompt(promptB);
        }

        // This runs only when the doneness prompt was not shown on this visit. When both flags are
        // true, the doneness prompt's listener shows the second prompt instead, so only one of the
        // two paths can show it. When both flags are false, no prompt is shown.
        if (promptB && !promptA) {
            preferences.edit().putBoolean("PromptTargetForActNew6B", false).apply();
            showTemperaturesPrompt();

        }

    }


    private void initViews() {

        // Each lookup casts to the type the layout is expected to declare for that id. The
        // temperature and time fields are EditText views, but their values are set through click
        // handlers and dialogs.
        toolbar = (Toolbar) findViewById(R.id.toolbar_nqs);
        startButton = (Button) findViewById(R.id.button_nqs01);

        internalTempView = (EditText) findViewById(R.id.editView_nqs02);
        ambientTempView = (EditText) findViewById(R.id.editView_nqs03);
        cookTimeView = (EditText) findViewById(R.id.editView_nqs04);

        donenessSpinner = (Spinner) findViewById(R.id.spinner_qs_01);

        donenessLayout = (RelativeLayout) findViewById(R.id.rLayout_act_new_qs_doneness);
        temperaturesLayout = (LinearLayout) findViewById(R.id.linearLayout_actqs_temperatures);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and closes this screen. Any other
        // item goes to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }



    private void showDonenessPrompt(final boolean showOtherPrompt){

        // Highlights the doneness row with a rectangular focal area and a dark red background.
        MaterialTapTargetPrompt.Builder d1 = new MaterialTapTargetPrompt.Builder(this)
                .setTarget(donenessLayout)
                .setPrimaryText("Selecting your preferred doneness will alter the target internal temperature below so you don\u2019t have to.")
                .setPrimaryTextColour(getResources().getColor(R.color.colorWhite75))
                .setFocalColour(getResources().getColor(android.R.color.transparent))
                .setPromptBackground(new uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground())
                .setBackgroundColour(getResources().getColor(R.color.colorDarkRed75))
                .setPromptFocal(new uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal())
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt tapTargetPrompt, int state) {
                        // Logs every state change the prompt reports, under a fixed tag.
                        Log.d("JORDAN-Prompt", "State1: " + state);
                        // When the prompt reports state 6 or 4 and the second prompt is still due,
                        // its flag is cleared and the next prompt is shown. The handler can run
                        // for more than one state change, so one reason to clear the flag here is
                        // that it records the second prompt as seen.
                        if ((state == 6 || state == 4) && showOtherPrompt) {
                            preferences.edit().putBoolean("PromptTargetForActNew6B", false).apply();

                            //Show the next prompt once this one has finished
                            showOtherSettingsPrompt();
                        }
                    }
                });


        d1.show();

    }


    private void showOtherSettingsPrompt(){

        // Uses the same styling as the doneness prompt but targets the temperatures layout, with
        // text worded as a follow-up. Its state listener is empty, so nothing comes after it.
        MaterialTapTargetPrompt.Builder d1 = new MaterialTapTargetPrompt.Builder(this)
                .setTarget(temperaturesLayout)
                .setPrimaryText("The other settings help us estimate your cook completion time. Feel free to leave them alone or adjust to your cook.\n\nTarget internal is what temperature you want your meat to reach.\n\nTarget ambient is what temperature you plan to cook your meat at.")
                .setPrimaryTextColour(getResources().getColor(R.color.colorWhite75))
                .setFocalColour(getResources().getColor(android.R.color.transparent))
                .setPromptBackground(new uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground())
                .setBackgroundColour(getResources().getColor(R.color.colorDarkRed75))
                .setPromptFocal(new uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal())
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt tapTargetPrompt, int state) {}
                });


        d1.show();

    }


    private void showTemperaturesPrompt(){

        // Targets the same temperatures layout as the follow-up prompt, with wording that stands
        // on its own. It is used when the doneness prompt was already seen on an earlier visit.
        MaterialTapTargetPrompt.Builder d1 = new MaterialTapTargetPrompt.Builder(this)
                .setTarget(temperaturesLayout)
                .setPrimaryText("These settings help us estimate your cook completion time. Feel free to leave them alone or adjust to your cook.\n\nTarget internal is what temperature you want your meat to reach.\n\nTarget ambient is what temperature you plan to cook your meat at.")
                .setPrimaryTextColour(getResources().getColor(R.color.colorWhite75))
                .setFocalColour(getResources().getColor(android.R.color.transparent))
                .setPromptBackground(new uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground())
                .setBackgroundColour(getResources().getColor(R.color.colorDarkRed75))
                .setPromptFocal(new uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal())
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt tapTargetPrompt, int state) {}
                });

        d1.show();

    }


    private void showCookTimeDialog(){

        //Create New LinearLayout
        LinearLayout alertLayout = new LinearLayout(this);
        alertLayout.setOrientation(LinearLayout.HORIZONTAL);

        //Create Number Pickers Hour & Minutes
        final NumberPicker popupNumberPickerH2 = new NumberPicker(this);
        // Hours range from 0 to 99 and minutes from 0 to 59. Each picker starts at the saved
        // value, and both saved values can only have come from these same ranges.
        popupNumberPickerH2.setMaxValue(99);
        popupNumberPickerH2.setMinValue(0);
        popupNumberPickerH2.setValue(cookHour);

        final NumberPicker popupNumberPickerM2 = new NumberPicker(this);
        popupNumberPickerM2.setMaxValue(59);
        popupNumberPickerM2.setMinValue(0);
        popupNumberPickerM2.setValue(cookMinute);

        //TextView Layout
        TextView timeColonTextView = new TextView(this);
        timeColonTextView.setText(":");
        timeColonTextView.setTextSize(22);
        timeColonTextView.setTextColor(Color.WHITE);
        timeColonTextView.setGravity(Gravity.CENTER);

        TextView timeHoursTextView = new TextView(this);
        timeHoursTextView.setText("");

        TextView timeMinutesTextView = new TextView(this);
        timeMinutesTextView.setText("");

        //Create Parameters
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(50, 50);
        layoutParams.gravity = Gravity.CENTER;

        // These params use RelativeLayout constants, whose MATCH_PARENT and WRAP_CONTENT values
        // are the same as LinearLayout's. All five children have weight 1, so the row is split
        // into five equal shares.
        LinearLayout.LayoutParams numPParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        numPParams.weight = 1;

        LinearLayout.LayoutParams colonPParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        colonPParams.weight = 1;
        colonPParams.gravity = Gravity.CENTER;

        LinearLayout.LayoutParams numMParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        numMParams.weight = 1;

        //Create Params Text
        LinearLayout.LayoutParams textHParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textHParams.weight = 1;

        LinearLayout.LayoutParams textMParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textMParams.weight = 1;

        //Add Layouts to Main Linear Layout
        alertLayout.setLayoutParams(layoutParams);
        // The order in which the views are added sets their left-to-right order: padding, hours,
        // colon, minutes, padding.
        alertLayout.addView(timeHoursTextView, textHParams);
        alertLayout.addView(popupNumberPickerH2, numPParams);
        alertLayout.addView(timeColonTextView, colonPParams);
        alertLayout.addView(popupNumberPickerM2, numMParams);
        alertLayout.addView(timeMinutesTextView, textMParams);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set your cooking time (hh:mm)");
        builder.setView(alertLayout);
        // Like the temperature dialogs, this one closes only through its buttons. Cancel leaves
        // cookHour, cookMinute and the field text unchanged.
        builder.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                        //Format time string
                        cookHour = popupNumberPickerH2.getValue();
                        cookMinute = popupNumberPickerM2.getValue();
                        // Uses the same two-digit format as the defaults, so 5 hours and 7 minutes
                        // display as "05:07" and 12 hours and 30 minutes as "12:30".
                        String cookTimeText = String.format("%02d", cookHour) + ":" + String.format("%02d", cookMinute);
                        cookTimeView.setText(cookTimeText);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }
}
