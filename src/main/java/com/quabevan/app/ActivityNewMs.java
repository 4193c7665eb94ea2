/*
 * Edits the alarm settings of one running recipe: its name, the early-warning and at-target
 * internal temperatures, and an ambient low/high band. onCreate reads RecipeSetting.json from the
 * recipe's own external files directory, converts the stored alarm values into the user's
 * preferred unit for display, and wires up picker dialogs, off checkboxes and help tooltips that
 * all read and write the same temperature fields. The save button converts the values back to the
 * recipe's unit, applies the off markers and sends a change command to one or more bridges, either
 * directly or after a network scan. It then updates the recipe JSON, posts it to the cloud when
 * the recipe is marked as synced, broadcasts the change and rewrites the recipe's trigger file.
 */
package com.quabevan.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each alarm temperature is kept twice. The recipe-unit values (earlyWarning, atTarget,
 * airTempBelow, airTempAbove) are read from and written back to JSON. The display-unit values
 * (earlyWarningTemp and the other ...Temp fields) are the ones the pickers change. Save converts
 * the display set back into the recipe set, so any new editing path must update the display fields
 * and leave that conversion to save.
 */
public class ActivityNewMs extends AppCompatActivity {

    String recipeKey, userAccount, userIdentify, seriesNumber, meatName, cookingSettingTime, finishCookingTime;
    /**
     * The oven and internal targets are only read from the recipe file and copied unchanged into
     * the outgoing command. The initial targets are used as the base for the default alarm values
     * restored when a warning is switched back on.
     */
    int targetOvenTemp, initialTargetOvenTemp, timeToCook, cookingType, recipeTemperatureUnit, guardSignalPeriod,
            targetInternalTemp, initialTargetInternalTemp;
    /**
     * temperatureUnitPref uses the same encoding as the recipe's TemperatureUnit: 0 is Celsius and
     * anything else is treated as Fahrenheit. dataSource comes from the launching intent and
     * decides whether save is allowed at all.
     */
    int temperatureUnitPref, companyId, dataSource;
    int internalLow, internalHigh, externalLow, externalHigh;
    /**
     * The two difference fields are set once, after the loaded values are converted. The picker
     * dialogs use them to keep the original gap when one bound is pushed past the other.
     */
    int earlyWarningTemp, targetWarningTemp, ambientBelowTemp, ambientAboveTemp, earlyToTargetDifference, ambientRangeDifference;
    /**
     * These hold values in the recipe's own unit. The value 255 in earlyWarning and 999 in both
     * air fields are the markers for a switched-off alarm: they are checked when the screen opens
     * and written back by save when the matching checkbox is ticked.
     */
    int earlyWarning, atTarget, airTempBelow, airTempAbove;
    private boolean keepScreenOn;
    private SharedPreferences preferences;
    private WifiManager wifiManager;
    /**
     * The handler is created on the thread that builds the activity, which is the main thread,
     * because activity construction happens there.
     */
    Handler handler = new Handler();
    /**
     * The parsed recipe object is kept after loading so that save can overwrite the edited keys
     * and send the whole object to the cloud.
     */
    JSONObject recipeJson;

    Toolbar toolbar;
    EditText meatNameEdit, earlyWarningEdit, targetWarningEdit, ambientBelowEdit, ambientAboveEdit;
    Button saveButton;
    CheckBox earlyWarningOffCheck, ambientWarningOffCheck;
    TextView earlyWarningLabel, ambientBelowLabel, ambientAboveLabel;
    ImageView earlyWarningHelpIcon, ambientWarningHelpIcon;
    /**
     * extenderEnabled picks the save path: a direct send to the local and connected bridges, or a
     * network scan first. cloudRequestFailed is shared by the two listeners of the cloud request.
     */
    boolean extenderEnabled, cloudRequestFailed;

    /**
     * Each tooltip field is null while its tip is hidden. The help icon listeners toggle on that
     * null check.
     */
    private ToolTipView earlyWarningTip, ambientWarningTip;
    private ToolTipRelativeLayout tooltipLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything below runs once, on the main thread, before the user can interact with the
        // screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_ms);

        // The views must be bound before the toolbar is installed and before any text is set from
        // the recipe, or those calls would hit null fields.
        bindViews();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The settings file holds account, unit and display preferences. Each read below falls
        // back to a default when its key is missing.
        preferences = getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
        companyId = preferences.getInt("CompanyIden", 1);
        extenderEnabled = preferences.getBoolean("extenderEnabled", false);
        userAccount = preferences.getString("userAccount", "MeatStickUserDoesNotLogin");
        userIdentify = preferences.getString("userIdentify", "0");
        temperatureUnitPref = preferences.getInt("temperatureunit", 1); // 1 = f , 0 = c
        keepScreenOn = preferences.getBoolean("screenOnDuringCook", true);
        // Keeps the display awake while this screen is visible if the cooking preference asks for
        // it. Otherwise the flag is cleared explicitly.
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    //set screen on
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE); //Get wifi service

        // Get recipe info from intent extras
        Bundle bundle = this.getIntent().getExtras();
        // The recipe key names the external files subdirectory holding this recipe's files. The
        // same key is used again in the outgoing command, the broadcast and the trigger file.
        recipeKey = bundle.getString("recipekey");
        dataSource = bundle.getInt("datasource");
        ////RecipeSETTING
        File sp = this.getApplicationContext()
                .getExternalFilesDir(recipeKey);
        // Without this file there is nothing to edit, so the else branch below closes the screen.
        File inputFile = new File(sp, "RecipeSetting.json");
        if (inputFile.exists()) {
            // The buffer is sized to the whole file, and a single read fills it before the bytes
            // are decoded with the platform default charset.
            byte[] buffer = new byte[(int) inputFile.length()];
            String str = "";
            try {
                InputStream is = new FileInputStream(inputFile);
                is.read(buffer);
                is.close();
                str = new String(buffer);
                // Any missing key throws JSONException, so every field listed here must be present
                // in the file.
                recipeJson = new JSONObject(str);
                seriesNumber = recipeJson.getString("SeriesNumber");
                meatName = recipeJson.getString("MeatName");
                targetOvenTemp = recipeJson.getInt("TargetOvenTemperature"); //target oven temp
                targetInternalTemp = recipeJson.getInt("TargetInternalTemperature"); //target internal temp
                initialTargetOvenTemp = recipeJson.getInt("InitialTargetOvenTemperature"); //initial target oven temp
                initialTargetInternalTemp = recipeJson.getInt("InitialTargetInternalTemperature"); //initial target internal temp
                timeToCook = recipeJson.getInt("TimeToCook"); //time to cook
                cookingSettingTime = recipeJson.getString("CookingSettingTime"); //cook setting time
                finishCookingTime = recipeJson.getString("FinishCookingTime"); //finish cooking time
                earlyWarning = recipeJson.getInt("EarlyWarning");
                atTarget = recipeJson.getInt("AtTarget");
                airTempBelow = recipeJson.getInt("AirTemperatureBelow");
                airTempAbove = recipeJson.getInt("AirTemperatureAbove");
                cookingType = recipeJson.getInt("CookingType");
                recipeTemperatureUnit = recipeJson.getInt("TemperatureUnit");
                guardSignalPeriod = recipeJson.getInt("GuardSignalPeriod");
                internalLow = recipeJson.getInt("InternalLow");
                internalHigh = recipeJson.getInt("InternalHigh");
                externalLow = recipeJson.getInt("ExternalLow");
                externalHigh = recipeJson.getInt("ExternalHigh");

                meatNameEdit.setText(meatName);
                // Values are converted only when the recipe unit differs from the preferred unit.
                // Integer arithmetic truncates toward zero.
                if (recipeTemperatureUnit == temperatureUnitPref) {
                    earlyWarningTemp = earlyWarning;
                    targetWarningTemp = atTarget;
                    ambientBelowTemp = airTempBelow;
                    ambientAboveTemp = airTempAbove;
                } else if (temperatureUnitPref == 0) { // convert to Celsius
                    // Example: an early warning stored as 150 °F gives (150 - 32) * 5 / 9 = 590 /
                    // 9 = 65 °C.
                    earlyWarningTemp = (earlyWarning - 32) * 5 / 9;
                    targetWarningTemp = (atTarget - 32) * 5 / 9;
                    ambientBelowTemp = (airTempBelow - 32) * 5 / 9;
                    ambientAboveTemp = (airTempAbove - 32) * 5 / 9;
                } else { // convert to Fahrenheit
                    // Example: an at-target value stored as 65 °C gives 65 * 9 / 5 + 32 = 117 + 32
                    // = 149 °F.
                    earlyWarningTemp = earlyWarning * 9 / 5 + 32;
                    targetWarningTemp = atTarget * 9 / 5 + 32;
                    ambientBelowTemp = airTempBelow * 9 / 5 + 32;
                    ambientAboveTemp = airTempAbove * 9 / 5 + 32;
                }
                // The unit suffix shown in the text fields always follows the preferred unit, not
                // the recipe's unit.
                if (temperatureUnitPref == 0) { // Celsius
                    earlyWarningEdit.setText(earlyWarningTemp + "\u00B0C");
                    targetWarningEdit.setText(targetWarningTemp + "\u00B0C");
                    ambientBelowEdit.setText(ambientBelowTemp + "\u00B0C");
                    ambientAboveEdit.setText(ambientAboveTemp + "\u00B0C");
                } else { // Fahrenheit
                    earlyWarningEdit.setText(earlyWarningTemp + "\u00B0F");
                    targetWarningEdit.setText(targetWarningTemp + "\u00B0F");
                    ambientBelowEdit.setText(ambientBelowTemp + "\u00B0F");
                    ambientAboveEdit.setText(ambientAboveTemp + "\u00B0F");
                }
                // Example: an early warning of 140 and a target of 145 give a gap of 5. Ambient
                // bounds of 200 and 260 give a range of 60. Both gaps are measured in the display
                // unit.
                earlyToTargetDifference = targetWarningTemp - earlyWarningTemp;
                ambientRangeDifference = ambientAboveTemp - ambientBelowTemp;
            } catch (JSONException e) {
                e.printStackTrace();
                finish();
            } catch (IOException e) {
                e.printStackTrace();
                finish();
            }
        } else {
            finish();
        }

        // Opens a modal picker centred on the current early warning value. OK stores the picked
        // value and pushes the target up if needed; Cancel changes nothing.
        earlyWarningEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final RelativeLayout layout = new RelativeLayout(ActivityNewMs.this);
                final CustomNumberPicker1 numberPicker = new CustomNumberPicker1(ActivityNewMs.this);
                // The picker range is built around the current value. Only the lower end is
                // clamped, at zero.
                int startingTemp = earlyWarningTemp;
                if (temperatureUnitPref == 0) {
                    // The Celsius span is 120 each way. For 60 °C the maximum is 180, and because
                    // 60 - 120 is negative the minimum becomes 0.
                    numberPicker.setMaxValue(startingTemp + 120); //centigrade
                    if (startingTemp - 120 < 0) {
                        numberPicker.setMinValue(0);
                    } else {
                        numberPicker.setMinValue(startingTemp - 120);
                    }
                    numberPicker.setValue(startingTemp);
                } else {
                    // The Fahrenheit span is 200 each way. For 250 °F the range is 50 to 450, and
                    // for 140 °F it is 0 to 340.
                    numberPicker.setMaxValue(startingTemp + 200);// for fahrenheit
                    if ((startingTemp - 200) < 0) {
                        numberPicker.setMinValue(0);
                    } else {
                        numberPicker.setMinValue(startingTemp - 200);
                    }
                    numberPicker.setValue(startingTemp);
                }
                // Blocking descendant focus stops the picker's inner fields from taking focus, so
                // the value changes only through the picker's own controls.
                numberPicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
                // The outer layout is given fixed 50 x 50 params while the picker inside wraps its
                // content. The dialog places the layout through setView.
                RelativeLayout.LayoutParams numPiRlp = new RelativeLayout.LayoutParams(50, 50);

                RelativeLayout.LayoutParams numPiRlp2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                numPiRlp2.addRule(RelativeLayout.CENTER_HORIZONTAL);

                layout.setLayoutParams(numPiRlp);
                layout.addView(numberPicker, numPiRlp2);

                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityNewMs.this);
                builder.setTitle("Select early warning temperature.");
                builder.setView(layout);
                // The dialog cannot be dismissed by tapping outside or pressing back, so the user
                // must choose OK or Cancel.
                builder.setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // The picked value is already in the display unit, so it
                                        // is stored directly in the display field.
                                        earlyWarningTemp = numberPicker.getValue();
                                        String earlyTempText;
                                        if (temperatureUnitPref == 0) {
                                            earlyTempText = earlyWarningTemp + "\u00B0C";
                                        } else {
                                            earlyTempText = earlyWarningTemp + "\u00B0F";
                                        }
                                        earlyWarningEdit.setText(earlyTempText);
                                        // The early warning must stay below the target. Example:
                                        // with a gap of 5 and a target of 145, picking 150 moves
                                        // the target to 155 and updates its text.
                                        if (earlyWarningTemp >= targetWarningTemp) {
                                            targetWarningTemp = earlyWarningTemp + earlyToTargetDifference;
                                            String targetTempText;
                                            if (temperatureUnitPref == 0) {
                                                targetTempText = targetWarningTemp + "\u00B0C";
                                            } else {
                                                targetTempText = targetWarningTemp + "\u00B0F";
                                            }
                                            targetWarningEdit.setText(targetTempText);
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Cancelling closes the dialog and leaves every field as
                                        // it was.
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // This dialog works like the early warning one, but it edits the target and pushes the
        // early warning down when the two would meet or cross.
        targetWarningEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final RelativeLayout layout = new RelativeLayout(ActivityNewMs.this);
                final CustomNumberPicker1 numberPicker = new CustomNumberPicker1(ActivityNewMs.this);
                // The range is centred on the current target and uses the same 120 °C or 200 °F
                // span, clamped at zero.
                int startingTemp = targetWarningTemp;
                if (temperatureUnitPref == 0) {
                    numberPicker.setMaxValue(startingTemp + 120); //centigrade
                    if (startingTemp - 120 < 0) {
                        numberPicker.setMinValue(0);
                    } else {
                        numberPicker.setMinValue(startingTemp - 120);
                    }
                    numberPicker.setValue(startingTemp);
                } else {
                    numberPicker.setMaxValue(startingTemp + 200);// for fahrenheit
                    if ((startingTemp - 200) < 0) {
                        numberPicker.setMinValue(0);
                    } else {
                        numberPicker.setMinValue(startingTemp - 200);
                    }
                    numberPicker.setValue(startingTemp);
                }
                numberPicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
                RelativeLayout.LayoutParams numPiRlp = new RelativeLayout.LayoutParams(50, 50);

                RelativeLayout.LayoutParams numPiRlp2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                numPiRlp2.addRule(RelativeLayout.CENTER_HORIZONTAL);

                layout.setLayoutParams(numPiRlp);
                layout.addView(numberPicker, numPiRlp2);

                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityNewMs.this);
                builder.setTitle("Select target warning temperature.");
                builder.setView(layout);
                builder.setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // The value is stored in the display unit, the same as the
                                        // early warning picker.
                                        targetWarningTemp = numberPicker.getValue();
                                        String targetTempText;
                                        if (temperatureUnitPref == 0) {
                                            targetTempText = targetWarningTemp + "\u00B0C";
                                        } else {
                                            targetTempText = targetWarningTemp + "\u00B0F";
                                        }
                                        targetWarningEdit.setText(targetTempText);
                                        // The early warning is only pulled down when the
                                        // recipe-unit earlyWarning loaded at start (or last
                                        // written by save) is not the 255 off marker, so a warning
                                        // that was off when the screen opened is left as it is.
                                        if (earlyWarning != 255 && targetWarningTemp <= earlyWarningTemp) {
                                            // Example: a gap of 5 and an early warning of 140,
                                            // with a newly picked target of 138, move the early
                                            // warning to 133.
                                            earlyWarningTemp = targetWarningTemp - earlyToTargetDifference;
                                            String earlyTempText;
                                            if (temperatureUnitPref == 0) {
                                                earlyTempText = earlyWarningTemp + "\u00B0C";
                                            } else {
                                                earlyTempText = earlyWarningTemp + "\u00B0F";
                                            }
                                            earlyWarningEdit.setText(earlyTempText);
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Lower ambient bound. If the new value meets or passes the upper bound, the upper bound
        // is moved so the original range is kept.
        ambientBelowEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final RelativeLayout layout = new RelativeLayout(ActivityNewMs.this);
                final CustomNumberPicker1 numberPicker = new CustomNumberPicker1(ActivityNewMs.this);
                // The range is centred on the current lower bound, with the same spans and the
                // same zero clamp as the other pickers.
                int startingTemp = ambientBelowTemp;
                if (temperatureUnitPref == 0) {
                    numberPicker.setMaxValue(startingTemp + 120); //centigrade
                    if (startingTemp - 120 < 0) {
                        numberPicker.setMinValue(0);
                    } else {
                        numberPicker.setMinValue(startingTemp - 120);
                    }
                    numberPicker.setValue(startingTemp);
                } else {
                    numberPicker.setMaxValue(startingTemp + 200);// for fahrenheit
                    if ((startingTemp - 200) < 0) {
                        numberPicker.setMinValue(0);
                    } else {
                        numberPicker.setMinValue(startingTemp - 200);
                    }
                    numberPicker.setValue(startingTemp);
                }
                numberPicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
                RelativeLayout.LayoutParams numPiRlp = new RelativeLayout.LayoutParams(50, 50);

                RelativeLayout.LayoutParams numPiRlp2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                numPiRlp2.addRule(RelativeLayout.CENTER_HORIZONTAL);

                layout.setLayoutParams(numPiRlp);
                layout.addView(numberPicker, numPiRlp2);

                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityNewMs.this);
                builder.setTitle("Select ambient warning temperature (below).");
                builder.setView(layout);
                builder.setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        ambientBelowTemp = numberPicker.getValue();
                                        String ambientBelowTempText;
                                        if (temperatureUnitPref == 0) {
                                            ambientBelowTempText = ambientBelowTemp + "\u00B0C";
                                        } else {
                                            ambientBelowTempText = ambientBelowTemp + "\u00B0F";
                                        }
                                        ambientBelowEdit.setText(ambientBelowTempText);
                                        // Example: a range of 60 and an upper bound of 260, with a
                                        // newly picked lower bound of 270, move the upper bound to
                                        // 330.
                                        if (ambientBelowTemp >= ambientAboveTemp) {
                                            ambientAboveTemp = ambientBelowTemp + ambientRangeDifference;
                                            String ambientAboveTempText;
                                            if (temperatureUnitPref == 0) {
                                                ambientAboveTempText = ambientAboveTemp + "\u00B0C";
                                            } else {
                                                ambientAboveTempText = ambientAboveTemp + "\u00B0F";
                                            }
                                            ambientAboveEdit.setText(ambientAboveTempText);
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Upper ambient bound, the mirror of the lower bound dialog: a value at or below the lower
        // bound pulls the lower bound down by the saved range.
        ambientAboveEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final RelativeLayout layout = new RelativeLayout(ActivityNewMs.this);
                final CustomNumberPicker1 numberPicker = new CustomNumberPicker1(ActivityNewMs.this);
                // The range is centred on the current upper bound, with the same spans and the
                // same zero clamp as the other pickers.
                int startingTemp = ambientAboveTemp;
                if (temperatureUnitPref == 0) {
                    numberPicker.setMaxValue(startingTemp + 120); //centigrade
                    if (startingTemp - 120 < 0) {
                        numberPicker.setMinValue(0);
                    } else {
                        numberPicker.setMinValue(startingTemp - 120);
                    }
                    numberPicker.setValue(startingTemp);
                } else {
                    numberPicker.setMaxValue(startingTemp + 200);// for fahrenheit
                    if ((startingTemp - 200) < 0) {
                        numberPicker.setMinValue(0);
                    } else {
                        numberPicker.setMinValue(startingTemp - 200);
                    }
                    numberPicker.setValue(startingTemp);
                }
                numberPicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
                RelativeLayout.LayoutParams numPiRlp = new RelativeLayout.LayoutParams(50, 50);

                RelativeLayout.LayoutParams numPiRlp2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                numPiRlp2.addRule(RelativeLayout.CENTER_HORIZONTAL);

                layout.setLayoutParams(numPiRlp);
                layout.addView(numberPicker, numPiRlp2);

                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityNewMs.this);
                builder.setTitle("Select ambient warning temperature (above).");
                builder.setView(layout);
                builder.setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        ambientAboveTemp = numberPicker.getValue();
                                        String ambientAboveTempText;
                                        if (temperatureUnitPref == 0) {
                                            ambientAboveTempText = ambientAboveTemp + "\u00B0C";
                                        } else {
                                            ambientAboveTempText = ambientAboveTemp + "\u00B0F";
                                        }
                                        ambientAboveEdit.setText(ambientAboveTempText);
                                        // Example: a range of 60 and a lower bound of 200, with a
                                        // newly picked upper bound of 190, move the lower bound to
                                        // 130.
                                        if (ambientAboveTemp <= ambientBelowTemp) {
                                            ambientBelowTemp = ambientAboveTemp - ambientRangeDifference;
                                            String ambientBelowTempText;
                                            if (temperatureUnitPref == 0) {
                                                ambientBelowTempText = ambientBelowTemp + "\u00B0C";
                                            } else {
                                                ambientBelowTempText = ambientBelowTemp + "\u00B0F";
                                            }
                                            ambientBelowEdit.setText(ambientBelowTempText);
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Save sends the change to the bridges, updates the stored recipe object, posts it to the
        // cloud when the recipe is synced, notifies other screens, closes the screen and resets
        // the trigger file.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A data source of 2 is the cloud mode named in this dialog. Nothing is sent or
                // saved, and the dialog's OK only closes it.
                if (dataSource == 2) {
                    new AlertDialog.Builder(ActivityNewMs.this)
                            .setTitle("Edit during cloud")
                            .setMessage("Settings can not be edited while in Cloud mode. Please try again when nearby or connected to your WiFi.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                } else if (dataSource == 100 || dataSource == 999) {
                    // Data sources 100 and 999 are the lost-connection states named in this
                    // dialog. As with cloud mode, editing is refused.
                    new AlertDialog.Builder(ActivityNewMs.this)
                            .setTitle("Edit during connection lost")
                            .setMessage("Settings can not be edited while connection lost. Please try again when nearby or connected to your WiFi.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                } else {
                    // An empty name field keeps the name loaded from the file instead of clearing
                    // it.
                    if (!meatNameEdit.getText().toString().equals("")) {
                        meatName = meatNameEdit.getText().toString();
                    }
                    // This is the reverse of the load conversion. It targets the recipe's unit so
                    // the bridge and the files keep one unit per recipe. Example: 65 °C shown for
                    // a Fahrenheit recipe becomes 65 * 9 / 5 + 32 = 149 °F.
                    if (recipeTemperatureUnit == temperatureUnitPref) {
                        earlyWarning = earlyWarningTemp;
                        atTarget = targetWarningTemp;
                        airTempBelow = ambientBelowTemp;
                        airTempAbove = ambientAboveTemp;
                    } else if (recipeTemperatureUnit == 0) { // convert to C
                        // Example: 149 °F shown for a Celsius recipe becomes (149 - 32) * 5 / 9 =
                        // 585 / 9 = 65 °C.
                        earlyWarning = (earlyWarningTemp - 32) * 5 / 9;
                        atTarget = (targetWarningTemp - 32) * 5 / 9;
                        airTempBelow = (ambientBelowTemp - 32) * 5 / 9;
                        airTempAbove = (ambientAboveTemp - 32) * 5 / 9;
                    } else { // convert to F
                        earlyWarning = earlyWarningTemp * 9 / 5 + 32;
                        atTarget = targetWarningTemp * 9 / 5 + 32;
                        airTempBelow = ambientBelowTemp * 9 / 5 + 32;
                        airTempAbove = ambientAboveTemp * 9 / 5 + 32;
                    }
                    // The checkboxes override the converted values, so a ticked box always saves
                    // the off marker whatever the text field shows.
                    if (earlyWarningOffCheck.isChecked()) {
                        earlyWarning = 255;
                    }
                    if (ambientWarningOffCheck.isChecked()) {
                        airTempBelow = 999;
                        airTempAbove = 999;
                    }
                    // The setting timestamp is the current time in whole seconds minus a fixed
                    // offset, cast to int. The same value goes into the command and into the
                    // recipe object.
                    int timegone = (int) (System.currentTimeMillis() / 1000 - 1483228800);
                    // The command uses operation code 2 and carries the recipe key, the name, both
                    // targets, the four alarm values in the recipe's unit and the timestamp. It is
                    // built by string concatenation and parsed into a JSONObject later, inside the
                    // post methods.
                    final String sendjson = "{\"OperationCode\":2,\"RecipeKey\":\"" + recipeKey + "\",\"MeatName\":\"" + meatName + "\",\"TargetOvenTemperature\":" + targetOvenTemp +
                            ",\"TargetInternalTemperature\":" + targetInternalTemp + ",\"EarlyWarning\":" + earlyWarning + ",\"AtTarget\":" + atTarget +
                            ",\"AirTemperatureBelow\":" + airTempBelow + ",\"AirTemperatureAbove\":" + airTempAbove + ",\"SettingTimeStamp\":" + timegone + "}";
                    // With the extender flag set, the command goes to the loopback address and to
                    // every IP the cooking service reports, each on its own SendThread.
                    if (extenderEnabled) {
                        sendToLocalBridge(sendjson);
                        sendToConnectedBridges(sendjson);
                    } else {
                        // Without the extender flag, a network scan runs first. The indeterminate
                        // progress dialog stays up until the scan listener dismisses it.
                        final ProgressDialog progressDialog = ProgressDialog.show(ActivityNewMs.this, "Please Wait...", "Finding extender...", true);
                        final NetworkScanner networkScanner = new NetworkScanner(ActivityNewMs.this);
                        networkScanner.startScan();
                        networkScanner.setScanResultListener(new ScanResultListener() {
                            @Override
                            public void onScanComplete(ArrayList<String> extenderIPs, ArrayList<String> extenderModels, boolean isSocketBusy) {
                                // The progress dialog is dismissed before any branch runs, so each
                                // outcome is shown on a clear screen.
                                progressDialog.dismiss();
                                if (isSocketBusy) {
                                    Toast.makeText(ActivityNewMs.this, "Socket busy. Please try again later.", Toast.LENGTH_SHORT).show();
                                } else if (extenderIPs.size() > 0) {
                                    // Only the first device found receives the command. Its model
                                    // string becomes the SendThread type, which picks the posting
                                    // method.
                                    String extenderIP = extenderIPs.get(0);
                                    String extenderModel = extenderModels.get(0);
                                    sendToBridge(extenderIP, extenderModel, sendjson);
                                } else {
                                    // An empty scan result only shows this dialog. The local
                                    // recipe updates below have already run by then, because the
                                    // scan result arrives after the click handler returns.
                                    new AlertDialog.Builder(ActivityNewMs.this)
                                            .setTitle("No Bridge or Extender Found!")
                                            .setMessage("Can not modify your setting. Please try again.")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            })
                                            .show();
                                }
                            }
                        });

                    }
                    // The recipe object is updated in the recipe's unit, with the off markers
                    // already applied, whatever happens with the bridge send.
                    try {
                        recipeJson.put("RecipeKey", recipeKey);
                        recipeJson.put("EarlyWarning", earlyWarning);
                        recipeJson.put("AtTarget", atTarget);
                        recipeJson.put("AirTemperatureBelow", airTempBelow);
                        recipeJson.put("AirTemperatureAbove", airTempAbove);
                        recipeJson.put("MeatName", meatName);
                        // Recipe_all.json, at the root of the external files directory, holds the
                        // host, device, probe and sync data for each recipe.
                        File gp = getApplicationContext().getExternalFilesDir(null);
                        File allrecipe = new File(gp, "Recipe_all.json");
                        // These defaults are used when the index file is missing or empty, cannot
                        // be parsed, or has no entry for this recipe key. With sync left at 0,
                        // nothing is posted to the cloud.
                        String meatProbeSN = "ABCDEF0";
                        int hostID = 987;
                        int udid = 987;
                        int sync = 0;
                        String recipe_all = "";
                        // An empty file is skipped as if it were missing, so the parse below only
                        // sees non-empty text.
                        if (allrecipe.exists() && allrecipe.length() > 0) {
                            byte[] buffer = new byte[(int) allrecipe.length()];
                            try {
                                InputStream is = new FileInputStream(allrecipe);
                                is.read(buffer);
                                is.close();
                                recipe_all = new String(buffer);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // The key match ignores case. The loop does not stop at the first match,
                        // so if several entries share the key, the last one supplies the values.
                        if (!recipe_all.equals("")) {
                            try {
                                JSONObject recipeAll = new JSONObject(recipe_all);
                                JSONArray recipes = recipeAll.getJSONArray("Recipe");
                                for (int i = 0; i < recipes.length(); i++) {
                                    if (recipes.getJSONObject(i).getString("RecipeKey").equalsIgnoreCase(recipeKey)) {
                                        hostID = recipes.getJSONObject(i).getInt("HostID");
                                        udid = recipes.getJSONObject(i).getInt("UDID");
                                        meatProbeSN = recipes.getJSONObject(i).getString("MeatProbe");
                                        sync = recipes.getJSONObject(i).getInt("Sync");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // The probe serial, host ID and device ID are added to the recipe object
                        // so the cloud post carries them along with the edited alarms.
                        recipeJson.put("MeatProbe", meatProbeSN);
                        recipeJson.put("HostID", hostID);
                        recipeJson.put("UDID", udid);
                        recipeJson.put("SettingTimeStamp", timegone);
                        // Only recipes marked with Sync 1 are posted to the cloud.
                        if (sync == 1) {
                            // Company ID 1 selects the first endpoint and any other value selects
                            // the second.
                            String URLSTRING = (companyId == 1) ? "https://recipe-api-one.example/RecipeSetting"
                                    : "https://recipe-api-two.example/RecipeSetting";
                            postToCloud(URLSTRING, recipeJson.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The open cook screens take the new name and at-target alarm from this.
                    sendBroadcast(new Intent("ModifySetting").putExtra("RecipeKey", recipeKey).putExtra("MeatName", meatName).putExtra("AtTarget", atTarget));
                    // finish() only schedules the activity to close, so the trigger file is still
                    // written by the next call.
                    finish();
                    // The trigger file is rewritten after every save, so the alarm flags are reset
                    // for the edited settings.
                    writeTriggerInfo(recipeKey);
                }
            }
        });

        // The screen opens in the off state when the stored early warning is the 255 marker. The
        // box is ticked here, before its listener is attached, so the listener does not run for
        // this initial state.
        if (earlyWarning == 255) {
            earlyWarningEdit.setEnabled(false);
            earlyWarningEdit.setText("- - -");
            earlyWarningEdit.setTextColor(Color.GRAY);
            earlyWarningOffCheck.setChecked(true);
        }

        // The ambient warning counts as off only when both bounds hold the 999 marker.
        if (airTempAbove == 999 && airTempBelow == 999) {
            ambientBelowEdit.setEnabled(false);
            ambientBelowEdit.setText("- - -");
            ambientBelowEdit.setTextColor(Color.GRAY);
            ambientAboveEdit.setEnabled(false);
            ambientAboveEdit.setText("- - -");
            ambientAboveEdit.setTextColor(Color.GRAY);
            ambientWarningOffCheck.setChecked(true);
        }

        // Ticking a box only greys and disables its fields. The values themselves stay until save
        // replaces them with the marker.
        earlyWarningOffCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    earlyWarningLabel.setTextColor(Color.LTGRAY);
                    earlyWarningEdit.setTextColor(Color.LTGRAY);
                    earlyWarningEdit.setEnabled(false);
                } else {
                    // When a warning is switched back on, the display value may still be the off
                    // marker, either as it is or converted to the other unit. This check catches
                    // both cases so a sensible default can be put back.
                    boolean isIncorrectTemp = false;
                    if (recipeTemperatureUnit == temperatureUnitPref) {
                        // With matching units, the display value is the raw 255 marker.
                        if (earlyWarningTemp == 255) isIncorrectTemp = true;
                    } else {
                        // With differing units, a Fahrenheit marker of 255 becomes (255 - 32) * 5
                        // / 9 = 1115 / 9 = 123 °C, which is above 120.
                        if (temperatureUnitPref == 0 && earlyWarningTemp > 120)
                            isIncorrectTemp = true; // max 120
                        // A Celsius marker of 255 becomes 255 * 9 / 5 + 32 = 459 + 32 = 491 °F,
                        // which is above 400.
                        if (temperatureUnitPref == 1 && earlyWarningTemp > 400)
                            isIncorrectTemp = true; // max 400
                    }
                    if (isIncorrectTemp) {
                        if (recipeTemperatureUnit == temperatureUnitPref) {
                            if (recipeTemperatureUnit == 0) { // recipe unit is C
                                // The default early warning sits 3 °C or 5 °F below the initial
                                // internal target. Example: a target of 63 °C gives 60 °C.
                                earlyWarningTemp = initialTargetInternalTemp - 3;
                                earlyWarningEdit.setText(earlyWarningTemp + "\u00B0C");
                            } else {
                                earlyWarningTemp = initialTargetInternalTemp - 5;
                                earlyWarningEdit.setText(earlyWarningTemp + "\u00B0F");
                            }
                        } else if (temperatureUnitPref == 0) { // convert to C
                            // Example: an initial target of 145 °F gives (145 - 32) * 5 / 9 - 3 =
                            // 62 - 3 = 59 °C.
                            earlyWarningTemp = (initialTargetInternalTemp - 32) * 5 / 9 - 3;
                            earlyWarningEdit.setText(earlyWarningTemp + "\u00B0C");
                        } else { // convert to F
                            // Example: an initial target of 63 °C gives 63 * 9 / 5 + 32 - 5 = 113
                            // + 32 - 5 = 140 °F.
                            earlyWarningTemp = initialTargetInternalTemp * 9 / 5 + 32 - 5;
                            earlyWarningEdit.setText(earlyWarningTemp + "\u00B0F");
                        }
                    } else if (temperatureUnitPref == 0) {
                        // A value that is not a marker is shown again as it was before the box was
                        // ticked.
                        earlyWarningEdit.setText(earlyWarningTemp + "\u00B0C");
                    } else {
                        earlyWarningEdit.setText(earlyWarningTemp + "\u00B0F");
                    }
                    // Re-enabling restores black text and lets the field open its picker again.
                    earlyWarningLabel.setTextColor(Color.BLACK);
                    earlyWarningEdit.setTextColor(Color.BLACK);
                    earlyWarningEdit.setEnabled(true);
                }
            }
        });

        // This follows the early warning checkbox, applied to both ambient bounds together.
        ambientWarningOffCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ambientBelowLabel.setTextColor(Color.LTGRAY);
                    ambientAboveLabel.setTextColor(Color.LTGRAY);
                    ambientBelowEdit.setTextColor(Color.LTGRAY);
                    ambientAboveEdit.setTextColor(Color.LTGRAY);
                    ambientBelowEdit.setEnabled(false);
                    ambientAboveEdit.setEnabled(false);
                } else {
                    boolean isIncorrectTemp = false;
                    if (recipeTemperatureUnit == temperatureUnitPref) {
                        // Only the upper bound is checked for the marker, because both bounds are
                        // set to 999 together.
                        if (ambientAboveTemp == 999) isIncorrectTemp = true;
                    } else {
                        // A Fahrenheit marker of 999 becomes (999 - 32) * 5 / 9 = 4835 / 9 = 537
                        // °C, which is above 500.
                        if (temperatureUnitPref == 0 && ambientAboveTemp > 500)
                            isIncorrectTemp = true; // max 500
                        // A Celsius marker of 999 becomes 999 * 9 / 5 + 32 = 1798 + 32 = 1830 °F,
                        // which is above 1800.
                        if (temperatureUnitPref == 1 && ambientAboveTemp > 1800)
                            isIncorrectTemp = true; // max 1800
                    }
                    if (isIncorrectTemp) {
                        if (recipeTemperatureUnit == temperatureUnitPref) {
                            if (recipeTemperatureUnit == 0) { // recipe unit is C
                                // The default band runs from 25 below to 5 above the initial oven
                                // target in Celsius, and from 50 below to 10 above in Fahrenheit.
                                // Example: an oven target of 225 °F gives a band of 175 to 235 °F.
                                ambientAboveTemp = initialTargetOvenTemp + 5;
                                ambientBelowTemp = initialTargetOvenTemp - 25;
                                ambientBelowEdit.setText(ambientBelowTemp + "\u00B0C");
                                ambientAboveEdit.setText(ambientAboveTemp + "\u00B0C");
                            } else {
                                ambientAboveTemp = initialTargetOvenTemp + 10;
                                ambientBelowTemp = initialTargetOvenTemp - 50;
                                ambientBelowEdit.setText(ambientBelowTemp + "\u00B0F");
                                ambientAboveEdit.setText(ambientAboveTemp + "\u00B0F");
                            }
                        } else if (temperatureUnitPref == 0) { // convert to C
                            // Example: an oven target of 225 °F converts to (225 - 32) * 5 / 9 =
                            // 965 / 9 = 107 °C, giving a band of 82 to 112 °C.
                            ambientAboveTemp = (initialTargetOvenTemp - 32) * 5 / 9 + 5;
                            ambientBelowTemp = (initialTargetOvenTemp - 32) * 5 / 9 - 25;
                            ambientBelowEdit.setText(ambientBelowTemp + "\u00B0C");
                            ambientAboveEdit.setText(ambientAboveTemp + "\u00B0C");
                        } else { // convert to F
                            // Example: an oven target of 107 °C converts to 107 * 9 / 5 + 32 = 192
                            // + 32 = 224 °F, giving a band of 174 to 234 °F.
                            ambientAboveTemp = initialTargetOvenTemp * 9 / 5 + 32 + 10;
                            ambientBelowTemp = initialTargetOvenTemp * 9 / 5 + 32 - 50;
                            ambientBelowEdit.setText(ambientBelowTemp + "\u00B0F");
                            ambientAboveEdit.setText(ambientAboveTemp + "\u00B0F");
                        }
                    } else if (temperatureUnitPref == 0) {
                        ambientBelowEdit.setText(ambientBelowTemp + "\u00B0C");
                        ambientAboveEdit.setText(ambientAboveTemp + "\u00B0C");
                    } else {
                        ambientBelowEdit.setText(ambientBelowTemp + "\u00B0F");
                        ambientAboveEdit.setText(ambientAboveTemp + "\u00B0F");
                    }
                    ambientBelowLabel.setTextColor(Color.BLACK);
                    ambientAboveLabel.setTextColor(Color.BLACK);
                    ambientBelowEdit.setTextColor(Color.BLACK);
                    ambientAboveEdit.setTextColor(Color.BLACK);
                    ambientBelowEdit.setEnabled(true);
                    ambientAboveEdit.setEnabled(true);
                }
            }
        });

        // Each tap toggles the tip. When the user closes the tip by tapping it, the field is
        // already null, so the next icon tap shows it again.
        earlyWarningHelpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (earlyWarningTip == null) {
                    showEarlyWarningTip();
                } else {
                    earlyWarningTip.remove();
                    earlyWarningTip = null;
                }
            }
        });

        // Same toggle as the early warning icon, for the ambient warning tip.
        ambientWarningHelpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ambientWarningTip == null) {
                    showAmbientWarningTip();
                } else {
                    ambientWarningTip.remove();
                    ambientWarningTip = null;
                }
            }
        });
    }

    //////////////////GUI////////////////
    private void showEarlyWarningTip() {
        // The tip is drawn by the tooltip layout and anchored to the early warning help icon.
        ToolTip toolTip = new ToolTip()
                .withText("The early warning alarm will notify you when you should remove the meat from the cooking source.")
                .withColor(Color.rgb(240, 240, 240))
                .withTextColor(Color.BLACK)
                .withAnimationType(ToolTip.AnimationType.FROM_TOP)
                .withShadow();
        // The returned view is kept so the icon listener can remove it later.
        earlyWarningTip = tooltipLayout.showToolTipForView(toolTip, findViewById(R.id.imageView_nms_q1));
        earlyWarningTip.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
            @Override
            public void onToolTipViewClicked(ToolTipView toolTipView) {
                // Tapping the tip closes it, so only the reference is cleared here to keep the
                // toggle state correct.
                earlyWarningTip = null;
            }
        });
    }

    /**
     * Same as the early warning tip, anchored to the ambient help icon.
     */
    private void showAmbientWarningTip() {
        ToolTip toolTip = new ToolTip()
                .withText("If the ambient temperature goes below or above the cooking range, the alarm will notify you.")
                .withColor(Color.rgb(240, 240, 240))
                .withTextColor(Color.BLACK)
                .withAnimationType(ToolTip.AnimationType.FROM_TOP)
                .withShadow();
        ambientWarningTip = tooltipLayout.showToolTipForView(toolTip, findViewById(R.id.imageView_nms_q2));
        ambientWarningTip.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
            @Override
            public void onToolTipViewClicked(ToolTipView toolTipView) {
                ambientWarningTip = null;
            }
        });
    }

    /**
     * Looks up every view used by this screen. It must run after setContentView, because the
     * lookups search the inflated layout.
     */
    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_n_ms);
        meatNameEdit = (EditText) findViewById(R.id.editView_n_ms01);
        earlyWarningEdit = (EditText) findViewById(R.id.editView_n_ms04);
        targetWarningEdit = (EditText) findViewById(R.id.editView_n_ms05);
        ambientBelowEdit = (EditText) findViewById(R.id.editView_n_ms06);
        ambientAboveEdit = (EditText) findViewById(R.id.editView_n_ms07);
        saveButton = (Button) findViewById(R.id.button_n_ms01);
        earlyWarningOffCheck = (CheckBox) findViewById(R.id.checkbox_actnewms_iw);
        ambientWarningOffCheck = (CheckBox) findViewById(R.id.checkbox_actnewms_aw);
        earlyWarningLabel = (TextView) findViewById(R.id.textView_act_newms_early);
        ambientBelowLabel = (TextView) findViewById(R.id.textView_act_newms_atempb);
        ambientAboveLabel = (TextView) findViewById(R.id.textView_act_newms_atempa);
        earlyWarningHelpIcon = (ImageView) findViewById(R.id.imageView_nms_q1);
        ambientWarningHelpIcon = (ImageView) findViewById(R.id.imageView_nms_q2);

        tooltipLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_anms_tooltipRelativeLayout);
    }

    /**
     * The toolbar's home arrow closes the screen without saving. Any other item is handled by the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /////////////////CONNECTION//////////////
    private void sendToLocalBridge(String sendJson) {
        // The loopback host with type 1 sends the command through postToBridge. On a successful
        // result that method also closes this screen.
        String host = "127.0.0.1";
        String type = "1";
        SendThread sendThread = new SendThread(host, type, sendJson);
        sendThread.start();
    }

    /**
     * Sends the same command to every other bridge the cooking service reports as connected.
     */
    private void sendToConnectedBridges(String sendJson) {
        //send change alarm setting cmd to other bridges
        String ipList = GetNowCookingService.getConnectedIps();  //get ip list
        Log.d("QUINN-CONNECTEDIPs", ipList);
        String[] ips = ipList.split(";");
        for (String ip : ips) {
            if (!ip.equals("EndOfIps")) {
                // Each host gets its own thread with type 1, so all of them go through
                // postToBridge.
                SendThread sendThread = new SendThread(ip, "1", sendJson);
                sendThread.start();
            }
        }
    }

    /**
     * Posts the command as JSON to the bridge's CGI endpoint on port 1280. The reply is read in
     * the listener, which runs on the main thread.
     */
    private void postToBridge(final String bridge_ip, String sendJsonData) {
        try {
            String postUrl = "http://" + bridge_ip + ":1280/Bridge.cgi";
            // A new request queue is created for each call instead of reusing a shared one.
            final com.android.volley.RequestQueue requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this);
            JSONObject postData = new JSONObject(sendJsonData);
            // A JSON body makes this a POST request. The body is the command text parsed back into
            // an object.
            com.android.volley.toolbox.JsonObjectRequest jsonObjectRequest = new com.android.volley.toolbox.JsonObjectRequest(postUrl, postData, new com.android.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("Quinn", "Volley response --> " + response.toString());
                    try {
                        int recipeSettingResult = response.getInt("Result");
                        // A Result of 1 means the bridge accepted the change. Any other value, or
                        // a reply without Result, is only logged.
                        if (recipeSettingResult == 1) {
                            Log.d("QUINN", "Modify recipe alarm setting complete.");
                            // Only a successful reply from the loopback host closes the screen.
                            // Replies from other bridges are only logged.
                            if (bridge_ip.equalsIgnoreCase("127.0.0.1")) {
                                finish();
                            }
                        } else {
                            Log.d("QUINN", "Modify recipe alarm setting failed.");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("QUINN", "Modify recipe alarm setting failed.");
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Quinn", "There is a volley error --> " + error.toString());
                }
            });
            jsonObjectRequest.setShouldCache(false);
            // Each request gets a 20-second timeout with zero retries, so one failure is final.
            jsonObjectRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(20000, 0, 1.0f));
            requestQueue.add(jsonObjectRequest);
            Log.d("Quinn", "Volley post --> " + sendJsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same post as postToBridge, used for model type 2. It only logs the outcome and never closes
     * the screen.
     */
    private void postToBridgeAddress(final String bridge_ip, String sendJsonData) {
        try {
            String postUrl = "http://" + bridge_ip + ":1280/Bridge.cgi";
            com.android.volley.RequestQueue requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this);
            JSONObject postData = new JSONObject(sendJsonData);
            com.android.volley.toolbox.JsonObjectRequest jsonObjectRequest = new com.android.volley.toolbox.JsonObjectRequest(postUrl, postData, new com.android.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("Quinn", "Volley response --> " + response.toString());
                    try {
                        int recipeSettingResult = response.getInt("Result");
                        if (recipeSettingResult == 1) {
                            Log.d("QUINN", "Modify recipe alarm setting complete.");
                        } else {
                            Log.d("QUINN", "Modify recipe alarm setting failed.");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("QUINN", "Modify recipe alarm setting failed.");
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Quinn", "There is a volley error --> " + error.toString());
                }
            });
            jsonObjectRequest.setShouldCache(false);
            jsonObjectRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(20000, 0, 1.0f));
            requestQueue.add(jsonObjectRequest);
            Log.d("Quinn", "Volley post --> " + sendJsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the send on a new thread. The model type decides which post method the thread calls.
     */
    private void sendToBridge(String host, String type, String sendJson) {
        SendThread sendThread = new SendThread(host, type, sendJson);
        sendThread.start();
    }

    /**
     * Posts the full recipe object to the chosen cloud endpoint and reports the outcome to the
     * user with a toast.
     */
    private void postToCloud(String postUrl, String sendJsonData) {
        // The flag is cleared before each request so an earlier failure does not hide this
        // request's response.
        cloudRequestFailed = false;
        try {
            com.android.volley.RequestQueue requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this);
            JSONObject postData = new JSONObject(sendJsonData);
            com.android.volley.toolbox.JsonObjectRequest jsonObjectRequest = new com.android.volley.toolbox.JsonObjectRequest(postUrl, postData, new com.android.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The response is reported only while no error has been recorded for the
                    // current request.
                    if (!cloudRequestFailed) {
                        Log.d("Quinn", "Volley response --> " + response.toString());
                        try {
                            int result = response.getInt("Result");
                            if (result == 1) {
                                Toast.makeText(ActivityNewMs.this, "Successfully apply setting to cloud.", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ActivityNewMs.this, "Apply setting to cloud failed.", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(ActivityNewMs.this, "Apply setting to cloud failed.", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Quinn", "There is a volley error --> " + error.toString());
                    Toast.makeText(ActivityNewMs.this, "Apply setting to cloud failed.", Toast.LENGTH_SHORT).show();
                    // The flag is set after the failure toast has been shown.
                    cloudRequestFailed = true;
                }
            });
            jsonObjectRequest.setShouldCache(false);
            jsonObjectRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(20000, 0, 1.0f));
            requestQueue.add(jsonObjectRequest);
            Log.d("Quinn", "Volley post --> " + sendJsonData);
        } catch (JSONException e) {
            // A body that cannot be parsed is reported as a failure without sending anything.
            Toast.makeText(this, "Apply setting to cloud failed.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    //trigger info
    private void writeTriggerInfo(String recipeKey) {
        // The trigger file sits in the same per-recipe directory as RecipeSetting.json.
        File sp = this.getApplicationContext()
                .getExternalFilesDir(recipeKey);
        File outputFile = new File(sp, "TriggerInfo.json");
        try {
            JSONObject triggerInfo = new JSONObject();
            // Both ambient triggers are disarmed (0). The early warning, at-target, no-signal and
            // low-battery triggers are armed (1), and both achieved flags are cleared.
            triggerInfo.put("CanTriggerAirAbove", 0);
            triggerInfo.put("CanTriggerAirBelow", 0);
            triggerInfo.put("CanTriggerEarlyWarning", 1);
            triggerInfo.put("CanTriggerAtTarget", 1);
            triggerInfo.put("EarlyWarningAchieved", 0);
            triggerInfo.put("AtTargetAchieved", 0);
            triggerInfo.put("CanTriggerNoSignal", 1);
            triggerInfo.put("CanTriggerLowBattery", 1);
            // The file is overwritten, not appended, so only this fresh state remains.
            FileOutputStream outputStream = new FileOutputStream(outputFile);
            outputStream.write(triggerInfo.toString().getBytes());
            outputStream.close();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A thread that carries one command to one host. The model type it holds selects the post
     * method.
     */
    private class SendThread extends Thread {
        InputStream is = null;
        String response = "";
        String host, modelType, payload;

        /**
         * Type "0" or "1" selects postToBridge and type "2" selects postToBridgeAddress. Any other
         * value only logs a message.
         */
        public SendThread(String host, String type, String payload) {
            this.host = host;
            this.modelType = type;
            this.payload = payload;
        }

        /**
         * The post methods only queue the request, so this thread ends once the request is queued,
         * without waiting for the reply.
         */
        @Override
        public void run() {
            Log.d("Quinn", "Model type: " + modelType);
            // A scanned model string that is not one of these three values sends nothing.
            if (modelType.equals("0") || modelType.equals("1")) {
                postToBridge(host, payload);
            } else if (modelType.equals("2")) {
                postToBridgeAddress(host, payload);
            } else {
                Log.d("Quinn", "Wrong model type.");
            }
        }

    }
}
