/*
 * Replays a recorded cook, stored as JSON in a per-recipe external files folder, to test an
 * estimate of the time left until the internal reading reaches the recipe's target. The load
 * button reads the target from RecipeSetting.json and the readings from RecipeDetail.json, and
 * also writes the readings out as DetailCSV.csv. The calculate button treats the first
 * currentIndex readings as already seen, estimates a heating rate from them, and advances
 * currentIndex by one. The rate is smoothed across presses through shared fields, so load must run
 * before calculate. Each result is appended to a log that onDestroy writes to
 * RemainingTimeCSV.csv.
 */
package com.quabevan.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRemainTimeCalculate extends AppCompatActivity {
    EditText     recipeNameInput;
    Button       loadButton;
    Button       calculateButton;
    TextView     statusText;
    JSONObject   settings;
    /**
     * Rows of the loaded recording, each with TimeStamp, AirTemperature and InternalTemperature;
     * null after a failed load, which makes the calculate button do nothing.
     */
    JSONArray    recipeDetail;
    /**
     * One CSV row per estimate: the newest reading, the estimated remaining time, and the
     * difference between a fixed timestamp constant and the newest reading's timestamp.
     */
    StringBuilder remainingTimeLog;

    private String  resultText;
    private String  recipeName;
    private int     atTargetTemp;
    /**
     * Rate carried between presses; the load button sets -10000 to mark it as not yet seeded,
     * which the calculate handler detects with its test below -9999.
     */
    private double  smoothedM;
    /**
     * Newest internal reading used by the walk, compared for exact equality to decide whether to
     * skip an estimate.
     */
    private double  lastInternalTemp;

    /**
     * Count of recorded rows treated as already seen; rows 0 to currentIndex-1 are used, so 180
     * means the first estimate uses rows 0 to 179.
     */
    private int     currentIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remain_time_calculate);
        bindViews();

        currentIndex = 180;
        remainingTimeLog = new StringBuilder();

        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every load resets the replay position, the smoothing marker, the last reading,
                // the target and the log, so results from one recipe do not carry into the next.
                currentIndex = 180;
                smoothedM = -10000;
                lastInternalTemp = 0;
                atTargetTemp = -1;
                remainingTimeLog.setLength(0);
                recipeName = recipeNameInput.getText().toString();
                // Both JSON inputs and both CSV outputs live in the app's external files
                // directory, under a subfolder named after the typed recipe.
                File folder_dir = getApplicationContext().getExternalFilesDir(recipeName);
                File settingSaveFile = new File(folder_dir, "RecipeSetting.json");
                if (settingSaveFile.exists()) {
                    byte[] settingBuf = new byte[(int)settingSaveFile.length()];
                    FileInputStream settingStream;
                    try {
                        settingStream = new FileInputStream(settingSaveFile);
                        settingStream.read(settingBuf);
                        settingStream.close();
                        String settingString = new String(settingBuf);
                        settings = new JSONObject(settingString);
                        // atTargetTemp stays -1 if the settings file is absent or cannot be
                        // parsed, which later forces the remaining time to 0.
                        atTargetTemp = settings.getInt("AtTarget");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                File detailSaveFile = new File(folder_dir, "RecipeDetail.json");
                File detailcsvSaveFile = new File(folder_dir, "DetailCSV.csv");
                if (detailSaveFile.exists()) {
                    FileInputStream detailStream;
                    StringBuilder sb = new StringBuilder();
                    byte[] detailBuf = new byte[(int) detailSaveFile.length()];
                    try {
                        detailStream = new FileInputStream(detailSaveFile);
                        detailStream.read(detailBuf);
                        detailStream.close();
                        String detailString = new String(detailBuf);
                        // settings is overwritten with the detail document, so after a successful
                        // load it no longer holds the recipe settings; the calculate path rereads
                        // RecipeSetting.json for the unit and oven temperature instead.
                        settings = new JSONObject(detailString);
                        recipeDetail = settings.getJSONArray("RecipeDetailInfo");
                        statusText.setText("Recipe: " + recipeName + " is loaded.");

                        // Each row becomes "TimeStamp,AirTemperature,InternalTemperature", kept in
                        // the array's order.
                        for (int index = 0;index < recipeDetail.length();index++){
                            sb.append(recipeDetail.getJSONObject(index).getInt("TimeStamp")+","
                                    +recipeDetail.getJSONObject(index).getString("AirTemperature")
                                    +","+recipeDetail.getJSONObject(index).getString("InternalTemperature")+"\n");
                        }
                        // A failure creating or writing the CSV goes to the FileNotFoundException
                        // or IOException branch and still nulls recipeDetail, so the recipe counts
                        // as not loaded even though its JSON parsed.
                        FileOutputStream detailcsvStream = new FileOutputStream(detailcsvSaveFile);
                        detailcsvStream.write(sb.toString().getBytes());
                        detailcsvStream.close();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        statusText.setText("JSON Exception.");
                        settings = null;
                        recipeDetail = null;
                    } catch (FileNotFoundException e){
                        e.printStackTrace();
                        statusText.setText("RecipeDetail file not found.");
                        settings = null;
                        recipeDetail = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        statusText.setText("IO Exception.");
                        settings = null;
                        recipeDetail = null;
                    }
                }
                else {
                    statusText.setText("No such recipe.");
                    settings = null;
                    recipeDetail = null;
                }
            }
        });

        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a successful load nothing happens and currentIndex is not advanced.
                if( recipeDetail != null) {
                    Log.d("TEMP_DEBUG", "======= Current index: "+currentIndex+" =======");
                    boolean Continue = true;
                    resultText = "";
                    // Index 0 is the newest level and 1 to 3 step further back in time; slots the
                    // walk does not fill stay 0.
                    double[]    Temperatures    = {0,0,0,0};
                    double[]    Temperatures5   = {0,0,0,0};
                    int[]       timestamps      = {0,0,0,0};
                    int[]       timestamps5     = {0,0,0,0};


                    try {
                        // collect up to four temperature steps, each more than 0.9 below the previous one
                        int tempIndex = 0;
                        // If currentIndex is past the end of the array, getJSONObject throws
                        // JSONException, which is caught below and skips this estimate while
                        // currentIndex still advances.
                        for (int index = currentIndex-1; index >= 0; index--) {
                            // On the first row lastInternalTemp still holds the previous press's
                            // newest reading, so an unchanged newest reading skips the estimate;
                            // from the second row on it holds the current newest reading, so an
                            // older row repeating that exact value also stops the walk and skips
                            // the estimate.
                            if( lastInternalTemp == Double.parseDouble(recipeDetail.getJSONObject(index).getString("InternalTemperature")) ){
                                Continue = false;
                                break;
                            }


                            // The newest seen row starts level 0 and becomes lastInternalTemp for
                            // the checks that follow and for the next press.
                            if (index == currentIndex-1) {
                                Temperatures[tempIndex] = Double.parseDouble(recipeDetail.getJSONObject(index).getString("InternalTemperature"));
                                timestamps[tempIndex] = recipeDetail.getJSONObject(index).getInt("TimeStamp");
                                lastInternalTemp = Temperatures[tempIndex];
                            } else {
                                double temp = Double.parseDouble(recipeDetail.getJSONObject(index).getString("InternalTemperature"));
                                // A row within 0.1 of the current level moves that level's
                                // timestamp back to the row's time, so each level ends up timed at
                                // the oldest row reached in its band; rows 0.1 to 0.9 below, or
                                // more than 0.1 above, are ignored. Example walking back from
                                // 60.0: 59.95 moves timestamps[0], 59.5 is ignored, and 59.0,
                                // being 1.0 below, opens level 1.
                                if ( temp - Temperatures[tempIndex] < 0.1 && temp - Temperatures[tempIndex] > -0.1) {
                                    timestamps[tempIndex] = recipeDetail.getJSONObject(index).getInt("TimeStamp");
                                }else if (Temperatures[tempIndex] - Double.parseDouble(recipeDetail.getJSONObject(index).getString("InternalTemperature")) > 0.9) {
                                    tempIndex++;
                                    // A fifth level ends the walk with four levels collected.
                                    if (tempIndex >= 4)
                                        break;
                                    Temperatures[tempIndex] = Double.parseDouble(recipeDetail.getJSONObject(index).getString("InternalTemperature"));
                                    timestamps[tempIndex] = recipeDetail.getJSONObject(index).getInt("TimeStamp");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Continue = false;
                    }

                    if (Continue) {
                        Log.d("TEMP_DEBUG", "Temperatures: " + Temperatures[0] + ", " + Temperatures[1] + ", " + Temperatures[2] + ", " + Temperatures[3]);
                        Log.d("TEMP_DEBUG", "Timestamps: " + timestamps[0] + ", " + timestamps[1] + ", " + timestamps[2] + ", " + timestamps[3]);

                        double m_estimated;
                        int esti_remain_time;
                        double alpha;
                        // Both settings are reread from RecipeSetting.json on every press; unit 0
                        // takes the Celsius branches below and any other value the Fahrenheit
                        // ones.
                        int unitType = readTemperatureUnit(recipeName);
                        int targetOvenTemp = readTargetOvenTemperature(recipeName);


                        // Each level is paired with the time the reading was 5 degrees lower, or
                        // 10 in the Fahrenheit branch, searching only rows no newer than
                        // timestamps[0].
                        if( unitType == 0 ){
                            Temperatures5[0] = Temperatures[0] - 5;
                            timestamps5[0] = findTimestampForTemperature(Temperatures5[0], recipeDetail, timestamps[0]);
                            Temperatures5[1] = Temperatures[1] - 5;
                            timestamps5[1] = findTimestampForTemperature(Temperatures5[1], recipeDetail, timestamps[0]);
                            Temperatures5[2] = Temperatures[2] - 5;
                            timestamps5[2] = findTimestampForTemperature(Temperatures5[2], recipeDetail, timestamps[0]);
                            Temperatures5[3] = Temperatures[3] - 5;
                            timestamps5[3] = findTimestampForTemperature(Temperatures5[3], recipeDetail, timestamps[0]);
                        }
                        else {
                            Temperatures5[0] = Temperatures[0] - 10;
                            timestamps5[0] = findTimestampForTemperature(Temperatures5[0], recipeDetail, timestamps[0]);
                            Temperatures5[1] = Temperatures[1] - 10;
                            timestamps5[1] = findTimestampForTemperature(Temperatures5[1], recipeDetail, timestamps[0]);
                            Temperatures5[2] = Temperatures[2] - 10;
                            timestamps5[2] = findTimestampForTemperature(Temperatures5[2], recipeDetail, timestamps[0]);
                            Temperatures5[3] = Temperatures[3] - 10;
                            timestamps5[3] = findTimestampForTemperature(Temperatures5[3], recipeDetail, timestamps[0]);
                        }
                        Log.d("TEMP_DEBUG", "Temperatures-5: "+Temperatures5[0]+", "+Temperatures5[1]+", "+Temperatures5[2]+", "+Temperatures5[3]);
                        Log.d("TEMP_DEBUG", "Timestamps-5: " + timestamps5[0] + ", " + timestamps5[1] + ", " + timestamps5[2] + ", " + timestamps5[3]);

                        // Each M is degrees per timestamp unit over that 5 or 10 degree rise.
                        // Example: level 60.0 at 1500 with 55.0 reached at 1000 gives M1 = 5/500 =
                        // 0.01.
                        double M1 = (Temperatures[0]-Temperatures5[0])/(timestamps[0]-timestamps5[0]);
                        double M2 = (Temperatures[1]-Temperatures5[1])/(timestamps[1]-timestamps5[1]);
                        double M3 = (Temperatures[2]-Temperatures5[2])/(timestamps[2]-timestamps5[2]);
                        double M4 = (Temperatures[3]-Temperatures5[3])/(timestamps[3]-timestamps5[3]);

                        double E1 = M2 - M1;
                        double E2 = M3 - M2;
                        double E3 = M4 - M3;

                        // The three differences telescope, so E equals (M4 - M1)/3, the average
                        // change in rate per level step going back in time. Example: M1 0.01 and
                        // M4 0.013 give E = 0.001.
                        double E = (E1+E2+E3)/3;

                        Log.d("TEMP_DEBUG", "Past Ms: "+M1+", "+M2+", "+M3+", "+M4);
                        Log.d("TEMP_DEBUG", "Past es: "+E1+", "+E2+", "+E3);

                        // Below the thresholds, alpha moves linearly from the oven-based fraction
                        // at a reading of 20 to this weight at a reading 5 below the target.
                        double weight = 0.7;

                        // Oven 135 degree Celsius = 275 degree Fahrenheit
                        if ( unitType == 0 ) {
                            // alpha is 1.0, so the rate is used as measured, for ovens at or above
                            // 135 or once the reading is within 5 degrees of the target.
                            if ( targetOvenTemp >= 135 || Temperatures[0] >= (atTargetTemp-5) ){
                                alpha = 1.0;
                            }
                            else {
                                // Example: oven 110, target 60, reading 40 gives 50/110 ≈ 0.455,
                                // then 0.455 + (0.7 - 0.455) × 20/35 ≈ 0.595, so the measured rate
                                // is scaled to about 60 percent.
                                alpha = (targetOvenTemp - atTargetTemp) / (double)(targetOvenTemp);
                                alpha += ((weight - alpha) * (Temperatures[0] - 20) / (atTargetTemp - 25));
                            }
                        }
                        else { // Fahrenheit to Celsius scale
                            // Settings and reading are converted with C = 5(F - 32)/9 so the same
                            // Celsius thresholds apply; an oven setting of 275 becomes 135.
                            double targetTemp_Celsius = (5 * ((double) targetOvenTemp - 32) / 9);
                            double atTargetTemp_Celsius = (5 * ((double) atTargetTemp - 32) / 9);
                            double Temperature_Celsius = (5 * (Temperatures[0] - 32) / 9);

                            if ( targetTemp_Celsius >= 135 || Temperature_Celsius >= (atTargetTemp_Celsius-5) ){
                                alpha = 1.0;
                            }
                            else {
                                alpha = (targetTemp_Celsius - atTargetTemp_Celsius) / (double)(targetTemp_Celsius);
                                alpha += ((weight - alpha) * (Temperature_Celsius - 20) / (atTargetTemp_Celsius - 25));
                            }
                        }
                        Log.d("TEMP_DEBUG", "Afa: "+alpha);

                        // E is subtracted only while the result stays positive; otherwise the
                        // scaled rate is used alone. With alpha 0.595, M1 0.01 and E 0.001 the
                        // estimate is 0.00495.
                        if( alpha*M1 - E > 0 ){
                            m_estimated = alpha*M1 - E;
                        }
                        else {
                            m_estimated = alpha*M1;
                        }


                        // The first positive estimate after a load seeds smoothedM; a non-positive
                        // one leaves it unseeded and is used as it stands.
                        if (smoothedM < -9999){
                            if( m_estimated > 0 )
                                smoothedM = m_estimated;
                        }
                        else{
                            // After seeding, a non-positive estimate is replaced by the smoothed
                            // rate and smoothedM is left unchanged.
                            if (m_estimated > 0){
                                // An estimate from 60 to 100 percent of the smoothed rate replaces
                                // it outright; a lower one, or one at or above it, is averaged
                                // with it. Example: smoothed 0.01 and new 0.005, below 0.006, give
                                // 0.0075; a new 0.008 is taken as is.
                                if ( m_estimated < smoothedM && m_estimated >= .6*smoothedM){
                                    smoothedM = m_estimated;
                                }
                                else if (m_estimated < .6*smoothedM ) {
                                    m_estimated = (m_estimated + smoothedM) / 2;
                                    smoothedM = m_estimated;
                                }
                                else {
                                    m_estimated = (m_estimated + smoothedM) / 2;
                                    smoothedM = m_estimated;
                                }
                            }
                            else
                                m_estimated = smoothedM;
                        }

                        // Remaining time is in timestamp units, remaining degrees over rate.
                        // Example: target 60, reading 55, rate 0.0075 gives (int)(5/0.0075) = 666.
                        // A missing target (-1) or a negative rate reports 0.
                        if (atTargetTemp == -1 || m_estimated < 0.0)
                            esti_remain_time = 0;
                        else
                            esti_remain_time = (int) ((atTargetTemp - Temperatures[0]) / m_estimated);

                        Log.d("TEMP_DEBUG", "m_estimated: "+m_estimated+", esti_remain_time: "+esti_remain_time+", real_m: "+(atTargetTemp - Temperatures[0])/(27093969-timestamps[0])+", real_remaining_time: "+(27093969-timestamps[0]));
                        // A row is logged only when the walk allowed an estimate.
                        remainingTimeLog.append(Temperatures[0]+","+esti_remain_time+","+(27093969-timestamps[0])+"\n");
                    }

                    // Advances the replay by one row per press, whether or not an estimate was
                    // made.
                    currentIndex++;
                }
            }
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Written on every destroy, replacing any earlier file; if load was never pressed,
        // recipeName is null and getExternalFilesDir returns the app's top-level external files
        // directory.
        File folder_dir = getApplicationContext().getExternalFilesDir(recipeName);
        File timecsvSaveFile = new File(folder_dir, "RemainingTimeCSV.csv");
        FileOutputStream timecsvStream;
        try {
            timecsvStream = new FileOutputStream(timecsvSaveFile);
            timecsvStream.write(remainingTimeLog.toString().getBytes());
            timecsvStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        recipeNameInput = (EditText) findViewById(R.id.editTextRemainTime1);
        loadButton = (Button) findViewById(R.id.buttonRemainTime1);
        calculateButton = (Button) findViewById(R.id.buttonRemainTime2);
        statusText = (TextView) findViewById(R.id.textViewRemainTime1);
    }

    /**
     * Finds when the internal reading was at Temperature5, using only rows whose TimeStamp is no
     * later than currentTimestamp and scanning from the end of the array backward. It first looks
     * for a reading within 0.1 of the target; failing that, it interpolates between the latest run
     * of readings above it and an earlier reading below it, and returns 0 when neither neighbour
     * is found.
     */
    private int findTimestampForTemperature(double Temperature5, JSONArray detailArray, int currentTimestamp){
        boolean found = false;
        int timestamp5 = -1;
        for (int i = detailArray.length()-1; i >= 0; i--) {     // exact temp
            try {
                if (detailArray.getJSONObject(i).getInt("TimeStamp") > currentTimestamp)
                    continue;
                double temp2 = Double.parseDouble(detailArray.getJSONObject(i).getString("InternalTemperature"));
                // Matching rows keep overwriting timestamp5 while scanning back, and the first
                // non-matching row after a match stops the scan, so the result is the earliest
                // time of the latest run within 0.1. Example for 55.0: rows 55.05 at 1010, 54.98
                // at 1000, 54.7 at 990 return 1000.
                if (temp2 - Temperature5 < 0.1 && temp2 - Temperature5 > -0.1) {
                    found = true;
                    timestamp5 = detailArray.getJSONObject(i).getInt("TimeStamp");
                } else if (found) {
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!found) {      // not found, look for neighbours above and below
            double temp5_up = -1;
            double nearest_up = 10000;
            int timestamp_up = -1;

            for (int i = detailArray.length()-1; i >= 0; i--) {
                try {
                    if ( detailArray.getJSONObject(i).getInt("TimeStamp") > currentTimestamp )
                        continue;
                    double temp2 = Double.parseDouble(detailArray.getJSONObject(i).getString("InternalTemperature"));
                    if (temp2 > Temperature5) {
                        // nearest_up starts at 10000, so the first row above the target is always
                        // taken; later rows above it are taken while each is less than 0.3 above
                        // the last one taken.
                        if (temp2 - nearest_up < 0.3) {
                            nearest_up = temp2;
                            temp5_up = temp2;
                            timestamp_up = detailArray.getJSONObject(i).getInt("TimeStamp");
                        }
                    } else if (nearest_up < 9999) {
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            double temp5_down = -1;
            boolean lowerFound = false;
            int timestamp_down = -1;

            for (int i = detailArray.length()-1; i >= 0; i--) {
                try {
                    if ( detailArray.getJSONObject(i).getInt("TimeStamp") > currentTimestamp )
                        continue;
                    double temp2 = Double.parseDouble(detailArray.getJSONObject(i).getString("InternalTemperature"));
                    // After the first lower row, every older row within 0.1 of it pulls
                    // timestamp_down further back; unlike the exact search, this continues past
                    // rows outside the band.
                    if (lowerFound) {
                        if (temp2 - temp5_down < 0.1 && temp2 - temp5_down > -0.1)
                            timestamp_down = detailArray.getJSONObject(i).getInt("TimeStamp");
                        continue;
                    }
                    // The lower neighbour must be older than timestamp_up; if no upper row was
                    // found, timestamp_up is -1 and this test fails for any timestamp of 0 or
                    // more.
                    if (temp2 < Temperature5 && detailArray.getJSONObject(i).getInt("TimeStamp") < timestamp_up) {
                        lowerFound = true;
                        temp5_down = temp2;
                        timestamp_down = detailArray.getJSONObject(i).getInt("TimeStamp");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Log.d("TEMP_DEBUG", "Not Found! Temp: "+Temperature5+", Temp_down: "+temp5_down+", Temp_up: "+temp5_up+", TS_down: "+timestamp_down+", TS_up: "+timestamp_up);

            // Linear interpolation in time. Example for 55.0: lower 54.8 at 1000 and upper 55.3 at
            // 1100 give 1000 + 100 × 0.2/0.5 = 1040.
            if (timestamp_down != -1 && timestamp_up != -1) {   // interpolation
                timestamp5 = timestamp_down + (int)((timestamp_up - timestamp_down) * (Temperature5 - temp5_down) / (temp5_up - temp5_down) );
            } else if (timestamp_down != -1 && timestamp_up == -1) {    // extreme case 1
                timestamp5 = timestamp_down;
            } else if (timestamp_down == -1 && timestamp_up != -1) {    // extreme case 2
                timestamp5 = timestamp_up;
            } else {                                                    // extreme case 3, timestamp bad
                // A result of 0 makes the caller's rate for that level its rise divided by the
                // level's whole timestamp.
                timestamp5 = 0;
                Log.d("ALEX-1", "Bad timestamp found.");
            }
            return timestamp5;
        }
        Log.d("TEMP_DEBUG", "Found! Temp: "+Temperature5+", TS: "+timestamp5);
        return timestamp5;
    }

    private int readTemperatureUnit(String recipeName){
        // Defaults to 1, which the caller handles as Fahrenheit, when the settings file is missing
        // or cannot be read or parsed.
        int unitType = 1;
        File folder_dir = getApplicationContext().getExternalFilesDir(recipeName);
        File settingSaveFile = new File(folder_dir, "RecipeSetting.json");
        if (settingSaveFile.exists()) {
            byte[] settingBuf = new byte[(int)settingSaveFile.length()];
            FileInputStream settingStream;
            try {
                settingStream = new FileInputStream(settingSaveFile);
                settingStream.read(settingBuf);
                settingStream.close();
                String settingString = new String(settingBuf);
                unitType = new JSONObject(settingString).getInt("TemperatureUnit");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return unitType;
    }

    private int readTargetOvenTemperature(String recipeName){
        // Defaults to 0 when the settings file is missing or cannot be read or parsed.
        int targetOvenTemp = 0;
        File folder_dir = getApplicationContext().getExternalFilesDir(recipeName);
        File settingSaveFile = new File(folder_dir, "RecipeSetting.json");
        if (settingSaveFile.exists()) {
            byte[] settingBuf = new byte[(int)settingSaveFile.length()];
            FileInputStream settingStream;
            try {
                settingStream = new FileInputStream(settingSaveFile);
                settingStream.read(settingBuf);
                settingStream.close();
                String settingString = new String(settingBuf);
                targetOvenTemp = new JSONObject(settingString).getInt("TargetOvenTemperature");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return targetOvenTemp;
    }
}
