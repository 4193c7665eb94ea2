/*
 * Replays a recorded cooking temperature log one reading per button press and predicts the seconds
 * left until the internal temperature reaches 77 degrees. The load button reads RecipeDetail.json
 * from the folder named by the typed key, drops near-duplicate readings, saves the result as
 * InternalDetail.json, and loads it into filteredRecipe. It also resets RemainTimeInfo_debug.json,
 * whose mPrevious value carries the smoothed heating rate from one calculation to the next. The
 * calculate button treats the row at stepIndex as the current reading and derives a heating rate
 * from earlier rows found by backward search. It logs each result to a CSV file, shows it, and
 * advances stepIndex.
 */
package com.quabevan.app;

import android.content.Context;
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
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load must be pressed before calculate, because calculate needs a non-empty filteredRecipe and an
 * existing debug file.
 */
public class ActivityRemainTimeCalculate2 extends AppCompatActivity {
    EditText recipeKeyInput;
    Button loadButton, calcButton;
    TextView statusText;

    /**
     * Shown in the status text; it starts at -1.
     */
    private int status = -1;
    /**
     * Despite its name, this holds an absolute predicted finish time stamp once a prediction
     * exists; -1 means no prediction has been made yet.
     */
    int remainingSeconds = -1;
    /**
     * -100 is a sentinel meaning "not set"; the first calculation replaces it with a fixed
     * default. Each successful prediction then moves it to current time stamp plus predicted
     * remaining seconds.
     */
    int finishTimestamp = -100;

    private int stepCount;
    /**
     * The de-duplicated readings that every calculation indexes into; the load button replaces it.
     */
    private JSONArray filteredRecipe;
    private JSONArray rawRecipe;
    private int stepIndex;
    private HashMap<String, Boolean> statusFlags;
    private HashMap<String, Boolean> statusFlagsExtra;

    /**
     * Views must be bound before the listeners below are attached, otherwise setOnClickListener
     * would be called on null fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remain_time_calculate2);

        bindViews();

        stepCount = 0;
        filteredRecipe = new JSONArray();
        rawRecipe = new JSONArray();
        stepIndex = 0;
        statusFlags = new HashMap<>();
        statusFlagsExtra = new HashMap<>();

        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // load recipe
                String RecipeKey = recipeKeyInput.getText().toString();
                Context context = getApplicationContext();
                // Each recipe key gets its own app-specific external folder, so the input,
                // filtered, debug and log files for different keys do not mix.
                File parentFile = context.getExternalFilesDir(RecipeKey);

                File file_internal_detail = new File(parentFile, "InternalDetail.json");
                File file_debug = new File(parentFile, "RemainTimeInfo_debug.json");
                File jsonFile = new File(parentFile, "RecipeDetail.json");

                JSONObject obj_rawRecipe;
                int temp_ts;
                // A missing or empty raw file skips filtering but not the load step below, which
                // may still pick up an InternalDetail.json left by an earlier load.
                if (jsonFile.exists() && jsonFile.length() > 0) {
                    byte[] data = new byte[(int) jsonFile.length()];
                    try {
                        // raw recipe
                        FileInputStream fis = new FileInputStream(jsonFile);
                        fis.read(data);
                        fis.close();
                        String str = new String(data);
                        obj_rawRecipe = new JSONObject(str);
                        rawRecipe = obj_rawRecipe.getJSONArray("RecipeDetailInfo");
                        // filtered recipe
                        filteredRecipe = new JSONArray();
                        double prev_temp = 0.0;
                        double current_temp = 0.0;
                        // The bound is length minus one, so the last raw row is never copied. A
                        // raw array of one row yields an empty filtered array.
                        for (int i = 0; i < rawRecipe.length()-1; i++) {
                            if (i == 0) {
                                JSONObject data_filtered = new JSONObject();

                                // Row 0 is always kept and becomes the reference temperature for
                                // the filter.
                                prev_temp = Double.parseDouble(rawRecipe.getJSONObject(i).getString("InternalTemperature"));
                                temp_ts = rawRecipe.getJSONObject(i).getInt("TimeStamp");
                                data_filtered.put("InternalTemperature", rawRecipe.getJSONObject(i).getString("InternalTemperature"));
                                data_filtered.put("TimeStamp", temp_ts);

                                filteredRecipe.put(data_filtered);
                            } else {
                                current_temp = Double.parseDouble(rawRecipe.getJSONObject(i).getString("InternalTemperature"));
                                // keep a row only if its temperature moved by at least 0.1 from the last kept row
                                boolean diff_min_prev = (current_temp - prev_temp) < 0.1;
                                boolean diff_min_current = (current_temp - prev_temp) > (-0.1);
                                // Example: kept 20.0, then 20.05 (difference 0.05, dropped), 20.12
                                // (difference 0.12, kept and becomes the new reference), 20.3
                                // (difference 0.18, kept).
                                if (!diff_min_prev || !diff_min_current) {
                                    JSONObject data_filtered = new JSONObject();

                                    temp_ts = rawRecipe.getJSONObject(i).getInt("TimeStamp");
                                    data_filtered.put("InternalTemperature", rawRecipe.getJSONObject(i).getString("InternalTemperature"));
                                    data_filtered.put("TimeStamp", temp_ts);

                                    filteredRecipe.put(data_filtered);
                                    // The reference moves only on kept rows, so a slow drift of
                                    // 0.03 per row is still kept once the drift reaches 0.1.
                                    prev_temp = current_temp;
                                }
                            }
                        }

                        // write filtered recipe to file
                        JSONObject InternalDetailObject = new JSONObject();
                        InternalDetailObject.put("RecipeDetailInfo", filteredRecipe);

                        // An exception earlier in the try block skips this write, leaving any
                        // older InternalDetail.json in place.
                        FileOutputStream fos = new FileOutputStream(file_internal_detail);
                        fos.write(InternalDetailObject.toString().getBytes());
                        fos.close();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // load filtered recipe to internal json object
                if (file_internal_detail.exists() && file_internal_detail.length() > 0) {
                    byte[] data = new byte[(int) file_internal_detail.length()];

                    try {

                        // load recipe detail
                        FileInputStream fis = new FileInputStream(file_internal_detail);
                        fis.read(data);
                        fis.close();

                        String str = new String(data);
                        JSONObject obj = new JSONObject(str);
                        filteredRecipe = obj.getJSONArray("RecipeDetailInfo");
                        // Restarting at row 0 replays the recipe from the beginning.
                        stepIndex = 0;

                        // create or reset debug
                        JSONObject debugObj = new JSONObject();
                        debugObj.put("Status", 0);
                        debugObj.put("mPrevious", -1.0);
                        debugObj.put("afaPrevious", -1.0);
                        debugObj.put("TempPrevious", -1.0);
                        debugObj.put("tRemainPrevious", -1);
                        debugObj.put("tsPrevious", -1);
                        debugObj.put("csi", -1.0);
                        debugObj.put("mR40", -1.0);
                        debugObj.put("mC40", -1.0);
                        debugObj.put("Temp40", -1.0);
                        debugObj.put("TimeStamp40", -1);
                        debugObj.put("tsRemain30", -1);
                        debugObj.put("tRemain40", -1);
                        debugObj.put("tsRemainTpa", -1);

                        FileOutputStream fos = new FileOutputStream(file_debug);
                        fos.write(debugObj.toString().getBytes());
                        fos.close();

                        // print message
                        statusText.setText("RecipeKey: " + RecipeKey + " loaded.");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        calcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get time and temp
                int current_timestamp = -1;
                int predRemainTime = -1;
                double current_temp = -1.0;

                // The fallback finish time is used until the first real prediction replaces it.
                if (finishTimestamp == -100) {
                    finishTimestamp = 35036878;
                }

                // load files
                String RecipeKey = recipeKeyInput.getText().toString();
                Context context = getApplicationContext();
                File parentFile = context.getExternalFilesDir(RecipeKey);

                File file_debug = new File(parentFile, "RemainTimeInfo_debug.json");

                if (filteredRecipe != null && filteredRecipe.length() != 0) {
                    ArrayList<Integer> tempif = new ArrayList<>();

                    // The debug file is created only by a successful load. Without it nothing is
                    // computed, and the display falls back to the no-prediction text.
                    if (file_debug.exists()) {
                        byte[] data = new byte[(int) file_debug.length()];

                        try {
                            // debug content
                            FileInputStream fis = new FileInputStream(file_debug);
                            fis.read(data);
                            fis.close();
                            String str = new String(data);
                            JSONObject debugObj = new JSONObject(str);
                            double m_prev = debugObj.getDouble("mPrevious");
                            double m_40 = 0.0;

                            // time stamp for input temp
                            int idx_prev = stepIndex;
                            current_temp = Double.parseDouble(filteredRecipe.getJSONObject(idx_prev).getString("InternalTemperature"));
                            current_timestamp = filteredRecipe.getJSONObject(idx_prev).getInt("TimeStamp");
                            Log.d("KAI-RT", "Current temp: " + current_temp);
                            double temp_half = current_temp - 0.5;
                            double temp_1 = current_temp - 1.0;
                            double temp_15 = current_temp - 1.5;

                            tempif.clear();
                            // These lookups find when the temperature was 0.5, 1.0 and 1.5 degrees
                            // lower, and the row where each was found. The next lookups start from
                            // those rows.
                            tempif = findTimeAndIndexForTemp(temp_half, filteredRecipe, idx_prev);
                            int ts_half = tempif.get(0);
                            int ix_half = tempif.get(1);
                            tempif.clear();
                            tempif = findTimeAndIndexForTemp(temp_1, filteredRecipe, idx_prev);
                            int ts_1 = tempif.get(0);
                            int ix_1 = tempif.get(1);
                            tempif.clear();
                            tempif = findTimeAndIndexForTemp(temp_15, filteredRecipe, idx_prev);
                            int ts_15 = tempif.get(0);
                            int ix_15 = tempif.get(1);

                            // time stamp for predict temp
                            int ts_pre = findTimeForTemp(current_temp - 5.0, filteredRecipe, idx_prev);
                            // When a lookup above found nothing, its index is -1 and
                            // findTimeForTemp returns -1 at once. That forces the no-prediction
                            // branch.
                            int ts_pre_half = findTimeForTemp(temp_half - 5.0, filteredRecipe, ix_half);
                            int ts_pre_1 = findTimeForTemp(temp_1 - 5.0, filteredRecipe, ix_1);
                            int ts_pre_15 = findTimeForTemp(temp_15 - 5.0, filteredRecipe, ix_15);

                            double rate = -1.0;
                            double dif_rate = -1.0;
                            double dif_rate_half = -1.0;
                            double dif_rate_1 = -1.0;
                            // Below 25 degrees, or when any 5-degree window is not yet in the
                            // data, no prediction is made and the previous finish time is used.
                            if (current_temp < 25.0 || (ts_pre == -1) || (ts_pre_half == -1) || (ts_pre_1 == -1) || (ts_pre_15 == -1)) {
                                // if < 25 degree, no time
                                predRemainTime = -1;
                            } else {
                                // Rate is in degrees per time-stamp unit. Example: 50.0 at 1000
                                // and 45.0 at 900 give 5 / 100 = 0.05.
                                rate = 5.0 / (current_timestamp - ts_pre);
                                double rate_half = 5.0 / (ts_half - ts_pre_half);
                                double rate_1 = 5.0 / (ts_1 - ts_pre_1);
                                double rate_15 = 5.0 / (ts_15 - ts_pre_15);
                                dif_rate = rate_half - rate;
                                // Each difference between neighbouring rates is kept whole only
                                // when it is under 40 percent of both rates; otherwise it is
                                // halved. Example: rate 0.05, rate_half 0.06 gives a difference of
                                // 0.01, under 0.02 and 0.024, so it is kept.
                                if (!(Math.abs(dif_rate) < rate * 0.4 && Math.abs(dif_rate) < rate_half * 0.4))
                                    dif_rate = dif_rate / 2.0;
                                dif_rate_half = rate_1 - rate_half;
                                if (!(Math.abs(dif_rate_half) < rate_half * 0.4 && Math.abs(dif_rate_half) < rate_1 * 0.4))
                                    dif_rate_half = dif_rate_half / 2.0;
                                dif_rate_1 = rate_15 - rate_1;
                                if (!(Math.abs(dif_rate_1) < rate_1 * 0.4 && Math.abs(dif_rate_1) < rate_15 * 0.4))
                                    dif_rate_1 = dif_rate_1 / 2.0;

                                // The average change in rate is subtracted from the current rate
                                // only when the result stays positive. This adjusts the rate by
                                // how fast it has been changing.
                                double dif_rate_avg = (dif_rate + dif_rate_half + dif_rate_1) / 3.0;

                                if (rate - dif_rate_avg > 0)
                                    rate = rate - dif_rate_avg;

                                // smooth the rate against the previous one
                                if (m_prev > 0.0) {
                                    // Example with m_prev 0.05: a rate of 0.02 is below 0.03, so
                                    // m_40 is 0.035. A rate of 0.04 is used as is. A rate of 0.08
                                    // is averaged to 0.065.
                                    if (rate <= 0.0) {
                                        m_40 = m_prev;
                                    } else if (rate < m_prev * 0.6) {
                                        m_40 = (rate + m_prev) / 2.0;
                                    } else {
                                        if (rate <= m_prev) {
                                            m_40 = rate;
                                        } else {
                                            m_40 = (rate + m_prev) / 2.0;
                                        }
                                    }
                                } else {
                                    m_40 = rate;
                                }

                                // The smoothed rate is saved only on this branch; a no-prediction
                                // press leaves mPrevious unchanged for the next press. Remaining
                                // time below is (77 minus temp) / m_40; for example, 50.0 degrees
                                // at 0.05 gives 540.
                                debugObj.put("mPrevious", m_40);

                                FileOutputStream fos = new FileOutputStream(file_debug);
                                fos.write(debugObj.toString().getBytes());
                                fos.close();


                                //compute predRemainTime
                                if (m_40 > 0)
                                    predRemainTime = (int) ((77.0 - current_temp) / m_40);
                                else
                                    predRemainTime = -1;
                            }

                            // With no prediction, the remaining time counts down from the last
                            // known finish time. A prediction instead resets that finish time.
                            int remainTimeForAction;
                            if (predRemainTime == -1) {
                                remainTimeForAction = finishTimestamp - current_timestamp;
                            } else {
                                remainTimeForAction = predRemainTime;
                                finishTimestamp = remainTimeForAction + current_timestamp;
                            }

                            // write to csv file
                            appendDebugLog(RecipeKey,
                                    current_timestamp + "," +
                                            String.format("%.1f", current_temp) + "," +
                                            remainTimeForAction + "," +
                                            predRemainTime + "," +
                                            finishTimestamp + "," +
                                            String.format("%.6f", m_prev) + "," +
                                            String.format("%.6f", m_40) + "," +
                                            rate + "," +
                                            dif_rate + "," +
                                            dif_rate_half + "," +
                                            dif_rate_1);

                        } catch (JSONException e) {
                            // This is also reached when stepIndex has run past the last row. In
                            // that case the temperature and time stamp keep their -1 defaults and
                            // no log line is written.
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                String showText = "";

                // With a prediction, the shown seconds equal predRemainTime. Without one, they
                // come from the last stored finish stamp minus the current time stamp, unless no
                // prediction has ever been made.
                if (predRemainTime == -1) {
                    if (remainingSeconds == -1) {
                        showText = "Countdown from initial remaining time.";
                    } else {
                        showText = (remainingSeconds - current_timestamp) + " seconds.";
                    }
                } else {
                    // Stores an absolute stamp so that later presses without a prediction can
                    // still count down from it.
                    remainingSeconds = predRemainTime + current_timestamp;
                    showText = (remainingSeconds - current_timestamp) + " seconds.";
                }

                statusText.setText("Status: " + status + ",\n" +
                        "Current temp: " + current_temp + ",\n" +
                        "Current time stamp: " + current_timestamp + ",\n" +
                        "Remain time: " + showText
                );

                // The index advances on every press, even when the calculation failed. The load
                // button resets it to the first row.
                stepIndex += 1;

                // The logged value is the index the next press will read.
                Log.d("KAI_RT","index: " + stepIndex);
            }



        });

    }

    /**
     * Appends one line to RemainingTimeCookLog_3.csv in the key's folder, creating the file if
     * needed. Its arguments are value then key, the reverse order of appendDebugLog.
     */
    private void appendCookLog(String val, String RecipeKey) {
        // RemainingTimeCookLog
        Context context_appendLog = getApplicationContext();
        File parentFile_appendLog = context_appendLog.getExternalFilesDir(RecipeKey);
        File cookLogFile = new File(parentFile_appendLog, "RemainingTimeCookLog_3.csv");
        try {
            String data = val + "\n";
            // The true flag opens the file in append mode, so earlier lines are kept.
            FileOutputStream out = new FileOutputStream(cookLogFile, true);
            OutputStreamWriter out_writer = new OutputStreamWriter(out);
            out_writer.append(data);
            out_writer.flush();
            out_writer.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches backwards from the given row for the time stamp at which the temperature was sec1.
     * It returns -1 when no pair of neighbouring rows matches, including when index is 0 or
     * negative.
     */
    private int findTimeForTemp(double sec1, JSONArray filteredRecipeArray, int index) {
        int time_predict = -1;

        // Each step examines the pair of rows i and i-1, so row 0 is reached only as the lower row
        // of a pair.
        for (int i = index; i >= 1; i--) {
            try {
                index = i;
                double data1 = Double.parseDouble(filteredRecipeArray.getJSONObject(index).getString("InternalTemperature"));
                double data2 = Double.parseDouble(filteredRecipeArray.getJSONObject(index-1).getString("InternalTemperature"));
                // Pairs where both rows are more than 0.1 above the target are skipped. A row
                // within 0.1 of the target returns that row's own time stamp, checking the later
                // row first. Pairs that fit none of the cases, such as a later row already below
                // the target, also move on to the earlier pair.
                if ((data1 - sec1 > 0.1) && (data2 - sec1 > 0.1)) {
                    continue;
                } else if ((data1 - sec1 < 0.1) && (data1 - sec1 > -0.1)) {
                    time_predict = filteredRecipeArray.getJSONObject(index).getInt("TimeStamp");
                    break;
                } else if ((data2 - sec1 < 0.1) && (data2 - sec1 > -0.1)) {
                    time_predict = filteredRecipeArray.getJSONObject(index - 1).getInt("TimeStamp");
                    break;
                } else if ((data1 - sec1 > 0.1) && (data2 - sec1 < -0.1)) {
                    int time1 = filteredRecipeArray.getJSONObject(index).getInt("TimeStamp");
                    int time2 = filteredRecipeArray.getJSONObject(index - 1).getInt("TimeStamp");
                    // Linear interpolation between the two rows. Example: 46.0 at 1000 and 44.0 at
                    // 900, with target 45.0, give 900 + 100 × 1.0 / 2.0 = 950.
                    time_predict = time2 + (int) ((double) (time1 - time2) * (sec1 - data2) / (data1 - data2));
                    break;
                }
            } catch (JSONException e) {
                // A row with a missing key is reported and the search continues with the next
                // earlier pair. A non-numeric temperature string instead throws
                // NumberFormatException, which is not caught here.
                e.printStackTrace();
            }
        }
        return time_predict;
    }

    /**
     * Same search as findTimeForTemp, but it returns a two-element list of time stamp and row
     * index. The caller uses that row as the starting point for its 5-degree-back search.
     */
    private ArrayList<Integer> findTimeAndIndexForTemp(double sec1, JSONArray filteredRecipeArray, int index) {
        ArrayList<Integer> tempArray = new ArrayList<>();

        for (int i = index; i >= 1; i--) {
            try {
                index = i;
                double data1 = Double.parseDouble(filteredRecipeArray.getJSONObject(index).getString("InternalTemperature"));
                double data2 = Double.parseDouble(filteredRecipeArray.getJSONObject(index-1).getString("InternalTemperature"));
                if ((data1 - sec1 > 0.1) && (data2 - sec1 > 0.1)) {
                    continue;
                } else if ((data1 - sec1 < 0.1) && (data1 - sec1 > -0.1)) {
                    tempArray.add(filteredRecipeArray.getJSONObject(index).getInt("TimeStamp"));
                    tempArray.add(index);
                    break;
                } else if ((data2 - sec1 < 0.1) && (data2 - sec1 > -0.1)) {
                    tempArray.add(filteredRecipeArray.getJSONObject(index - 1).getInt("TimeStamp"));
                    tempArray.add(index - 1);
                    break;
                } else if ((data1 - sec1 > 0.1) && (data2 - sec1 < -0.1)) {
                    int time1 = filteredRecipeArray.getJSONObject(index).getInt("TimeStamp");
                    int time2 = filteredRecipeArray.getJSONObject(index - 1).getInt("TimeStamp");
                    tempArray.add(time2 + (int) ((double) (time1 - time2) * (sec1 - data2) / (data1 - data2)));
                    // For an interpolated time, the index returned is the later row, whose
                    // temperature is above the target.
                    tempArray.add(index);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Callers always read two elements, so a failed search still returns -1 for both the time
        // stamp and the index.
        if (tempArray.size() == 0) {
            tempArray.add(-1);
            tempArray.add(-1);
        }

        return tempArray;
    }

    /**
     * Appends one CSV line to RemainingTimeDebugLog.csv in the key's folder. The calculate button
     * passes current time stamp, temperature, remaining time, predicted time, finish stamp,
     * previous and new smoothed rate, adjusted rate and the three rate differences.
     */
    private void appendDebugLog(String RecipeKey, String val) {
        // DebugLog
        Context context1 = getApplicationContext();
        File parentFile1 = context1.getExternalFilesDir(RecipeKey);
        File logFile = new File(parentFile1, "RemainingTimeDebugLog.csv");
        try {
            String data = val + "\n";
            // Append mode keeps all earlier presses' lines, and reloading a recipe does not clear
            // this log.
            FileOutputStream out = new FileOutputStream(logFile, true);
            OutputStreamWriter out_writer = new OutputStreamWriter(out);
            out_writer.append(data);
            out_writer.flush();
            out_writer.close();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * The casts rely on the layout declaring these ids with these widget types; a mismatch would
     * throw ClassCastException when onCreate runs.
     */
    private void bindViews() {
        recipeKeyInput = (EditText) findViewById(R.id.editTextRemainTime2_1);
        loadButton = (Button) findViewById(R.id.buttonRemainTime2_1);
        calcButton = (Button) findViewById(R.id.buttonRemainTime2_2);
        statusText = (TextView) findViewById(R.id.textViewRemainTime2_1);
    }
}
