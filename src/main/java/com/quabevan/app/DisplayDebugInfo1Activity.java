/*
 * A debug screen for one recipe. It shows the text of CloudSignalCheck.txt from the recipe's
 * external files folder and rewrites that folder's RecipeDetailForPlot.json samples as
 * AmbientLogs.csv. It also appends a computed temperature table to CaInfoLogs19.txt in the app's
 * top external files folder. All of this runs in onCreate on the main thread, so each opening of
 * the screen repeats the conversion and adds another table.
 */
package com.quabevan.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayDebugInfo1Activity extends AppCompatActivity {

    TextView infoText;
    ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_debug_info1);

        infoText = (TextView) findViewById(R.id.textView_addinfo1);
        scrollView = (ScrollView) findViewById(R.id.scrollview_add_info1);

        Bundle extras = getIntent().getExtras();
        // "RecipeKey" names the subfolder under the app's external files folder where this
        // recipe's files live.
        String recipeKey = extras.getString("RecipeKey");

        String toBeDisplayed = "";

        File appBaseDir = getApplicationContext().getExternalFilesDir(recipeKey);

        //Read and display the cloud signal check file.
        String fileNameCSC = "CloudSignalCheck.txt";
        File fileCSC = new File(appBaseDir, fileNameCSC);

        byte[] dataCSC;
        // A missing or empty file leaves the text empty. The buffer is sized from length() and
        // filled by a single read call.
        if (fileCSC.exists() && fileCSC.length() > 0) {
            dataCSC = new byte[(int) fileCSC.length()];
            try {
                FileInputStream iStream = new FileInputStream(fileCSC);
                iStream.read(dataCSC);
                iStream.close();
                toBeDisplayed = new String(dataCSC);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        infoText.setText(toBeDisplayed);

        // scroll the text to the bottom.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, 100);

        //Convert recipe detail info to CSV.
        File recipeDetailFile = new File(appBaseDir, "RecipeDetailForPlot.json");
        File recipeCsvFile = new File(appBaseDir, "AmbientLogs.csv");

        byte[] dataRecipeDetail;
        String responseString = "";

        // Each entry becomes one CSV line "TimeStamp,AirTemperature,InternalTemperature", e.g.
        // TimeStamp 120, AirTemperature "225", InternalTemperature "98" gives "120,225,98". Any
        // JSON error, such as a missing key, stops before the CSV is written, leaving any earlier
        // CSV as it was.
        if (recipeDetailFile.exists() && recipeDetailFile.length() > 0) {
            dataRecipeDetail = new byte[(int) recipeDetailFile.length()];
            try {
                FileInputStream iStream = new FileInputStream(recipeDetailFile);
                iStream.read(dataRecipeDetail);
                iStream.close();
                responseString = new String(dataRecipeDetail);

                JSONObject jsonObject = new JSONObject(responseString);

                JSONArray jsonArray = jsonObject.getJSONArray("RecipeDetailInfo");

                String csvContent = "";
                for (int i = 0; i < jsonArray.length(); i++) {
                    int timeStamp = jsonArray.getJSONObject(i).getInt("TimeStamp");
                    String airTemp = jsonArray.getJSONObject(i).getString("AirTemperature");
                    String internalTemp = jsonArray.getJSONObject(i).getString("InternalTemperature");

                    String lineString = timeStamp + "," + airTemp + "," + internalTemp + "\n";
                    csvContent = csvContent + lineString;
                }

                //Write the CSV file
                FileOutputStream iStreamCSV = new FileOutputStream(recipeCsvFile);
                iStreamCSV.write(csvContent.getBytes());
                iStreamCSV.close();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Writes 267 lines "i,value" for i = 19..285. The 0x3ff mask leaves i unchanged in this
        // range, and with magicTemp -9 the calibration branch always runs. For i = 19: -39 becomes
        // -39.44 °C, then (-39.44 - 35 + 9) × 35/44 + 35 = -17.06, back to 1.30 and floored to 1,
        // giving "19,1". For i = 285 the line is "285,212".
        for (int i = 19; i <= 285; i++) {
            float internalTemp1 = (i & 0x3ff) - 58;
            float magicTemp 			= -9;
            float junctionTemp 			= 0;
            if (Math.round(magicTemp * 10) != 0 || Math.round(junctionTemp * 10) != 0) { //Skip calibration when both offsets are 0
                float tempC = (internalTemp1 - 32.0f) * 5.0f / 9.0f;
                float calibTempC = (tempC - 35.0f - magicTemp) * (35.0f / (junctionTemp + 70.0f - 35.0f - magicTemp)) + 35.0f;
                internalTemp1 = (float) Math.floor(calibTempC * 9.0f / 5.0f + 32.0f);
            }

            String logLine = i + "," + (int) internalTemp1;
            writeLogLine(logLine);
        }
    }

    /**
     * Opens the file in append mode on every call, so lines build up across calls and across
     * openings of the screen.
     */
    private void writeLogLine(String line) {
        File logFile = new File(getApplicationContext().getExternalFilesDir(null), "CaInfoLogs19.txt");

        try {
            String content = line + "\n";

            FileOutputStream fOut = new FileOutputStream(logFile, true);
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(fOut);

            myOutWriter.append(content);

            myOutWriter.flush();
            myOutWriter.close();
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
