/*
 * Drives the bridge settings screen. In onCreate it reads GetNowCookingService's bridge list once
 * and builds one of two states: with a mode 2 or 3 bridge it shows one of two firmware control
 * layouts chosen by mode, and otherwise it shows setup help, a video and a button that continues
 * setup. The firmware and Xtender actions send JSON POST requests through Volley to the bridge
 * address stored under FUBridgeIp. A confirmed update starts a loop: a progress dialog, then a
 * FirmwareUpdateChecker posted on the shared handler after 5000 ms, then a question that either
 * finishes the screen or resends the request and posts the checker again. onPause empties the
 * handler and onResume posts the checker again while the progress dialog is showing, so the loop
 * pauses while the screen is in the background.
 */
package com.quabevan.app;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MSSetupB2 extends AppCompatActivity {
    private Button actionButton;
    private ImageView videoImage;
    private ImageView helpImage;
    private ImageView checkFirmwareImage;
    private ImageView checkFirmwareImage2;
    private ImageView extenderModeImage;
    private SharedPreferences preferences;
    private TextView titleText;
    private TextView messageText;
    private TextView subtitleText;
    private TextView linkText;
    private LinearLayout checkAndSwitchLayout;
    private LinearLayout checkFwOnlyLayout;
    private Toolbar toolbar;
    private View divider;
    /**
     * Set only by the update flows. It is null before the first update and stays non-null after
     * dismissal, so callers also check isShowing().
     */
    ProgressDialog progressDialog;
    /**
     * Created as a field, so it posts to the main thread's looper, the thread that builds the
     * activity. Only FirmwareUpdateChecker is queued here, and onPause clears everything on it.
     */
    Handler handler = new Handler();
    private boolean screenOnDuringCook;
    /**
     * Starts at 2 and keeps that value when no bridge matches. It is read only when a bridge was
     * found.
     */
    int bridgeMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mssetup_b2);
        // Read only here, so later changes to the list do not update this screen. An empty list
        // leaves deviceFound false.
        ArrayList<BridgeInfo> bridgeList = GetNowCookingService.getBridgeList();
        boolean deviceFound = false;
        bridgeMode = 2;

        // Use the first bridge that reports mode 2 or 3
        for (int i = 0; i < bridgeList.size(); i++) {
            if (bridgeList.get(i).getBridgeMode() == 2
                    || bridgeList.get(i).getBridgeMode() == 3) {
                deviceFound = true;
                bridgeMode = bridgeList.get(i).getBridgeMode();
                break;
            }
        }

        // This is the same preferences file that MSSetupB3 and MSSetupB4a open, so keys written
        // here are visible to them.
        preferences = getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
        titleText = (TextView) findViewById(R.id.toolbar_actmssetup_b2_1_title);
        messageText = (TextView) findViewById(R.id.textView12);
        subtitleText = (TextView) findViewById(R.id.textView12_2_mssetup);
        linkText = (TextView) findViewById(R.id.textView13);
        actionButton = (Button) findViewById(R.id.button2);
        toolbar = (Toolbar) findViewById(R.id.toolbar_actmssetup_b2_1);
        videoImage = (ImageView) findViewById(R.id.image_amssetup_b2_2);
        helpImage = (ImageView) findViewById(R.id.image_amssetup_b2_3);
        checkFirmwareImage = (ImageView) findViewById(R.id.imageView_check_for_firmware_update);
        checkFirmwareImage2 = (ImageView) findViewById(R.id.imageView_check_for_firmware_update2);
        extenderModeImage = (ImageView) findViewById(R.id.imageView_switch_to_extender_mode);
        divider = findViewById(R.id.divider_in_br_setting1);
        checkAndSwitchLayout = (LinearLayout) findViewById(R.id.linearLayout_check_and_swtich);
        checkFwOnlyLayout = (LinearLayout) findViewById(R.id.linearLayout_check_fw_only);

        setSupportActionBar(toolbar);
        // setSupportActionBar must run first or this returns null. The Up arrow enabled here is
        // handled in onOptionsItemSelected, and the layout's own title TextView replaces the
        // action bar title.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setElevation(20);

        // Defaults to true when the key was never stored, so the screen stays on unless the user
        // turned this off.
        screenOnDuringCook = preferences.getBoolean("screenOnDuringCook", true);
        if (screenOnDuringCook) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // A missing key counts as 1. Values other than 0 and 1 leave whatever title the layout
        // supplies.
        int companyId = preferences.getInt("CompanyIden", 1);

        // Written on every creation, before any user action.
        preferences.edit().putBoolean("ShouldGoToCheckApp1", true).apply();

        if (companyId == 1) {
            titleText.setText("MeatProbe Bridge Settings");

        } else if (companyId == 0) {
            titleText.setText("MeatStick Bridge Settings");
        }

        // The layout text is read back so the span can wrap it. The span runs from 0 to the full
        // length, so the whole label is underlined.
        SpannableString content = new SpannableString(linkText.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        linkText.setText(content);

        // The label and the help image start the same ACTION_VIEW intent for one web page.
        linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(Intent.ACTION_VIEW
                        , Uri.parse("http://bit.ly/2JswU8a"));
                startActivity(intent);
            }
        });

        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(Intent.ACTION_VIEW
                        , Uri.parse("http://bit.ly/2JswU8a"));
                startActivity(intent);
            }
        });

        checkFirmwareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three outcomes: no bridge connected, an update flagged by FUEnable == 1, or up
                // to date. Only the second can send a request.
                if (GetNowCookingService.isBridgeConnected()) {
                    // FUEnable must be exactly 1. A missing key reads as 0 and gives the
                    // up-to-date message.
                    if (preferences.getInt("FUEnable", 0) == 1) {
                        new AlertDialog.Builder(MSSetupB2.this)
                                .setTitle("Firmware Update")
                                .setMessage("New firmware version is available, do you want to update?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // An empty stored IP makes upgradeFirmware send nothing,
                                        // but the progress dialog and the checker below still
                                        // start.
                                        String bridgeIp = preferences.getString("FUBridgeIp", "");
                                        String version = preferences.getString("FUCloudVersion", "");

                                        // Cleared before sending, so the next tap reports up to
                                        // date even if the request fails.
                                        preferences.edit().putInt("FUEnable", 0).apply();
                                        upgradeFirmware(bridgeIp, version);
                                        // Modal and indeterminate. FirmwareUpdateChecker dismisses
                                        // it; onPause cancels that checker and onResume posts it
                                        // again while this dialog is showing.
                                        progressDialog = ProgressDialog.show(MSSetupB2.this,null
                                                ,"Bridge is updating...",true);

                                        // The first question comes 5000 ms after the request is
                                        // queued, not after any reply, because upgradeFirmware
                                        // ignores the response.
                                        handler.postDelayed(new FirmwareUpdateChecker(), 5000);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .show();
                    } else {
                        new AlertDialog.Builder(MSSetupB2.this)
                                .setTitle("Firmware Update")
                                .setMessage("Bridge firmware version is up to date.")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .show();
                    }
                } else {
                    new AlertDialog.Builder(MSSetupB2.this)
                            .setTitle("Bridge not connected")
                            .setMessage("Bridge is not connected. Can not check firmware version.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .show();
                }
            }
        });

        extenderModeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent unless the user presses OK; Cancel only closes the dialog.
                new AlertDialog.Builder(MSSetupB2.this)
                        .setTitle("Xtender Mode")
                        .setMessage("Switching the Bridge to Xtender mode will disable WiFi mode. " +
                                "Reboot the Bridge to return to WiFi mode. Press ok to continue.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Uses the same stored address as the firmware update. An empty
                                // value means no request is sent.
                                String bridgeIp = preferences.getString("FUBridgeIp", "");

                                enableXtenderMode(bridgeIp);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show();
            }
        });

        // Repeats the first firmware image's flow step for step and reads and clears the same
        // keys, so a change to one flow needs the same change here.
        checkFirmwareImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GetNowCookingService.isBridgeConnected()) {
                    if (preferences.getInt("FUEnable", 0) == 1) {
                        new AlertDialog.Builder(MSSetupB2.this)
                                .setTitle("Firmware Update")
                                .setMessage("New firmware version is available, do you want to update?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        String bridgeIp = preferences.getString("FUBridgeIp", "");
                                        String version = preferences.getString("FUCloudVersion", "");

                                        preferences.edit().putInt("FUEnable", 0).apply();
                                        upgradeFirmware(bridgeIp, version);
                                        // Same modal dialog and 5000 ms checker as the first
                                        // image. onResume depends on this dialog still showing to
                                        // restart the loop.
                                        progressDialog = ProgressDialog.show(MSSetupB2.this,null
                                                ,"Bridge is updating...",true);

                                        handler.postDelayed(new FirmwareUpdateChecker(), 5000);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .show();
                    } else {
                        new AlertDialog.Builder(MSSetupB2.this)
                                .setTitle("Firmware Update")
                                .setMessage("Bridge firmware version is up to date.")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .show();
                    }
                } else {
                    new AlertDialog.Builder(MSSetupB2.this)
                            .setTitle("Bridge not connected")
                            .setMessage("Bridge is not connected. Can not check firmware version.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .show();
                }
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing userAccount key returns the sentinel, and the sentinel is what the
                // branch below treats as not logged in.
                String userName = preferences.getString("userAccount", "MeatStickUserDoesNotLogin");

                if (userName.equals("MeatStickUserDoesNotLogin")) {
                    // Not logged in: GoBackToBridgeSetting is stored before leaving, and the
                    // tutorial screen receives GoToCheckApp set to true plus the br600bt parcel.
                    preferences.edit().putBoolean("GoBackToBridgeSetting", true).apply();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("GoToCheckApp", true);
                    // Forwards the br600bt parcel this screen was started with. If the launching
                    // intent had none, null is stored under the key.
                    bundle.putParcelable("br600bt", getIntent().getParcelableExtra("br600bt"));
                    Intent intent = new Intent();
                    intent.setClass(MSSetupB2.this, QSTutorialT5ForBridge.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    // Logged in: goes straight to MSSetupC2 with only the parcel. Neither branch
                    // finishes this screen, so it stays on the back stack.
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("br600bt", getIntent().getParcelableExtra("br600bt"));
                    Intent intent = new Intent();
                    intent.setClass(MSSetupB2.this, MSSetupC2.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        // The two branches set the same views in opposite ways, so a view added to one branch
        // needs a matching setting in the other.
        if (deviceFound) {
            // GONE removes the button's space from the layout, while the INVISIBLE views keep
            // theirs.
            actionButton.setVisibility(View.GONE);
            linkText.setVisibility(View.INVISIBLE);
            messageText.setText(getResources().getString(R.string.BridgeSetup_p1_Text1a));
            subtitleText.setText(getResources().getString(R.string.BridgeSetup_p1_Text1c));
            subtitleText.setVisibility(View.INVISIBLE);
            divider.setVisibility(View.VISIBLE);
            // Each image shares a frame with its label; the frame hides or shows both.
            ((View) helpImage.getParent()).setVisibility(View.INVISIBLE);
            ((View) videoImage.getParent()).setVisibility(View.INVISIBLE);

            // Mode 3 shows checkAndSwitchLayout and mode 2 shows checkFwOnlyLayout. No other value
            // reaches this point, because the search above accepts only 2 and 3.
            if (bridgeMode == 3) {
                checkAndSwitchLayout.setVisibility(View.VISIBLE);
                checkFwOnlyLayout.setVisibility(View.INVISIBLE);
            } else {
                checkAndSwitchLayout.setVisibility(View.INVISIBLE);
                checkFwOnlyLayout.setVisibility(View.VISIBLE);
            }

        } else {
            actionButton.setVisibility(View.VISIBLE);
            linkText.setVisibility(View.INVISIBLE);
            messageText.setText(getResources().getString(R.string.BridgeSetup_p1_Text1a));
            subtitleText.setText(getResources().getString(R.string.BridgeSetup_p1_Text1b));
            subtitleText.setVisibility(View.VISIBLE);
            divider.setVisibility(View.INVISIBLE);
            ((View) helpImage.getParent()).setVisibility(View.VISIBLE);
            ((View) videoImage.getParent()).setVisibility(View.VISIBLE);
            checkAndSwitchLayout.setVisibility(View.INVISIBLE);
            checkFwOnlyLayout.setVisibility(View.INVISIBLE);
        }

        // The image takes taps only while its parent frame is visible, which is the no-bridge
        // state.
        videoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openYoutubeVideo(MSSetupB2.this, "yT9HHGjSiKs");
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any pending FirmwareUpdateChecker so it cannot show dialogs on a paused activity.
        // The progress dialog stays open and onResume schedules the checker again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A showing progress dialog means an update loop was running when the screen paused. The
        // new post starts a full 5000 ms wait again.
        if (progressDialog != null && progressDialog.isShowing()) {
            handler.postDelayed(new FirmwareUpdateChecker(), 5000);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed here because a dialog still showing when its activity is destroyed leaks its
        // window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Queues the update request and returns at once. The reply is ignored, a failure is only
     * logged, and an empty ip does nothing. Example: version "2.0" gives the body
     * {"OperationCode":7,"BridgeVersion":"2.0"}, sent to port 1280, path /Bridge.cgi, on that ip.
     */
    private void upgradeFirmware(String ip, String version) {
        try {
            if (!ip.equals("")) {
                String url = "http://" + ip + ":1280/Bridge.cgi";
                // The version is inserted without escaping. A version containing a quote makes the
                // JSONObject constructor below throw, and the catch then prints the stack trace
                // and sends nothing.
                String jsonString = "{" +
                        "\"OperationCode\":" + 7 + "," +
                        "\"BridgeVersion\":\"" + version + "\"" +
                        "}";

                Log.d("DEV-UPLOAD", "In firmware upgrade post.");

                // A new queue is made on each call, and Volley starts its worker threads as soon
                // as it is created.
                RequestQueue queue = Volley.newRequestQueue(this);

                // With a body and no method argument, JsonObjectRequest sends POST. It would send
                // GET only for a null body.
                JsonObjectRequest postRequest = new JsonObjectRequest(url
                        , new JSONObject(jsonString), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Dev", "There is a volley error when firmware upgrade --> "
                                + error.toString());
                    }
                }) {
                };

                // Skips the response cache. The policy below (20000 ms timeout, 0 retries, backoff
                // 1.0) allows exactly one attempt.
                postRequest.setShouldCache(false);
                postRequest.setRetryPolicy(new DefaultRetryPolicy(20000,

                        0,
                        1.0F));

                queue.add(postRequest);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same transport and request settings as upgradeFirmware, but with a fixed body. An
     * empty ip sends nothing and the reply is ignored.
     */
    private void enableXtenderMode(String ip) {
        try {
            if (!ip.equals("")) {
                String url = "http://" + ip + ":1280/Bridge.cgi";
                String jsonString = "{\"OperationCode\":11,\"BluetoothMode\":2}";

                RequestQueue queue = Volley.newRequestQueue(this);

                JsonObjectRequest postRequest = new JsonObjectRequest(url
                        , new JSONObject(jsonString), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Dev", "There is a volley error when firmware upgrade --> "
                                + error.toString());
                    }
                }) {
                };

                postRequest.setShouldCache(false);
                postRequest.setRetryPolicy(new DefaultRetryPolicy(20000,

                        0,
                        1.0F));

                queue.add(postRequest);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries an app that handles the vnd.youtube scheme first. If no activity accepts it, the
     * browser intent opens the YouTube watch page instead.
     */
    private void openYoutubeVideo(Context context, String videoId) {
        Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + videoId));
        try {
            context.startActivity(videoIntent);
        } catch (ActivityNotFoundException ex) {
            context.startActivity(browserIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is handled here, and it finishes the screen. Other items go to the
        // superclass, whose result is returned.
        boolean returnVal = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                returnVal = super.onOptionsItemSelected(item);
        }
        return returnVal;
    }

    /**
     * Runs after the 5 s delay and asks the user whether the bridge showed "Download". "Yes" ends
     * with finish(). "No" sends the update again and schedules itself again, so the loop ends only
     * on "Yes" or when the screen is destroyed.
     */
    private class FirmwareUpdateChecker implements Runnable {
        @Override
        public void run() {
            // When called on the UI thread, as it is from the main-thread handler, runOnUiThread
            // runs the body at once without another delay.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is closed before the question appears. The isShowing()
                    // check skips a dialog that is already dismissed.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    new AlertDialog.Builder(MSSetupB2.this)
                            .setTitle("Bridge Firmware Update")
                            .setMessage("Has the MeatStick Bridge LCD screen displayed \"Download\" ?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Yes: shows a last notice whose OK finishes this screen.
                                    // Nothing is sent and no checker is posted, so the loop ends
                                    // here.
                                    new AlertDialog.Builder(MSSetupB2.this)
                                            .setTitle("Bridge Firmware Update")
                                            .setMessage("MeatStick Bridge is upgrading. " +
                                                    "It will reboot after upgrading is finished. Please wait.")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    finish();
                                                }
                                            })
                                            .show();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // No: resends with the currently stored address and version,
                                    // leaving FUEnable as the first attempt cleared it. The new
                                    // progress dialog replaces the field, and each No adds one
                                    // request and one more 5000 ms round.
                                    String bridgeIp = preferences.getString("FUBridgeIp", "");
                                    String version = preferences.getString("FUCloudVersion", "");

                                    upgradeFirmware(bridgeIp, version);
                                    progressDialog = ProgressDialog.show(MSSetupB2.this,null
                                            ,"Retry update.",true);

                                    handler.postDelayed(new FirmwareUpdateChecker(), 5000);
                                }
                            })
                            .show();
                }
            });
        }
    }
}
