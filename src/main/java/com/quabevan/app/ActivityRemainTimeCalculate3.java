/*
 * Replays a recorded probe temperature log one sample per button press and, for each sample,
 * estimates the seconds left until 195F. The load button works on a background thread. If
 * RecipeDetail.json is missing or empty, it downloads the recipe JSON files for the entered key
 * into that key's external folder. It then keeps only the samples that moved at least 0.1 degree,
 * writes them to InternalDetail.json, reloads them into recipeDetails and resets
 * RemainTimeInfo_debug.json to status 0. Each calculate press reads that state file and takes the
 * sample at sampleIndex. It then runs a status-driven estimate that uses findTimeStamp and
 * findTimeStampAndIndex to look back along the curve, saves the state, appends a CSV row and shows
 * the result, so a load must finish before presses produce estimates.
 */
package com.quabevan.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding the replay state between clicks: the in-memory sample list and its cursor,
 * per-key flags and the on-screen countdown, while the estimator's status and stored values live
 * in the state file.
 */
public class ActivityRemainTimeCalculate3 extends AppCompatActivity {

  /**
   * Status read from the state file at the start of the latest calculate step; -1 until a step
   * reads it. Because it is read before any branch updates the state, the screen shows the status
   * a step began in, not the one it saved.
   */
  private int cookStatus = -1;
  /**
   * Cursor into recipeDetails for the sample treated as the current reading; reset to 0 when a
   * load completes and advanced by one after every calculate click, whether or not an estimate was
   * made.
   */
  private int sampleIndex;
  /**
   * Per recipe key: true when the previous status-2 step already saw the 10-degree slope at 80% or
   * less of mC40, so a second such step in a row moves to status 3.
   */
  private HashMap<String, Boolean> rampFlags;
  /**
   * Per recipe key: true when the previous status-3 step saw the slope at 20% or less of mC40; a
   * second such step in a row recomputes the slope and can move to status 4.
   */
  private HashMap<String, Boolean> tpaFlags;
  EditText recipeKeyInput;
  Button loadRecipeButton;
  Button calculateButton;
  TextView statusText;
  /**
   * Absolute time stamp at which the displayed countdown ends; -1 means no estimate yet. It keeps
   * the last target when a step returns -1, so the screen can keep counting down.
   */
  int countdownTarget = -1;
  /**
   * Thinned samples, each holding InternalTemperature as a string and TimeStamp as an int;
   * replaced by the background load thread and read by calculate clicks on the UI thread.
   */
  private JSONArray recipeDetails;
  /**
   * Unfiltered RecipeDetailInfo array as parsed from RecipeDetail.json.
   */
  private JSONArray rawDetails;
  private int counter;
  int seedValue = -100;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_remain_time_calculate3);
    // Views must be bound after setContentView, since findViewById searches the layout just
    // inflated.
    bindViews();
    counter = 0;
    // Empty arrays mean a calculate click before any load finds length 0 and skips the estimate
    // instead of hitting null.
    recipeDetails = new JSONArray();
    rawDetails = new JSONArray();
    sampleIndex = 0;
    rampFlags = new HashMap<>();
    tpaFlags = new HashMap<>();
    loadRecipeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick( View view ) {
        //! Load local cache files and get settings
        final String recipeKey = recipeKeyInput.getText().toString();
        // The recipe key is passed as the subfolder name, so every file used here sits in a
        // per-recipe folder; the calculate listener and appendCookLog make the same call to reach
        // the same folder.
        File recipeFolder = getApplicationContext().getExternalFilesDir( recipeKey );
        // InternalDetail.json holds the thinned samples; RemainTimeInfo_debug.json holds the
        // estimator state that each calculate click reads and rewrites.
        final File secondsRecipeInfo = new File( recipeFolder, "InternalDetail.json" );
        final File tempFile = new File( recipeFolder, "RemainTimeInfo_debug.json");
        final File recipeDetailFile = new File( recipeFolder, "RecipeDetail.json" );
        final File recipeSettingFile = new File( recipeFolder, "RecipeSetting.json" );
        final File recipeVersionFile = new File( recipeFolder, "RecipeVersion.json" );
        //! If file does not exist or file is empty, start recipe downloading
        Thread downloadThread = new Thread( new Runnable() {
          @Override
          public void run() {
            // Downloading happens only when the detail file is absent or empty; an existing
            // non-empty file is reused as it is until it is removed.
            if( !recipeDetailFile.exists() || recipeDetailFile.length() == 0 ) {
              URL urlRecipeSetting = null;
              URL urlRecipeVersion = null;
              URL urlRecipeDetail = null;
              // Each download address is the recipe key followed by the file name under a shared
              // base path.
              String cloudSettingURL = "https://recipes.example/recipe-store/Recipe/"
                      + recipeKey + "/RecipeSetting.json";
              String cloudDetailURL = "https://recipes.example/recipe-store/Recipe/"
                      + recipeKey + "/RecipeDetail.json";
              String cloudVersionURL = "https://recipes.example/recipe-store/Recipe/"
                      + recipeKey + "/RecipeVersion.json";
              // Each URL and each download sits in its own try block, so an IOException in one
              // request is printed and the remaining requests still run.
              try {
                urlRecipeSetting = new URL( cloudSettingURL );
              } catch( MalformedURLException e ) {
                Log.d("TESTER","bad RecipeSetting url for cloud." );
                e.printStackTrace();
              }
              try {
                urlRecipeVersion = new URL( cloudVersionURL );
              } catch( MalformedURLException e ) {
                Log.d("TESTER","bad RecipeVersion url for cloud." );
                e.printStackTrace();
              }
              try {
                urlRecipeDetail = new URL( cloudDetailURL );
              } catch( MalformedURLException e ) {
                Log.d("TESTER","bad RecipeDetail url for cloud." );
                e.printStackTrace();
              }
              // Fetches RecipeSetting.json: lines are read as UTF-8 and rejoined with a newline
              // after each, then the whole text replaces the local file, written in the platform
              // default encoding.
              try {
                HttpURLConnection urlConnection = ( HttpURLConnection ) urlRecipeSetting.openConnection();
                urlConnection.setRequestMethod( "GET" );
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader( inputStream, "UTF-8" );
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String jsonString = "";
                String jsonLine;
                while(( jsonLine = reader.readLine() ) != null ) {
                  jsonString += jsonLine;
                  jsonString += "\n";
                }
                inputStream.close();
                urlConnection.disconnect();
                FileOutputStream ofStream = new FileOutputStream( recipeSettingFile);
                ofStream.write( jsonString.getBytes() );
                ofStream.close();
              } catch( IOException e ) {
                e.printStackTrace();
              }
              // Same GET-and-save sequence for RecipeVersion.json; only the detail file is parsed
              // afterwards.
              try {
                HttpURLConnection urlConnection = ( HttpURLConnection ) urlRecipeVersion.openConnection();
                urlConnection.setRequestMethod( "GET" );
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader( inputStream, "UTF-8" );
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String jsonString = "";
                String jsonLine;
                while(( jsonLine = reader.readLine() ) != null ) {
                  jsonString += jsonLine;
                  jsonString += "\n";
                }
                inputStream.close();
                urlConnection.disconnect();
                FileOutputStream ofStream = new FileOutputStream( recipeVersionFile);
                ofStream.write( jsonString.getBytes() );
                ofStream.close();
              } catch( IOException e ) {
                e.printStackTrace();
              }
              // RecipeDetail.json is fetched last; whether it ends up non-empty decides if the
              // parsing block below runs.
              try {
                HttpURLConnection urlConnection = ( HttpURLConnection ) urlRecipeDetail.openConnection();
                urlConnection.setRequestMethod( "GET" );
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader( inputStream, "UTF-8" );
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String jsonString = "";
                String jsonLine;
                while(( jsonLine = reader.readLine() ) != null ) {
                  jsonString += jsonLine;
                  jsonString += "\n";
                }
                inputStream.close();
                urlConnection.disconnect();
                FileOutputStream ofStream = new FileOutputStream( recipeDetailFile);
                ofStream.write( jsonString.getBytes() );
                ofStream.close();
              } catch( IOException e ) {
                e.printStackTrace();
              }
            }
            //! Read recipe detail information from cloud or exist file
            if( !recipeDetailFile.exists() || recipeDetailFile.length() == 0 ) {
              //add nothing.
            } else {
              // The whole file is read into a buffer sized from its length with one read call,
              // then decoded with the platform default charset before JSON parsing.
              byte[] recipeDetailBuffer = new byte[ ( int) recipeDetailFile.length() ];
              try {
                FileInputStream file = new FileInputStream( recipeDetailFile );
                file.read( recipeDetailBuffer );
                file.close();
                String buffinString = new String( recipeDetailBuffer );
                JSONObject objectTotal = new JSONObject( buffinString );
                // getJSONArray throws JSONException when the key is missing or not an array, which
                // skips the rest of this block, so InternalDetail.json is not rewritten.
                rawDetails = objectTotal.getJSONArray( "RecipeDetailInfo" );

                //! Keep only samples whose temperature changed by at least 0.1
                double inTempLst = 0.0;
                // The first sample is always kept; after that a sample is kept only when it
                // differs by at least 0.1 from the last kept temperature. Example: 80.0, 80.05,
                // 80.12, 80.15 keeps 80.0 and 80.12, then compares 80.15 against 80.12 and drops
                // it.
                recipeDetails = new JSONArray();
                // The bound length()-1 stops before the final raw entry, so that entry never
                // reaches recipeDetails; a one-entry array gives an empty list.
                for( int iIndex = 0; iIndex < rawDetails.length()-1; iIndex++ ) {
                  if( iIndex == 0 ) {
                    JSONObject currentInfo = new JSONObject();
                    inTempLst = Double.parseDouble(
                            rawDetails.getJSONObject( iIndex ).getString( "InternalTemperature" ));
                    int timeStamp = rawDetails.getJSONObject( iIndex ).getInt( "TimeStamp" );
                    currentInfo.put(
                            "InternalTemperature",
                            rawDetails.getJSONObject( iIndex ).getString( "InternalTemperature" )
                    );
                    currentInfo.put("TimeStamp", timeStamp);
                    // recipeDetails is cleared before this loop, so loading again starts from an
                    // empty list.
                    recipeDetails.put( currentInfo );
                  }
                  else {
                    double inTemp = Double.parseDouble(rawDetails.getJSONObject( iIndex ).getString( "InternalTemperature" ));
                    // The comparison is against the last kept value, not the previous raw sample,
                    // so slow drift is still recorded once it totals 0.1.
                    if( inTemp - inTempLst < 0.1 && inTemp - inTempLst > -0.1 ) {
                      continue;
                    }
                    JSONObject currentInfo = new JSONObject();
                    int timeStamp = rawDetails.getJSONObject(iIndex).getInt("TimeStamp");
                    currentInfo.put(
                            "InternalTemperature",
                            rawDetails.getJSONObject(iIndex).getString("InternalTemperature")
                    );
                    currentInfo.put("TimeStamp", timeStamp);
                    recipeDetails.put(currentInfo);
                    // Only kept samples move the reference temperature forward.
                    inTempLst = inTemp;
                  }
                }
                // The thinned list is wrapped under the same RecipeDetailInfo key, so the reload
                // below parses it the same way as the download.
                JSONObject objectTotalInternal = new JSONObject();
                objectTotalInternal.put( "RecipeDetailInfo", recipeDetails );
                FileOutputStream fStream = new FileOutputStream( secondsRecipeInfo );
                fStream.write( objectTotalInternal.toString().getBytes());
                fStream.close();
              } catch( JSONException e ) {
                e.printStackTrace();
              } catch( FileNotFoundException e ) {
                e.printStackTrace();
              } catch( IOException e ) {
                e.printStackTrace();
              }
            }
            // Reloading from the file replaces recipeDetails with exactly what was written.
            if( !secondsRecipeInfo.exists() || secondsRecipeInfo.length() == 0 ) {
              //do nothing now.
            } else {
              // recipeDetails is rebuilt from InternalDetail.json even when no download or
              // thinning ran this time, so a thinned file left by an earlier load becomes the
              // sample source.
              byte[] tempTimeBuffer = new byte[ (int) secondsRecipeInfo.length() ];
              try {
                FileInputStream in = new FileInputStream(secondsRecipeInfo);
                in.read(tempTimeBuffer);
                in.close();
                String tempJSONString = new String(tempTimeBuffer);
                JSONObject tempObjectTotal = new JSONObject(tempJSONString);
                recipeDetails = tempObjectTotal.getJSONArray("RecipeDetailInfo");
                // Fresh estimator state: Status 0 starts the sequence, -1 values mark unset fields
                // and LatestCalculateTc starts at 0.0. Each completed load therefore restarts the
                // estimate and overwrites the state left by earlier clicks.
                JSONObject resultObj = new JSONObject();
                resultObj.put("Status", 0);
                resultObj.put("mPrevious", -1.0);
                resultObj.put("afaPrevious", -1.0);
                resultObj.put("TempPrevious", -1.0);
                resultObj.put("tRemainPrevious", -1);
                resultObj.put("tsPrevious", -1);
                resultObj.put("csi", -1.0);
                resultObj.put("mR40", -1.0);
                resultObj.put("mC40", -1.0);
                resultObj.put("Temp40", -1.0);
                resultObj.put("TempTpa", -1.0);
                resultObj.put("TimeStamp40", -1);
                resultObj.put("TimeStampTpa", -1);
                resultObj.put("tsRemain30", -1);
                resultObj.put("tRemain30", -1);
                resultObj.put("tsRemain40", -1);
                resultObj.put("tRemain40", -1);
                resultObj.put("tsRemainTpa", -1);
                resultObj.put("tRemainTpa", -1);
                resultObj.put("LatestCalculateTc", 0.0);
                FileOutputStream fStream = new FileOutputStream(tempFile);
                fStream.write(resultObj.toString().getBytes());
                fStream.close();
                // The field resets run on the UI thread, the same thread that reads them in the
                // calculate listener. The loaded message appears only after the state file write
                // succeeded.
                runOnUiThread( new Runnable() {
                  @Override
                  public void run() {
                    sampleIndex = 0;
                    countdownTarget = -1;
                    // Removing the flags lets the next calculate click reinitialise them to false
                    // for this key.
                    rampFlags.remove(recipeKey);
                    tpaFlags.remove(recipeKey);
                    statusText.setText("RecipeKey: " + recipeKey + " loaded." );
                  }
                });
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
        // The listener returns at once and the thread finishes later, so a calculate click made in
        // between still sees the previous samples and state.
        downloadThread.start();
      }
    });
    // Each click processes exactly one sample: read the state, estimate, write the state and the
    // log row, update the screen, then advance sampleIndex.
    calculateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick( View view ) {
        // mPrevious is the slope, in Celsius degrees per second, that gets logged; mStored is the
        // slope read from the state file, set only in status 4 and otherwise logged as 0.0.
        double mPrevious = 0.0;
        double mStored = 0.0;
        if( seedValue == -100 ) {
          seedValue = 34751922;
        }
        // -1 means this step made no estimate; returnRemainTimeAdjusted is a second, corrected
        // value that is only logged, never displayed.
        int returnRemainTime = -1;
        int returnRemainTimeAdjusted = -1;
        //! Get double of current temperature and time stamp
        String recipeKey = recipeKeyInput.getText().toString();
        File recipeFolder = getApplicationContext().getExternalFilesDir( recipeKey );
        File tempFile = new File( recipeFolder, "RemainTimeInfo_debug.json");
        double currentTemperature = -1.0;
        int currentTimeStamp = -1;
        // With no samples loaded the estimate is skipped entirely; the display still updates and
        // sampleIndex still increments.
        if( recipeDetails == null || recipeDetails.length() == 0 ) {
        } else {
          ArrayList<Integer> listReturn = new ArrayList<Integer>();
          // Flags default to false the first time a key is used after a load removed them.
          if( rampFlags.get(recipeKey) == null ) {
            rampFlags.put(recipeKey, false);
          }
          if( tpaFlags.get(recipeKey) == null ) {
            tpaFlags.put( recipeKey, false );
          }
          //! Read from lastData File
          if (tempFile.exists()) {
            byte[] tempTimeBuffer = new byte[(int) tempFile.length()];
            try {
              FileInputStream in = new FileInputStream(tempFile);
              in.read(tempTimeBuffer);
              in.close();
              String tempJSONString = new String(tempTimeBuffer);
              JSONObject tempObjectTotal = new JSONObject(tempJSONString);
              //! Get time stamp and temp of current sample
              currentTemperature = Double.parseDouble(
                      recipeDetails.getJSONObject(sampleIndex).getString("InternalTemperature")
              );
              currentTimeStamp = recipeDetails.getJSONObject(sampleIndex).getInt("TimeStamp");
              // 195F and 350F in Celsius: (195-32)*5/9 = 90.556 and (350-32)*5/9 = 176.667. Their
              // squared ratio, 8200.3/31211.1 = 0.26274, scales the estimates made in statuses 0
              // and 1.
              double f40Celsius = (195.0 - 32.0) * 5.0 / 9.0;
              double f90Celsius = (350.0 - 32.0) * 5.0 / 9.0;
              cookStatus = tempObjectTotal.getInt("Status");
              // latestTc starts as 195F in Celsius. In status 2 below 177F it is replaced by
              // LatestCalculateTc from the file, which holds a Fahrenheit reading.
              double latestTc = ( 195.0 - 32.0 ) * 5.0 / 9.0;
              // Current temperature in Celsius; the adjusted estimates compare it with latestTc.
              double currentTc = ( currentTemperature - 32.0 ) * 5.0 / 9.0;
              // Status 0 waits for 86F, which is (86-32)*5/9 = 30 C; below that no estimate is
              // made and the status stays 0.
              if( tempObjectTotal.getInt("Status") == 0 ) {
                if( currentTemperature < 86.0 ) {
                  returnRemainTime = -1;
                } else {
                  double currentMinusOne = currentTemperature - 1.0;
                  double currentMinusTwo = currentTemperature - 2.0;
                  int sampleTimeStamp =
                          recipeDetails.getJSONObject(sampleIndex).getInt("TimeStamp");
                  //! First, search the sample 1 degree lower
                  listReturn.clear();
                  // The returned index is where the crossing was found, so the 10-degree-lower
                  // search for that point starts there instead of at the current sample.
                  listReturn = findTimeStampAndIndex( currentMinusOne, recipeDetails, sampleIndex );
                  int TimeOneAgo = listReturn.get( 0 );
                  int index30 = listReturn.get( 1 );
                  //! Second, search the sample 2 degrees lower
                  listReturn.clear();
                  listReturn = findTimeStampAndIndex( currentMinusTwo, recipeDetails, sampleIndex );
                  int TimeTwoAgo = listReturn.get( 0 );
                  int indexTwoAgo = listReturn.get( 1 );
                  //! Then, get time stamps 10 degrees lower than each sample
                  int TimeStampA = findTimeStamp( currentTemperature - 10.0, recipeDetails, sampleIndex );
                  int TimeStampAOneAgo =
                          findTimeStamp( currentMinusOne - 10.0, recipeDetails, index30 );
                  int TimeStampATwoAgo =
                          findTimeStamp( currentMinusTwo - 10.0, recipeDetails, indexTwoAgo );
                  //! m is the slope from temp(F) vs time(s) curve
                  if( TimeStampA == -1 || TimeStampAOneAgo == -1 || TimeStampATwoAgo == -1 ) {
                    mPrevious = 0.0;  //Consider this too vague, stop calculate
                    returnRemainTime = -1;
                  } else {
                    Log.d( "TESTER-RT", "Timestamps: " + String.valueOf( sampleTimeStamp )
                    + "," + String.valueOf( TimeStampA ) + "," + String.valueOf( TimeOneAgo )
                    + "," + String.valueOf( TimeStampAOneAgo ) + "," + String.valueOf( TimeTwoAgo )
                    + "," + String.valueOf( TimeStampATwoAgo ) );
                    // 5.5556 is 10F expressed in Celsius degrees (10/1.8), so each term is Celsius
                    // rise per second over the last 10F, ending at the current, 1-degree-lower and
                    // 2-degree-lower points. Example: spans of 200, 210 and 190 s give 0.02778,
                    // 0.02646 and 0.02924, averaging 0.02782.
                    double averageM = (
                            ( 5.555555555555555 / ( sampleTimeStamp - TimeStampA ))
                            + ( 5.555555555555555 / ( TimeOneAgo - TimeStampAOneAgo )) +
                            ( 5.555555555555555 / ( TimeTwoAgo - TimeStampATwoAgo ))
                            ) / 3.0;
                    Log.d( "TESTER-RT","mR30: " + averageM );
                    // Estimate in seconds: 7 * 0.26274 / averageM * 60. With averageM 0.02778 that
                    // is 1.8392/0.02778*60, about 3972 s; the int cast truncates.
                    returnRemainTime = (
                            int ) ( 7.0 * f40Celsius * f40Celsius / ( f90Celsius * f90Celsius) / averageM * 60.0
                    );  //This is second value
                    // Scales by (90.556-40)/(90.556-30) = 0.8349, so 3972 becomes 3316.
                    returnRemainTimeAdjusted = (
                            int ) ( returnRemainTime * ( f40Celsius - 40.0 ) / ( f40Celsius - 30.0 ));
                    // Status 1 makes later clicks wait for 104F; tsRemain30 is the absolute stamp
                    // at which this estimate would end.
                    tempObjectTotal.put( "Status", 1 );
                    tempObjectTotal.put( "tRemain30", returnRemainTime );
                    tempObjectTotal.put( "tsRemain30", currentTimeStamp + returnRemainTime );
                  }
                }
              } else if( tempObjectTotal.getInt("Status") == 1 ) {
                if( currentTemperature < 104.0 ) {
                  returnRemainTime = -1;
                } else {
                  double currentMinusOne = currentTemperature - 1.0;
                  double currentMinusTwo = currentTemperature - 2.0;
                  //! First, search the sample 1 degree lower
                  listReturn.clear();
                  listReturn = findTimeStampAndIndex( currentMinusOne, recipeDetails, sampleIndex );
                  int TimeOneAgo = listReturn.get( 0 );
                  int index30 = listReturn.get( 1 );
                  //! Second, search the sample 2 degrees lower
                  listReturn.clear();
                  listReturn = findTimeStampAndIndex( currentMinusTwo, recipeDetails, sampleIndex );
                  int TimeTwoAgo = listReturn.get( 0 );
                  int indexTwoAgo = listReturn.get( 1 );
                  //! Then, get time stamps 10 degrees lower than each sample
                  int TimeStampA = findTimeStamp( currentTemperature - 10.0, recipeDetails, sampleIndex );
                  int TimeStampAOneAgo =
                          findTimeStamp( currentMinusOne - 10.0, recipeDetails, index30 );
                  int TimeStampATwoAgo =
                          findTimeStamp( currentMinusTwo - 10.0, recipeDetails, indexTwoAgo );
                  //! m is the slope from temp(F) vs time(s) curve
                  if( TimeStampA == -1 || TimeStampAOneAgo == -1 || TimeStampATwoAgo == -1 ) {
                    mPrevious = 0.0;  //Consider this too vague, stop calculate
                    returnRemainTime = -1;
                  } else {
                    // mCurrent is the slope over the last 10F ending at the current sample; stored
                    // as mC40, it is the reference that statuses 2 and 3 compare later slopes
                    // against.
                    double mCurrent = 5.555555555555555 / ( currentTimeStamp - TimeStampA );
                    double averageM = (
                            mCurrent
                                    + ( 5.555555555555555 / ( TimeOneAgo - TimeStampAOneAgo )) +
                                    ( 5.555555555555555 / ( TimeTwoAgo - TimeStampATwoAgo ))
                    ) / 3.0;
                    // Same form as status 0 with factor 6: 6 * 0.26274 = 1.5764, so averageM
                    // 0.02778 gives about 3405 s.
                    returnRemainTime = ( int )(
                            6.0 * f40Celsius * f40Celsius
                                    / f90Celsius / f90Celsius / averageM * 60.0
                    );  //This is second value
                    int tRemain1 = returnRemainTime;
                    int tTimeStamp1 = currentTimeStamp + tRemain1;
                    double tTemp = ( currentTemperature - 32.0 ) *5.0/9.0;
                    // Corrects with the current temperature in Celsius: at 104F (40 C) the factor
                    // is (90.556-40-2)/(90.556-40) = 0.9604, so 3405 becomes 3270.
                    returnRemainTimeAdjusted = ( int )( returnRemainTime * ( f40Celsius - tTemp - 2.0 ) / ( f40Celsius - tTemp ) );
                    // Status 2 begins; Temp40, TimeStamp40 and tRemain40 anchor the interpolation
                    // used if status 3 is reached.
                    tempObjectTotal.put( "Status", 2 );
                    tempObjectTotal.put( "mPrevious", mCurrent );
                    tempObjectTotal.put( "TempPrevious", currentTemperature );
                    tempObjectTotal.put( "tRemainPrevious", returnRemainTime );
                    tempObjectTotal.put( "tsPrevious", currentTimeStamp );
                    // csi = (0.26274 - 6*averageM)/10; with averageM 0.02778 that is
                    // (0.26274-0.16667)/10 = 0.00961.
                    tempObjectTotal.put( "csi",
                            (( f40Celsius * f40Celsius ) / ( f90Celsius * f90Celsius ) - 6.0 * averageM ) / 10.0 );
                    tempObjectTotal.put( "mR40", averageM );
                    tempObjectTotal.put( "mC40", mCurrent );
                    tempObjectTotal.put( "Temp40", currentTemperature );
                    tempObjectTotal.put( "TimeStamp40", currentTimeStamp );
                    tempObjectTotal.put( "tRemain40", returnRemainTime );
                  }
                }
              } else if( tempObjectTotal.getInt("Status") == 2 ) {
                // Stamp where the curve was 10F lower, used for the slope below 177F; -1 when no
                // such crossing lies at or before the current sample.
                int currentMinusTen = findTimeStamp( currentTemperature - 10.0, recipeDetails, sampleIndex );
                if( currentTemperature >= 195.0 - 18.0 ) {
                  double currentMinusOne = currentTemperature - 1.0;
                  double currentMinusTwo = currentTemperature - 2.0;
                  double currentMinusThree = currentTemperature - 3.0;
                  //! First, search the sample 1 degree lower
                  listReturn.clear();
                  listReturn = findTimeStampAndIndex( currentMinusOne, recipeDetails, sampleIndex );
                  int TimeOneAgo = listReturn.get( 0 );
                  int indexPrev1 = listReturn.get( 1 );
                  //! Second, search the sample 2 degrees lower
                  listReturn.clear();
                  listReturn = findTimeStampAndIndex( currentMinusTwo, recipeDetails, sampleIndex );
                  int TimeTwoAgo = listReturn.get( 0 );
                  int indexPrev2 = listReturn.get( 1 );
                  //! Third, search the sample 3 degrees lower
                  listReturn.clear();
                  listReturn = findTimeStampAndIndex( currentMinusThree, recipeDetails, sampleIndex );
                  int TimeThreeAgo = listReturn.get( 0 );
                  int indexPrev3 = listReturn.get( 1 );
                  //! Then, get time stamps 4 degrees lower than each sample
                  int TimeStampA = findTimeStamp( currentTemperature - 4.0, recipeDetails, sampleIndex );
                  int TimeStampAOneAgo =
                          findTimeStamp( currentMinusOne - 4.0, recipeDetails, indexPrev1 );
                  int TimeStampATwoAgo =
                          findTimeStamp( currentMinusTwo - 4.0, recipeDetails, indexPrev2 );
                  int TimeStampAThreeAgo =
                          findTimeStamp( currentMinusThree - 4.0, recipeDetails, indexPrev3 );
                  if( TimeStampA == -1 || TimeStampAOneAgo == -1 || TimeStampATwoAgo == -1 || TimeStampAThreeAgo == -1 ) {
                    mPrevious = 0.0;  //Consider this too vague, stop calculate
                    returnRemainTime = -1;
                  } else {
                    //! m is the slope from temp(F) vs time(s) curve
                    mPrevious = 2.2222222222222223 / ( currentTimeStamp - TimeStampA );
                    double mOneAgoPrevious = 2.2222222222222223 / ( TimeOneAgo - TimeStampAOneAgo );
                    double mTwoAgoPrevious = 2.2222222222222223 / ( TimeTwoAgo - TimeStampATwoAgo );
                    double mThreeAgoPrevious = 2.2222222222222223 / ( TimeThreeAgo - TimeStampAThreeAgo );
                    // Each delta is how much the slope changed from one look-back point to the
                    // next older one; a positive delta means the older slope was larger, so
                    // heating is slowing.
                    double deltaOneAgo = mOneAgoPrevious - mPrevious;
                    double deltaTwoAgo = mTwoAgoPrevious - mOneAgoPrevious;
                    double deltaThreeAgo = mThreeAgoPrevious - mTwoAgoPrevious;
                    //! Halve slope changes that are large compared to the slopes themselves
                    if( Math.abs( deltaOneAgo ) < ( mPrevious * 0.4 ) &&
                            Math.abs( deltaOneAgo ) < ( mOneAgoPrevious * 0.4 ) ) {
                    } else {
                      deltaOneAgo /= 2.0;
                    }
                    if( Math.abs( deltaTwoAgo ) < ( mOneAgoPrevious * 0.4 ) &&
                            Math.abs( deltaTwoAgo ) < ( mTwoAgoPrevious * 0.4 ) ) {
                    } else {
                      deltaTwoAgo /= 2.0;
                    }
                    if( Math.abs( deltaThreeAgo ) < ( mTwoAgoPrevious * 0.4 ) &&
                            Math.abs( deltaThreeAgo ) < ( mThreeAgoPrevious * 0.4 ) ) {
                    } else {
                      deltaThreeAgo /= 2.0;
                    }
                    // deltaC is the average change per degree step; subtracting it extends the
                    // current slope one more step along that trend.
                    double deltaC = ( deltaOneAgo
                            + deltaTwoAgo
                            + deltaThreeAgo ) / 3.0;
                    // The correction is applied only if the slope stays positive; otherwise the
                    // uncorrected slope is kept.
                    if( mPrevious - deltaC > 0.0 ) {
                      mPrevious -= deltaC;
                    }
                    // Reached only when the uncorrected slope was not positive, since a positive
                    // slope is either kept or reduced to a value still above zero.
                    if( mPrevious <= 0.0 ) {
                      returnRemainTime = -1;
                      returnRemainTimeAdjusted = -1;
                    } else {
                      // Status 4 is entered once a positive slope is found above 177F; no branch
                      // moves the status out of 4.
                      tempObjectTotal.put( "Status", 4 );
                      tempObjectTotal.put( "mPrevious", mPrevious );
                      //! Then, return the value needed
                      returnRemainTime = (int)( 0.5555555555555556 * ( 195.0 - currentTemperature ) / mPrevious );
                      // latestTc is still 90.556 here. At 180F, currentTc is 82.22 and the factor
                      // is (90.556-82.22-2)/(90.556-82.22) = 0.76, so 416 becomes 316.
                      returnRemainTimeAdjusted = ( int )(
                              returnRemainTime * ( latestTc - currentTc - 2.0 ) / ( latestTc - currentTc ));
                      // On this path the adjusted estimate never drops below 60 s.
                      if( returnRemainTimeAdjusted < 60 ) {
                        returnRemainTimeAdjusted = 60;
                      }
                    }
                  }
                } else {
                  if( currentMinusTen == -1 ) {
                    mPrevious = 0.0;  //Consider this too vague, stop calculate
                    returnRemainTime = -1;

                  } else {
                    // Slope over the last 10F ending at the current sample, compared with mC40
                    // from status 1; a ratio of 0.8 or less counts as a slow-down. Example: mC40
                    // 0.0278 and mRecord 0.02 give 0.72.
                    double mRecord = 5.555555555555555 / ( currentTimeStamp - currentMinusTen );
                    double mR40 = tempObjectTotal.getDouble( "mC40" );
                    int tRemain40 = tempObjectTotal.getInt( "tRemain40" );
                    // LatestCalculateTc holds a Fahrenheit reading and is 0.0 after a load, so the
                    // first refresh check below in status 2 passes for any temperature of 4F or
                    // more.
                    latestTc = tempObjectTotal.getDouble( "LatestCalculateTc" );
                    if( mRecord / mR40 <= 0.8 ) {
                      // A single slow-down only sets the flag; the status changes when the next
                      // step also shows one.
                      if( rampFlags.get(recipeKey) == true ) {
                        //! Second slow-down in a row: switch to status 3
                        tempObjectTotal.put( "Status", 3 );
                        currentTc = ( currentTemperature - 32.0 ) * 5.0 / 9.0;
                        // initTemp and initStamp are the 104F point recorded when status 2 began,
                        // in Celsius and seconds.
                        double initTemp = ( tempObjectTotal.getDouble( "Temp40" ) - 32.0 ) * 5.0/9.0;
                        int initStamp = tempObjectTotal.getInt( "TimeStamp40" );
                        // Extrapolates the time to 195F from the heating since initStamp, adds
                        // tRemain40 scaled by the Celsius distance left, then halves the sum.
                        // Example: 40 C at 1000 s, now 150F (65.56 C) at 1600 s, tRemain40 3405:
                        // 600*50.556/25.556 - 600 + 3405*25/50.556 = 587 + 1684 = 2271, halved to
                        // 1135.
                        double returnTMP = ( currentTimeStamp - initStamp ) *
                                ( f40Celsius - initTemp ) / (
                                        currentTc - initTemp)
                                - ( currentTimeStamp - initStamp )
                                + tRemain40 * ( f40Celsius - currentTc ) / ( f40Celsius - initTemp );
                        returnRemainTime = ( int ) ( returnTMP * 0.5 );
                        // The adjusted value is one minute per Celsius degree left, plus one
                        // minute: at 65.56 C, (25+1)*60 = 1560.
                        returnRemainTimeAdjusted = ( int )( ( f40Celsius - currentTc + 1.0 ) * 60.0 );
                        tempObjectTotal.put( "tRemainTpa", returnRemainTime );
                        tempObjectTotal.put( "TimestampTpa", currentTimeStamp );
                        tempObjectTotal.put( "TempTpa", currentTemperature );
                        tempObjectTotal.put( "mPrevious", mRecord );
                        tempObjectTotal.put( "LatestCalculateTc", currentTemperature );
                        // The flag is cleared, so its next use counts consecutive slow-downs again
                        // from zero.
                        rampFlags.put(recipeKey, false);
                      } else {
                        returnRemainTime = -1;
                        returnRemainTimeAdjusted = -1;
                        // Without a new estimate, the adjusted value is refreshed only after each
                        // 4F rise since the last refresh, by scaling tRemain40 with the Celsius
                        // distance left.
                        if( currentTemperature >= 4.0 + latestTc ) {
                          currentTc = ( currentTemperature - 32.0 ) * 5.0 / 9.0;
                          returnRemainTimeAdjusted = ( int )( tRemain40 * ( f40Celsius - currentTc - 2.0 ) / ( f40Celsius - currentTc ));
                          tempObjectTotal.put( "LatestCalculateTc", currentTemperature );
                        }
                        tempObjectTotal.put( "mPrevious", mRecord );
                        tempObjectTotal.put( "TempPrevious", currentTemperature );
                        // Arms the second-step check for the next click.
                        rampFlags.put(recipeKey, true);
                      }
                    } else {  //! not going into remain condition
                      returnRemainTime = -1;
                      returnRemainTimeAdjusted = -1;
                      if( currentTemperature >= 4.0 + latestTc ) {
                        currentTc = ( currentTemperature - 32.0 ) * 5.0 / 9.0;
                        returnRemainTimeAdjusted = ( int )( tRemain40 * ( f40Celsius - currentTc - 2.0 ) / ( f40Celsius - currentTc ));
                        tempObjectTotal.put( "LatestCalculateTc", currentTemperature );
                      }
                      tempObjectTotal.put( "mPrevious", mRecord );
                      tempObjectTotal.put( "TempPrevious", currentTemperature );
                      // A step without a slow-down clears the flag, so only consecutive slow-downs
                      // count.
                      rampFlags.put(recipeKey, false);
                    }
                  }
                }
              } else if( tempObjectTotal.getInt("Status") == 3 ) {
                int currentMinusTen = findTimeStamp( currentTemperature - 10.0, recipeDetails, sampleIndex );
                double mRecord = 5.555555555555555 / ( currentTimeStamp - currentMinusTen );
                if( currentTemperature >= 195.0 - 18.0 ) {
                  double currentMinusOne = currentTemperature - 1.0;
                  double currentMinusTwo = currentTemperature - 2.0;
                  double currentMinusThree = currentTemperature - 3.0;
                  //! First, search the sample 1 degree lower
                  listReturn.clear();
                  listReturn = findTimeStampAndIndex( currentMinusOne, recipeDetails, sampleIndex );
                  int TimeOneAgo = listReturn.get( 0 );
                  int indexPrev1 = listReturn.get( 1 );
                  //! Second, search the sample 2 degrees lower
                  listReturn.clear();
                  listReturn = findTimeStampAndIndex( currentMinusTwo, recipeDetails, sampleIndex );
                  int TimeTwoAgo = listReturn.get( 0 );
                  int indexPrev2 = listReturn.get( 1 );
                  //! Third, search the sample 3 degrees lower
                  listReturn.clear();
                  listReturn = findTimeStampAndIndex( currentMinusThree, recipeDetails, sampleIndex );
                  int TimeThreeAgo = listReturn.get( 0 );
                  int indexPrev3 = listReturn.get( 1 );
                  //! Then, get time stamps 4 degrees lower than each sample
                  int TimeStampA = findTimeStamp( currentTemperature - 4.0, recipeDetails, sampleIndex );
                  int TimeStampAOneAgo =
                          findTimeStamp( currentMinusOne - 4.0, recipeDetails, indexPrev1 );
                  int TimeStampATwoAgo =
                          findTimeStamp( currentMinusTwo - 4.0, recipeDetails, indexPrev2 );
                  int TimeStampAThreeAgo =
                          findTimeStamp( currentMinusThree - 4.0, recipeDetails, indexPrev3 );
                  if( TimeStampA == -1 || TimeStampAOneAgo == -1 || TimeStampATwoAgo == -1 || TimeStampAThreeAgo == -1 ) {
                    mPrevious = 0.0;  //Consider this too vague, stop calculate
                    returnRemainTime = -1;
                  } else {
                    //! m is the slope from temp(F) vs time(s) curve
                    mPrevious = 2.2222222222222223 / ( currentTimeStamp - TimeStampA );
                    double mOneAgoPrevious = 2.2222222222222223 / ( TimeOneAgo - TimeStampAOneAgo );
                    double mTwoAgoPrevious = 2.2222222222222223 / ( TimeTwoAgo - TimeStampATwoAgo );
                    double mThreeAgoPrevious = 2.2222222222222223 / ( TimeThreeAgo - TimeStampAThreeAgo );
                    double deltaOneAgo = mOneAgoPrevious - mPrevious;
                    double deltaTwoAgo = mTwoAgoPrevious - mOneAgoPrevious;
                    double deltaThreeAgo = mThreeAgoPrevious - mTwoAgoPrevious;
                    if( Math.abs( deltaOneAgo ) < ( mPrevious * 0.4 ) &&
                            Math.abs( deltaOneAgo ) < ( mOneAgoPrevious * 0.4 ) ) {
                    } else {
                      deltaOneAgo /= 2.0;
                    }
                    if( Math.abs( deltaTwoAgo ) < ( mOneAgoPrevious * 0.4 ) &&
                            Math.abs( deltaTwoAgo ) < ( mTwoAgoPrevious * 0.4 ) ) {
                    } else {
                      deltaTwoAgo /= 2.0;
                    }
                    if( Math.abs( deltaThreeAgo ) < ( mTwoAgoPrevious * 0.4 ) &&
                            Math.abs( deltaThreeAgo ) < ( mThreeAgoPrevious * 0.4 ) ) {
                    } else {
                      deltaThreeAgo /= 2.0;
                    }
                    double deltaC = ( deltaOneAgo
                            + deltaTwoAgo
                            + deltaThreeAgo ) / 3.0;
                    if( mPrevious - deltaC > 0.0 ) {
                      mPrevious -= deltaC;
                    }
                    if( mPrevious <= 0.0 ) {
                      returnRemainTime = -1;
                    } else {
                      tempObjectTotal.put( "Status", 4 );
                      tempObjectTotal.put( "mPrevious", mPrevious );
                      //! Then, return the value needed
                      returnRemainTime = (int)( 0.5555555555555556 * ( 195.0 - currentTemperature ) / mPrevious );
                      // currentTc was set from the current sample at the top of the step and
                      // latestTc is 90.556, so this is the same correction as in status 2.
                      returnRemainTimeAdjusted = ( int )(
                              returnRemainTime * ( latestTc - currentTc - 2.0 ) / ( latestTc - currentTc ));
                      if( returnRemainTimeAdjusted < 60 ) {
                        returnRemainTimeAdjusted = 60;
                      }
                    }
                  }
                } else {
                  if( currentMinusTen == -1 ) {
                    mPrevious = 0.0;  //Consider this too vague, stop calculate
                    returnRemainTime = -1;
                  } else {
                    // A stricter test than in status 2: the 10F slope must be 20% or less of mC40.
                    double mTpaPre = tempObjectTotal.getDouble( "mC40" );
                    if( mRecord / mTpaPre <= 0.2 ) {
                      //! Second slow-down in a row: recalculate the slope
                      if( tpaFlags.get(recipeKey) == true ) {
                        // On a second steep slow-down in a row, the 4-degree slope method runs
                        // even below 177F, and a positive result moves the state to status 4.
                        double currentMinusOne = currentTemperature - 1.0;
                        double currentMinusTwo = currentTemperature - 2.0;
                        double currentMinusThree = currentTemperature - 3.0;
                        //! First, search the sample 1 degree lower
                        listReturn.clear();
                        listReturn = findTimeStampAndIndex( currentMinusOne, recipeDetails, sampleIndex );
                        int TimeOneAgo = listReturn.get( 0 );
                        int indexPrev1 = listReturn.get( 1 );
                        //! Second, search the sample 2 degrees lower
                        listReturn.clear();
                        listReturn = findTimeStampAndIndex( currentMinusTwo, recipeDetails, sampleIndex );
                        int TimeTwoAgo = listReturn.get( 0 );
                        int indexPrev2 = listReturn.get( 1 );
                        //! Third, search the sample 3 degrees lower
                        listReturn.clear();
                        listReturn = findTimeStampAndIndex( currentMinusThree, recipeDetails, sampleIndex );
                        int TimeThreeAgo = listReturn.get( 0 );
                        int indexPrev3 = listReturn.get( 1 );
                        //! Then, get time stamps 4 degrees lower than each sample
                        int TimeStampA = findTimeStamp( currentTemperature - 4.0, recipeDetails, sampleIndex );
                        int TimeStampAOneAgo =
                                findTimeStamp( currentMinusOne - 4.0, recipeDetails, indexPrev1 );
                        int TimeStampATwoAgo =
                                findTimeStamp( currentMinusTwo - 4.0, recipeDetails, indexPrev2 );
                        int TimeStampAThreeAgo =
                                findTimeStamp( currentMinusThree - 4.0, recipeDetails, indexPrev3 );
                        if( TimeStampA == -1 || TimeStampAOneAgo == -1 || TimeStampATwoAgo == -1 || TimeStampAThreeAgo == -1 ) {
                          mPrevious = 0.0;  //Consider this too vague, stop calculate
                          returnRemainTime = -1;
                        } else {
                          //! m is the slope from temp(F) vs time(s) curve
                          mPrevious = 2.2222222222222223 / ( currentTimeStamp - TimeStampA );
                          double mOneAgoPrevious = 2.2222222222222223 / ( TimeOneAgo - TimeStampAOneAgo );
                          double mTwoAgoPrevious = 2.2222222222222223 / ( TimeTwoAgo - TimeStampATwoAgo );
                          double mThreeAgoPrevious = 2.2222222222222223 / ( TimeThreeAgo - TimeStampAThreeAgo );
                          double deltaOneAgo = mOneAgoPrevious - mPrevious;
                          double deltaTwoAgo = mTwoAgoPrevious - mOneAgoPrevious;
                          double deltaThreeAgo = mThreeAgoPrevious - mTwoAgoPrevious;
                          if( Math.abs( deltaOneAgo ) < ( mPrevious * 0.4 ) &&
                                  Math.abs( deltaOneAgo ) < ( mOneAgoPrevious * 0.4 ) ) {
                          } else {
                            deltaOneAgo /= 2.0;
                          }
                          if( Math.abs( deltaTwoAgo ) < ( mOneAgoPrevious * 0.4 ) &&
                                  Math.abs( deltaTwoAgo ) < ( mTwoAgoPrevious * 0.4 ) ) {
                          } else {
                            deltaTwoAgo /= 2.0;
                          }
                          if( Math.abs( deltaThreeAgo ) < ( mTwoAgoPrevious * 0.4 ) &&
                                  Math.abs( deltaThreeAgo ) < ( mThreeAgoPrevious * 0.4 ) ) {
                          } else {
                            deltaThreeAgo /= 2.0;
                          }
                          double deltaC = ( deltaOneAgo
                                  + deltaTwoAgo
                                  + deltaThreeAgo ) / 3.0;
                          if( mPrevious - deltaC > 0.0 ) {
                            mPrevious -= deltaC;
                          }
                          if( mPrevious <= 0.0 ) {
                            returnRemainTime = -1;
                          } else {
                            tempObjectTotal.put( "Status", 4 );
                            tempObjectTotal.put( "mPrevious", mPrevious );
                            //! Then, return the value needed
                            returnRemainTime = (int)( 0.5555555555555556 * ( 195.0 - currentTemperature ) / mPrevious );
                            returnRemainTimeAdjusted = ( int )(
                                    returnRemainTime * ( latestTc - currentTc - 2.0 ) / ( latestTc - currentTc ));
                            if( returnRemainTimeAdjusted < 60 ) {
                              returnRemainTimeAdjusted = 60;
                            }
                            // The flag is cleared only on the path that enters status 4.
                            tpaFlags.put( recipeKey, false );
                          }
                        }
                      } else {
                        // First steep slow-down: the status stays, the interpolated estimate is
                        // refreshed on each 2F rise and the flag is armed.
                        double lastCalculated = tempObjectTotal.getDouble( "LatestCalculateTc" );
                        int lastReturnTpa = tempObjectTotal.getInt( "tRemainTpa" );
                        double lastTpa = tempObjectTotal.getDouble( "TempTpa" );
                        lastTpa = ( lastTpa - 32.0 ) * 5.0 / 9.0;
                        int lastStampTpa = tempObjectTotal.getInt( "TimestampTpa" );
                        // LatestCalculateTc holds the Fahrenheit reading of the last refresh, so
                        // the estimate is redone after each 2F rise.
                        if( currentTemperature >= lastCalculated + 2.0 ) {
                          currentTc = ( currentTemperature - 32.0 ) * 5.0 / 9.0;
                          // Scales the last estimate by the Celsius distance left from the
                          // status-3 start point, adds the time extrapolated since that point, and
                          // halves the sum. Example: 1135 at 65.56 C, now 70 C 300 s later:
                          // 1135*20.556/25 + (300*25/4.444 - 300) = 933 + 1388 = 2321, halved to
                          // 1160.
                          double returnTpa = lastReturnTpa * ( f40Celsius - currentTc ) / ( f40Celsius - lastTpa ) +
                                  (( currentTimeStamp - lastStampTpa ) * ( f40Celsius - lastTpa ) / ( currentTc - lastTpa ) -
                                  ( currentTimeStamp - lastStampTpa ));
                          returnRemainTime = ( int ) ( returnTpa * 0.5 );
                          returnRemainTimeAdjusted = ( int )(( f40Celsius - currentTc + 1.0 ) * 60.0 );
                          tempObjectTotal.put( "LatestCalculateTc", currentTemperature );
                        }
                        tpaFlags.put(recipeKey, true);
                      }
                    } else {
                      // No steep slow-down: the same 2F refresh of the interpolated estimate runs,
                      // and the flag is cleared so that only consecutive checks count.
                      double lastTpa = tempObjectTotal.getDouble( "LatestCalculateTc" );
                      int lastReturnTpa = tempObjectTotal.getInt( "tRemainTpa" );
                      double tRealTpa = tempObjectTotal.getDouble( "TempTpa" );
                      tRealTpa = ( tRealTpa - 32.0 ) * 5.0 / 9.0;
                      int lastStampTpa = tempObjectTotal.getInt( "TimestampTpa" );
                      if( currentTemperature >= lastTpa + 2.0 ) {
                        currentTc = ( currentTemperature - 32.0 ) * 5.0 / 9.0;
                        double returnTpa = lastReturnTpa * ( f40Celsius - currentTc ) / ( f40Celsius - tRealTpa ) +
                                (( currentTimeStamp - lastStampTpa ) * ( f40Celsius - tRealTpa ) / ( currentTc - tRealTpa ) -
                                ( currentTimeStamp - lastStampTpa ));
                        returnRemainTime = ( int ) ( returnTpa * 0.5 );
                        returnRemainTimeAdjusted = ( int )(( f40Celsius - currentTc + 1.0 ) * 60.0 );
                        tempObjectTotal.put( "LatestCalculateTc", currentTemperature );
                      }
                      tpaFlags.put(recipeKey, false);
                    }
                  }
                }
              } else if( tempObjectTotal.getInt("Status") == 4 ) {
                double currentMinusOne = currentTemperature - 1.0;
                double currentMinusTwo = currentTemperature - 2.0;
                double currentMinusThree = currentTemperature - 3.0;
                //! First, search the sample 1 degree lower
                listReturn.clear();
                listReturn = findTimeStampAndIndex( currentMinusOne, recipeDetails, sampleIndex );
                int TimeOneAgo = listReturn.get( 0 );
                int indexPrev1 = listReturn.get( 1 );
                //! Second, search the sample 2 degrees lower
                listReturn.clear();
                listReturn = findTimeStampAndIndex( currentMinusTwo, recipeDetails, sampleIndex );
                int TimeTwoAgo = listReturn.get( 0 );
                int indexPrev2 = listReturn.get( 1 );
                //! Third, search the sample 3 degrees lower
                listReturn.clear();
                listReturn = findTimeStampAndIndex( currentMinusThree, recipeDetails, sampleIndex );
                int TimeThreeAgo = listReturn.get( 0 );
                int indexPrev3 = listReturn.get( 1 );
                //! Then, get time stamps 4 degrees lower than each sample
                int TimeStampA = findTimeStamp( currentTemperature - 4.0, recipeDetails, sampleIndex );
                int TimeStampAOneAgo =
                        findTimeStamp( currentMinusOne - 4.0, recipeDetails, indexPrev1 );
                int TimeStampATwoAgo =
                        findTimeStamp( currentMinusTwo - 4.0, recipeDetails, indexPrev2 );
                int TimeStampAThreeAgo =
                        findTimeStamp( currentMinusThree - 4.0, recipeDetails, indexPrev3 );
                // When a look-back fails, mPrevious stays 0, no estimate is returned and the
                // stored slope is left unchanged.
                if( TimeStampA == -1 || TimeStampAOneAgo == -1 || TimeStampATwoAgo == -1 ||
                        TimeStampAThreeAgo == -1 ) {
                  mPrevious = 0.0;  //Consider this too vague, stop calculate
                  returnRemainTime = -1;
                } else {
                  //! m is the slope from temp(F) vs time(s) curve
                  mPrevious = 2.2222222222222223 / ( currentTimeStamp - TimeStampA );
                  double mOneAgoPrevious = 2.2222222222222223 / ( TimeOneAgo - TimeStampAOneAgo );
                  double mTwoAgoPrevious = 2.2222222222222223 / ( TimeTwoAgo - TimeStampATwoAgo );
                  double mThreeAgoPrevious = 2.2222222222222223 / ( TimeThreeAgo - TimeStampAThreeAgo );
                  double deltaOneAgo = mOneAgoPrevious - mPrevious;
                  double deltaTwoAgo = mTwoAgoPrevious - mOneAgoPrevious;
                  double deltaThreeAgo = mThreeAgoPrevious - mTwoAgoPrevious;
                  if( Math.abs( deltaOneAgo ) < ( mPrevious * 0.4 ) &&
                          Math.abs( deltaOneAgo ) < ( mOneAgoPrevious * 0.4 ) ) {
                  } else {
                    deltaOneAgo /= 2.0;
                  }
                  if( Math.abs( deltaTwoAgo ) < ( mOneAgoPrevious * 0.4 ) &&
                          Math.abs( deltaTwoAgo ) < ( mTwoAgoPrevious * 0.4 ) ) {
                  } else {
                    deltaTwoAgo /= 2.0;
                  }
                  if( Math.abs( deltaThreeAgo ) < ( mTwoAgoPrevious * 0.4 ) &&
                          Math.abs( deltaThreeAgo ) < ( mThreeAgoPrevious * 0.4 ) ) {
                  } else {
                    deltaThreeAgo /= 2.0;
                  }
                  double deltaC = ( deltaOneAgo
                          + deltaTwoAgo
                          + deltaThreeAgo ) / 3.0;
                  // Slope saved by the previous step; it is also logged as mStored.
                  mStored = tempObjectTotal.getDouble( "mPrevious" );
                  if( mPrevious - deltaC > 0.0 ) {
                    mPrevious -= deltaC;
                  }
                  //! Smooth the new slope with the stored one
                  if( mStored > 0.0 ) {
                    // Blending against the stored slope s: a non-positive new slope falls back to
                    // s, one below 0.6*s is averaged with s, one from 0.6*s up to s is kept, and
                    // one above s is averaged. Example with s 0.02: 0.01 gives 0.015, 0.015 stays,
                    // 0.03 gives 0.025.
                    if( mPrevious <= 0.0 ) {
                      mPrevious = mStored;
                    } else if( mPrevious < ( 0.6 * mStored ) ) {
                      mPrevious = ( mStored + mPrevious ) / 2.0;
                    } else if( mPrevious <= mStored ) {
                      //then we take current value
                    } else {
                      mPrevious = ( mStored + mPrevious ) / 2.0;
                    }
                  }
                  tempObjectTotal.put( "mPrevious", mPrevious );
                }
                //! Then, return the value needed
                if( mPrevious > 0.0 ) {
                  // Same distance-over-slope form as on entry to status 4; latestTc is 90.556 here
                  // because this branch never reloads it.
                  returnRemainTime = ( int ) ( 0.5555555555555556 * ( 195.0 - currentTemperature ) / mPrevious );
                  returnRemainTimeAdjusted = ( int )(
                          returnRemainTime * ( latestTc - currentTc - 2.0 ) / ( latestTc - currentTc ));
                  if (returnRemainTimeAdjusted < 60) {
                    returnRemainTimeAdjusted = 60;
                  }
                }
                else {
                  returnRemainTime = -1;
                }
              }
              else {
                returnRemainTime = -1;
                returnRemainTimeAdjusted = -1;
              }
              //! Save the state and append the result to the cook log
              FileOutputStream fStream = new FileOutputStream( tempFile );
              fStream.write( tempObjectTotal.toString().getBytes() );
              fStream.close();
              // One CSV row per computed step: time stamp, temperature to one decimal, estimate,
              // adjusted estimate, then the stored and current slopes to six decimals.
              appendCookLog(
                      currentTimeStamp + ","
                              + String.format( "%.1f", currentTemperature) + ","
                              + String.format( "%d", returnRemainTime) + ","
                              + String.format( "%d", returnRemainTimeAdjusted) + ","
                              + String.format( "%.6f", mStored ) + ","
                              + String.format( "%.6f", mPrevious ) ,
                      recipeKey
              );
            } catch (JSONException e) {
              // A JSONException, including one from a sampleIndex past the end of the samples,
              // skips the save and the log row for this step; the display below still runs.
              e.printStackTrace();
            } catch (FileNotFoundException e) {
              e.printStackTrace();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        // A -1 result keeps the previous countdown target, so the screen shows the seconds left to
        // that target as of the current sample's time stamp.
        final String remainTime;
        if( returnRemainTime == -1 ) {
          if( countdownTarget == -1) {
            remainTime = "Countdown from initial remaining time.";
          } else {
            // Example: target 4972 and current stamp 1200 show 3772 seconds.
            remainTime = ( countdownTarget - currentTimeStamp ) + " seconds.";
          }
        } else {
          // A new estimate resets the target, so the text shows returnRemainTime itself.
          countdownTarget = currentTimeStamp + returnRemainTime;
          remainTime = ( countdownTarget - currentTimeStamp ) + " seconds.";
        }
        final String status = "Status: " + String.valueOf( cookStatus );

        statusText.setText(status + ",\nCurrent temp: " + currentTemperature +
                ",\nCurrent time stamp: " + currentTimeStamp + ",\nRemain time: " + remainTime);

        // Advances on every click, including clicks where no estimate was made or the step failed.
        sampleIndex++;
        Log.d( "TESTER_RT","index: " + sampleIndex );
      }
    });
  }
  /**
   * Appends one line to RemainingTimeCookLog_3.csv in the recipe folder; opening in append mode
   * keeps earlier rows, so rows from several loads of the same key build up in one file.
   */
  private void appendCookLog( final String currentLog, String recipeKey ) {
    File recipeFolder = getApplicationContext().getExternalFilesDir( recipeKey );
    File settingLog = new File( recipeFolder, "RemainingTimeCookLog_3.csv" );
    try {
      String code = currentLog + "\n";
      FileOutputStream fOut = new FileOutputStream(settingLog, true);
      OutputStreamWriter myOutWriter = new OutputStreamWriter( fOut );
      myOutWriter.append(code);
      myOutWriter.flush();
      myOutWriter.close();
      fOut.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  //! Search backwards from sampleIndex for the time stamp at which the temperature passed temperatureA
  private int findTimeStamp( double temperatureA, JSONArray cookInfo, int sampleIndex ) {
    // Stays -1 when no crossing is found, which every caller treats as not enough history.
    int stampAFound = -1;
    // Each step looks at the pair (i-1, i); stopping at 1 keeps i-1 in range, and a negative start
    // index means the loop does not run at all.
    for( int i = sampleIndex; i >= 1; i-- ) {
      try {
        double temperatureANow = Double.parseDouble( cookInfo.getJSONObject( i ).getString( "InternalTemperature" ));
        double temperatureAPrev = Double.parseDouble( cookInfo.getJSONObject( i - 1 ).getString( "InternalTemperature" ));
        // Both samples of the pair more than 0.1 above the target: the crossing lies further back.
        if( temperatureANow - temperatureA > 0.1 &&
                temperatureAPrev - temperatureA > 0.1 ) {
          continue;
        } else if( temperatureANow - temperatureA < 0.1 &&
                temperatureANow - temperatureA > -0.1 ) {
          // Current sample within 0.1 of the target: its own stamp is used.
          int tempStamp = cookInfo.getJSONObject( i ).getInt( "TimeStamp" );
          stampAFound = tempStamp;
          break;
        } else if( temperatureAPrev - temperatureA < 0.1 &&
                temperatureAPrev - temperatureA > -0.1 ) {
          int tempStamp = cookInfo.getJSONObject( i - 1 ).getInt( "TimeStamp" );
          stampAFound = tempStamp;
          break;
        } else if( temperatureANow - temperatureA > 0.1 &&
                temperatureAPrev - temperatureA < -0.1 ) {
          // Target strictly between the pair: linear interpolation. Example: 140F at 100 s and
          // 146F at 160 s with target 143 give 100 + 60*3/6 = 130.
          int tempStamp = cookInfo.getJSONObject( i ).getInt( "TimeStamp" );
          int tempStampPrev = cookInfo.getJSONObject( i - 1 ).getInt( "TimeStamp" );
          tempStamp = tempStampPrev + ( int )(( tempStamp - tempStampPrev ) *
                  ( temperatureA - temperatureAPrev) /
                  ( temperatureANow - temperatureAPrev ));
          stampAFound = tempStamp;
          break;
        } else {
          // Remaining cases, such as both samples below the target, keep walking back.
          continue;
        }
      } catch( JSONException e ) {
        // A pair that cannot be read is skipped and the search goes on to the next older pair.
        e.printStackTrace();
      }
    }
    return stampAFound;
  }

  //! Same search, returning the time stamp and the sample index (both -1 if not found)
  private ArrayList<Integer> findTimeStampAndIndex(
          double temperatureB,
          JSONArray cookInfo,
          int sampleIndex
  ) {
    // Follows the same checks as findTimeStamp, but also records the index of the matching sample.
    int stampBFound = -1;
    int sampleBIndex = -1;
    ArrayList<Integer> listA = new ArrayList<Integer>();
    for( int i = sampleIndex; i >= 1; i-- ) {
      try {
        double temperatureBNow = Double.parseDouble( cookInfo.getJSONObject( i ).getString( "InternalTemperature" ));
        double temperatureBPrev = Double.parseDouble( cookInfo.getJSONObject( i - 1 ).getString( "InternalTemperature" ));
        if( temperatureBNow - temperatureB > 0.1 &&
                temperatureBPrev - temperatureB > 0.1 ) {
          continue;
        } else if( temperatureBNow - temperatureB < 0.1 &&
                temperatureBNow - temperatureB > -0.1 ) {
          int tempStamp = cookInfo.getJSONObject( i ).getInt( "TimeStamp" );
          stampBFound = tempStamp;
          sampleBIndex = i;
          break;
        } else if( temperatureBPrev - temperatureB < 0.1 &&
                temperatureBPrev - temperatureB > -0.1 ) {
          int tempStamp = cookInfo.getJSONObject( i - 1 ).getInt( "TimeStamp" );
          stampBFound = tempStamp;
          sampleBIndex = i - 1;
          break;
        } else if( temperatureBNow - temperatureB > 0.1 &&
                temperatureBPrev - temperatureB < -0.1 ) {
          int tempStamp = cookInfo.getJSONObject( i ).getInt( "TimeStamp" );
          int tempStampPrev = cookInfo.getJSONObject( i - 1 ).getInt( "TimeStamp" );
          tempStamp = tempStampPrev + ( int )(( tempStamp - tempStampPrev ) *
                  ( temperatureB - temperatureBPrev) /
                  ( temperatureBNow - temperatureBPrev ));
          stampBFound = tempStamp;
          // For an interpolated crossing the index reported is the upper sample i, so a later
          // search started from it still covers that pair.
          sampleBIndex = i;
          break;
        } else {
          continue;
        }
      } catch( JSONException e ) {
        e.printStackTrace();
      }
    }
    // The result always has two entries, stamp then index; callers read get(0) and get(1) without
    // checking the size.
    if( sampleBIndex != -1 ) {
      listA.add(stampBFound);
      listA.add(sampleBIndex);
    } else {
      listA.add(-1);
      listA.add(-1);
    }
    return listA;
  }
  /**
   * Appends one line to RemainingTimeDebugLog.csv in the recipe folder, in the same way as
   * appendCookLog but with the two arguments in the opposite order.
   */
  private void appendDebugLog( String recipeKey, final String currentLog ) {
    File recipeFolder = getApplicationContext().getExternalFilesDir( recipeKey );
    File settingLog = new File( recipeFolder, "RemainingTimeDebugLog.csv" );
    try {
      String code = currentLog + "\n";
      FileOutputStream fOut = new FileOutputStream(settingLog, true);
      OutputStreamWriter myOutWriter = new OutputStreamWriter( fOut );
      myOutWriter.append(code);
      myOutWriter.flush();
      myOutWriter.close();
      fOut.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Looks up the key field, the two buttons and the status text by id; the listeners set in
   * onCreate rely on these lookups having returned views.
   */
  private void bindViews() {
    recipeKeyInput = (EditText) findViewById( R.id.editTextRemainTime3_1 );
    loadRecipeButton = (Button) findViewById( R.id.buttonRemainTime3_1 );
    calculateButton = (Button) findViewById( R.id.buttonRemainTime3_2 );
    statusText = (TextView) findViewById(R.id.textViewRemainTime3_1 );
  }
}
