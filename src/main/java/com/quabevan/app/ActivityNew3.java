/*
 * Presents four cook methods, Quick Start, Grill, Oven and Smoke, each reachable by its icon or
 * its label, and forwards the device and probe details it received to the next screen. onCreate
 * binds the views, reads every value from the launching intent's extras into fields, applies the
 * keep-screen-on preference and then attaches eight click listeners. Each listener rebuilds a
 * bundle under the same keys the values were read from, adds a "cooktype" string, and starts
 * ActivityNewQs for Quick Start or ActivityNew4 for the other three. A one-time guide prompt
 * pointing at the Quick Start row appears on the first visit, tracked in shared preferences.
 */
package com.quabevan.app;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class ActivityNew3 extends AppCompatActivity {

    /**
     * The icon and label for one method share the same behaviour, so each pair of listeners below
     * must be kept in step when either one changes.
     */
    ImageView quickStartIcon;
    ImageView grillIcon;
    ImageView ovenIcon;
    ImageView smokeIcon;

    TextView quickStartLabel;
    TextView grillLabel;
    TextView ovenLabel;
    TextView smokeLabel;

    /**
     * The row holding the Quick Start choice; it is used only as the guide prompt's target.
     */
    RelativeLayout quickStartLayout;

    private Toolbar toolbar;
    /**
     * Overwritten by every click just before it is sent, so it holds the last method chosen.
     */
    String cookType;
    /**
     * The private preference store "sharedVariables"; here it supplies the prompt flag and the
     * screen-on setting.
     */
    private SharedPreferences prefs;
    /**
     * Read once in onCreate, so a later change to the stored setting does not affect a screen that
     * is already open.
     */
    private boolean screenOnDuringCook;

    /**
     * The values from here through selectedDevice are not used by this screen. They are carried
     * unchanged from the incoming extras to the outgoing bundle.
     */
    int hostId;
    int udid;
    int colorCode;
    int p8ModelType;
    int p8BattType;
    int initialAmbient;
    int initialInternal;
    /**
     * Four alarm values passed through under the keys "ca1" to "ca4".
     */
    int cookAlarm1, cookAlarm2, cookAlarm3, cookAlarm4;

    double batteryVoltage;
    String meatProbeMac;
    int p8FirmwareVersion;
    BluetoothDevice selectedDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new3);

        // Views must be bound before the toolbar is installed and before any listener is attached,
        // since both use these fields.
        bindViews();

        prefs = getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install or cleared app data shows the prompt.
        boolean promptForActNew3 = prefs.getBoolean("PromptTargetForActNew3", true);

        // Home-as-up shows the back arrow that onOptionsItemSelected handles, and the title is
        // hidden so the toolbar shows only its layout content.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //get important info from intent
        final Bundle extras = getIntent().getExtras();
        // A missing int key reads as 0, a missing double as 0.0, and a missing string or
        // parcelable as null, and the listeners forward those defaults as they are. The mixed key
        // spellings, such as "P8FirmwareVersion", "BatteryVol" and "MeatProbeMac", must match
        // exactly on both the reading and the writing side.
        hostId = extras.getInt("hostid");
        udid = extras.getInt("udid");
        p8ModelType = extras.getInt("p8ModelType");
        p8BattType = extras.getInt("p8BattType");
        initialInternal = extras.getInt("initInternal");
        initialAmbient = extras.getInt("initAmbient");
        colorCode = extras.getInt("colorCode");
        cookAlarm1 = extras.getInt("ca1");
        cookAlarm2 = extras.getInt("ca2");
        cookAlarm3 = extras.getInt("ca3");
        cookAlarm4 = extras.getInt("ca4");
        p8FirmwareVersion = extras.getInt("P8FirmwareVersion");
        meatProbeMac = extras.getString("MeatProbeMac");
        batteryVoltage = extras.getDouble("BatteryVol");
        // The device is passed as a Parcelable, so the next screen reads it from the same
        // "SelectedBtDevice" key.
        selectedDevice = extras.getParcelable("SelectedBtDevice");

        // Defaults to true, so the screen stays on unless the setting was saved as false. The flag
        // is set or cleared explicitly each time so the window always follows the current setting.
        screenOnDuringCook = prefs.getBoolean("screenOnDuringCook", true);
        if(screenOnDuringCook){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Quick Start skips the method choice and opens ActivityNewQs, sending "QuickStart" as the
        // cook type along with every forwarded value.
        quickStartIcon.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                cookType = "QuickStart";

                Bundle data = new Bundle();
                data.putString("cooktype", cookType);
                data.putInt("hostid", hostId);
                data.putInt("udid", udid);
                data.putInt("p8ModelType", p8ModelType);
                data.putInt("p8BattType", p8BattType);
                data.putInt("colorCode", colorCode);
                data.putInt("initInternal", initialInternal);
                data.putInt("initAmbient", initialAmbient);
                data.putInt("ca1", cookAlarm1);
                data.putInt("ca2", cookAlarm2);
                data.putInt("ca3", cookAlarm3);
                data.putInt("ca4", cookAlarm4);
                data.putInt("P8FirmwareVersion", p8FirmwareVersion);
                data.putDouble("BatteryVol",batteryVoltage );
                data.putString("MeatProbeMac", meatProbeMac);
                data.putParcelable("SelectedBtDevice", selectedDevice);

                // An explicit intent to a class in this app; the bundle is copied into its extras.
                Intent intent = new Intent();
                intent.setClass(ActivityNew3.this, ActivityNewQs.class);
                intent.putExtras(data);
                ActivityNew3.this.startActivity(intent);

            }
        });

        // Does the same as tapping the Quick Start icon, so the label works as a wider touch
        // target.
        quickStartLabel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                cookType = "QuickStart";

                Bundle data = new Bundle();
                data.putString("cooktype", cookType);
                data.putInt("hostid", hostId);
                data.putInt("udid", udid);
                data.putInt("p8ModelType", p8ModelType);
                data.putInt("p8BattType", p8BattType);
                data.putInt("colorCode", colorCode);
                data.putInt("initInternal", initialInternal);
                data.putInt("initAmbient", initialAmbient);
                data.putInt("ca1", cookAlarm1);
                data.putInt("ca2", cookAlarm2);
                data.putInt("ca3", cookAlarm3);
                data.putInt("ca4", cookAlarm4);
                data.putInt("P8FirmwareVersion", p8FirmwareVersion);
                data.putDouble("BatteryVol",batteryVoltage );
                data.putString("MeatProbeMac", meatProbeMac);
                data.putParcelable("SelectedBtDevice", selectedDevice);

                Intent intent = new Intent();
                intent.setClass(ActivityNew3.this, ActivityNewQs.class);
                intent.putExtras(data);
                ActivityNew3.this.startActivity(intent);
            }
        });

        // Grill, Oven and Smoke all open ActivityNew4 and differ only in the cook type string,
        // "Grill", "Oven" or "Smoke", which the next screen reads from "cooktype".
        grillIcon.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                cookType = "Grill";

                Bundle data = new Bundle();
                data.putString("cooktype", cookType);
                data.putInt("hostid", hostId);
                data.putInt("udid", udid);
                data.putInt("p8ModelType", p8ModelType);
                data.putInt("p8BattType", p8BattType);
                data.putInt("colorCode", colorCode);
                data.putInt("initInternal", initialInternal);
                data.putInt("initAmbient", initialAmbient);
                data.putInt("ca1", cookAlarm1);
                data.putInt("ca2", cookAlarm2);
                data.putInt("ca3", cookAlarm3);
                data.putInt("ca4", cookAlarm4);
                data.putInt("P8FirmwareVersion", p8FirmwareVersion);
                data.putDouble("BatteryVol",batteryVoltage );
                data.putString("MeatProbeMac", meatProbeMac);
                data.putParcelable("SelectedBtDevice", selectedDevice);

                Intent intent = new Intent();
                intent.setClass(ActivityNew3.this, ActivityNew4.class);
                intent.putExtras(data);
                startActivity(intent);
            }
        });

        // The label counterpart of the Grill icon; its bundle must match the icon's key for key.
        grillLabel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                cookType = "Grill";

                Bundle data = new Bundle();
                data.putString("cooktype", cookType);
                data.putInt("hostid", hostId);
                data.putInt("udid", udid);
                data.putInt("p8ModelType", p8ModelType);
                data.putInt("p8BattType", p8BattType);
                data.putInt("colorCode", colorCode);
                data.putInt("initInternal", initialInternal);
                data.putInt("initAmbient", initialAmbient);
                data.putInt("ca1", cookAlarm1);
                data.putInt("ca2", cookAlarm2);
                data.putInt("ca3", cookAlarm3);
                data.putInt("ca4", cookAlarm4);
                data.putInt("P8FirmwareVersion", p8FirmwareVersion);
                data.putDouble("BatteryVol",batteryVoltage );
                data.putString("MeatProbeMac", meatProbeMac);
                data.putParcelable("SelectedBtDevice", selectedDevice);

                Intent intent = new Intent();
                intent.setClass(ActivityNew3.this, ActivityNew4.class);
                intent.putExtras(data);
                startActivity(intent);
            }
        });

        // Oven uses the same bundle and target as Grill, with the cook type "Oven".
        ovenIcon.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                cookType = "Oven";
                Bundle data = new Bundle();
                data.putString("cooktype", cookType);
                data.putInt("hostid", hostId);
                data.putInt("udid", udid);
                data.putInt("p8ModelType", p8ModelType);
                data.putInt("p8BattType", p8BattType);
                data.putInt("colorCode", colorCode);
                data.putInt("initInternal", initialInternal);
                data.putInt("initAmbient", initialAmbient);
                data.putInt("ca1", cookAlarm1);
                data.putInt("ca2", cookAlarm2);
                data.putInt("ca3", cookAlarm3);
                data.putInt("ca4", cookAlarm4);
                data.putInt("P8FirmwareVersion", p8FirmwareVersion);
                data.putDouble("BatteryVol",batteryVoltage );
                data.putString("MeatProbeMac", meatProbeMac);
                data.putParcelable("SelectedBtDevice", selectedDevice);

                Intent intent = new Intent();
                intent.setClass(ActivityNew3.this, ActivityNew4.class);
                intent.putExtras(data);
                startActivity(intent);
            }
        });

        ovenLabel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                cookType = "Oven";
                Bundle data = new Bundle();
                data.putString("cooktype", cookType);
                data.putInt("hostid", hostId);
                data.putInt("udid", udid);
                data.putInt("p8ModelType", p8ModelType);
                data.putInt("p8BattType", p8BattType);
                data.putInt("colorCode", colorCode);
                data.putInt("initInternal", initialInternal);
                data.putInt("initAmbient", initialAmbient);
                data.putInt("ca1", cookAlarm1);
                data.putInt("ca2", cookAlarm2);
                data.putInt("ca3", cookAlarm3);
                data.putInt("ca4", cookAlarm4);
                data.putInt("P8FirmwareVersion", p8FirmwareVersion);
                data.putDouble("BatteryVol",batteryVoltage );
                data.putString("MeatProbeMac", meatProbeMac);
                data.putParcelable("SelectedBtDevice", selectedDevice);

                Intent intent = new Intent();
                intent.setClass(ActivityNew3.this, ActivityNew4.class);
                intent.putExtras(data);
                startActivity(intent);
            }
        });

        // Smoke uses the same bundle and target as Grill, with the cook type "Smoke".
        smokeIcon.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                cookType = "Smoke";

                Bundle data = new Bundle();
                data.putString("cooktype", cookType);
                data.putInt("hostid", hostId);
                data.putInt("udid", udid);
                data.putInt("p8ModelType", p8ModelType);
                data.putInt("p8BattType", p8BattType);
                data.putInt("colorCode", colorCode);
                data.putInt("initInternal", initialInternal);
                data.putInt("initAmbient", initialAmbient);
                data.putInt("ca1", cookAlarm1);
                data.putInt("ca2", cookAlarm2);
                data.putInt("ca3", cookAlarm3);
                data.putInt("ca4", cookAlarm4);
                data.putInt("P8FirmwareVersion", p8FirmwareVersion);
                data.putDouble("BatteryVol",batteryVoltage );
                data.putString("MeatProbeMac", meatProbeMac);
                data.putParcelable("SelectedBtDevice", selectedDevice);

                Intent intent = new Intent();
                intent.setClass(ActivityNew3.this, ActivityNew4.class);
                intent.putExtras(data);
                startActivity(intent);

            }
        });

        // The label counterpart of the Smoke icon; its bundle must match the icon's key for key.
        smokeLabel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                cookType = "Smoke";

                Bundle data = new Bundle();
                data.putString("cooktype", cookType);
                data.putInt("hostid", hostId);
                data.putInt("udid", udid);
                data.putInt("p8ModelType", p8ModelType);
                data.putInt("p8BattType", p8BattType);
                data.putInt("colorCode", colorCode);
                data.putInt("initInternal", initialInternal);
                data.putInt("initAmbient", initialAmbient);
                data.putInt("ca1", cookAlarm1);
                data.putInt("ca2", cookAlarm2);
                data.putInt("ca3", cookAlarm3);
                data.putInt("ca4", cookAlarm4);
                data.putInt("P8FirmwareVersion", p8FirmwareVersion);
                data.putDouble("BatteryVol",batteryVoltage );
                data.putString("MeatProbeMac", meatProbeMac);
                data.putParcelable("SelectedBtDevice", selectedDevice);

                Intent intent = new Intent();
                intent.setClass(ActivityNew3.this, ActivityNew4.class);
                intent.putExtras(data);
                startActivity(intent);

            }
        });

        // The prompt is shown only after all listeners are attached, so the choices beneath it are
        // already wired.
        if(promptForActNew3){
            // The flag is cleared before the prompt appears, so the prompt will not show again
            // even if the user leaves while it is open. apply writes the change asynchronously.
            prefs.edit().putBoolean("PromptTargetForActNew3", false).apply();
            showGuidePrompt();
        }
    }

    /**
     * Builds and shows the tap-target prompt around quickStartLayout. The focal circle is
     * transparent so the row stays visible through it, and the state listener is empty, so
     * dismissing the prompt triggers nothing else.
     */
    private void showGuidePrompt(){

            // The prompt highlights the Quick Start row and uses white text at 75 percent on a
            // dark red background at 75 percent.
            new MaterialTapTargetPrompt.Builder(this)
                    .setTarget(quickStartLayout)
                    .setPrimaryText("Welcome to the guided cook!\n\n" +
                            "Select Quick Start if you know what temperature you want to cook to; otherwise select a cooking method to start your cook.")
                    .setPrimaryTextColour(getResources().getColor(R.color.colorWhite75))
                    .setFocalColour(getResources().getColor(android.R.color.transparent))
                    .setBackgroundColour(getResources().getColor(R.color.colorDarkRed75))
                    .setFocalRadius(R.dimen.tap_target_circle_width1)
                    .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                        @Override
                        public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt tapTarget, int state) {

                        }
                    })
                    .show();
    }

    /**
     * Looks up each view in activity_new3. The casts require the layout to declare these ids with
     * these widget types, and an id that is absent yields null, which fails later when onCreate
     * sets a listener on it.
     */
    private void bindViews() {
        // Binding all buttons, images and text views
        quickStartIcon = (ImageView) findViewById(R.id.imageView_n301);
        grillIcon = (ImageView) findViewById(R.id.imageView_n302);
        ovenIcon = (ImageView) findViewById(R.id.imageView_n303);
        smokeIcon = (ImageView) findViewById((R.id.imageView_n304));
        quickStartLabel = (TextView) findViewById(R.id.textView_n301);
        grillLabel = (TextView) findViewById(R.id.textView_n302);
        ovenLabel = (TextView) findViewById((R.id.textView_n303));
        smokeLabel = (TextView) findViewById(R.id.textView_n304);
        toolbar = (Toolbar) findViewById(R.id.toolbar_n03);
        quickStartLayout = (RelativeLayout) findViewById(R.id.rLayout_act_new3_quick);
    }

    /**
     * The toolbar's home arrow closes this screen and returns to the activity beneath it; other
     * items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean superret;
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                superret = true;
                break;
            default:
                superret = super.onOptionsItemSelected(item);
        }
        return superret;
    }

    /**
     * Back does the same as the home arrow and simply finishes this activity.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
