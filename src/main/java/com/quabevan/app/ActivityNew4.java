/*
 * Reads the cook context from the launching intent's extras once in onCreate and stores it in
 * fields. It then registers ten click listeners, two per meat. Each listener sets meatType, builds
 * a fresh Bundle from those fields and starts ActivityNew5 with it; nothing comes back to this
 * screen. The fields are the only state the listeners share, so onCreate must fill them before any
 * click can be handled. The screen-on preference is applied on each create, and the toolbar's home
 * arrow closes this screen.
 */
package com.quabevan.app;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Fifth step of the new-cook flow: the user picks a meat type, and every value received from the
 * previous screen is forwarded unchanged to ActivityNew5 together with that choice. Each meat is
 * reachable by both its image and its label, and the two listeners for one meat must stay
 * identical.
 */
public class ActivityNew4 extends AppCompatActivity {
    /**
     * Installed as the support action bar in onCreate; its home arrow is handled in
     * onOptionsItemSelected.
     */
    Toolbar toolbar;

    /**
     * One clickable image per meat. Each pairs with the label of the same meat below, and both
     * listeners of a pair set the same meatType string.
     */
    ImageView beefImage;
    ImageView porkImage;
    ImageView poultryImage;
    ImageView fishImage;
    ImageView lambImage;

    /**
     * Labels are clickable too, so tapping either the word or the picture selects the meat.
     */
    TextView beefLabel;
    TextView porkLabel;
    TextView poultryLabel;
    TextView fishLabel;
    TextView lambLabel;

    /**
     * Read from "cooktype" and forwarded untouched. getString returns null for a missing key, so a
     * null here is passed on as null.
     */
    String cookType;
    /**
     * Set only inside the click listeners, to one of "Beef", "Pork", "Poultry", "Fish" or "Lamb".
     * ActivityNew5 compares against these exact strings to choose its image and title, so a
     * spelling change here makes it fall back to its generic header.
     */
    String meatType;
    /**
     * Forwarded as ints. A key missing from the incoming extras reads as 0 and is then sent on as
     * 0.
     */
    int hostId;
    int udid;
    /**
     * Read under "SelectedBtDevice" and put back under the same key. It is null if the sender did
     * not include it.
     */
    BluetoothDevice btDevice;

    /**
     * Device values that this screen does not use itself; it only carries them to the next screen.
     * Missing int keys read as 0 and a missing "BatteryVol" reads as 0.0.
     */
    int p8ModelType;
    int p8BattType;
    int initInternal;
    int initAmbient;
    int p8FirmwareVersion;
    double batteryVol;
    int colorCode;
    String meatProbeMac;

    /**
     * Read and forwarded under the keys "ca1" to "ca4", with the same rules for missing keys as
     * the ints above.
     */
    int ca1, ca2, ca3, ca4;

    //Screen Dim Flag
    private boolean screenOnDuringCook;

    //Shared Preference
    private SharedPreferences prefs;

    /* Binding Views */
    private void bindViews() {
        // Must run after setContentView, because findViewById searches the inflated layout; called
        // earlier, every field here would be null.
        beefImage = (ImageView) findViewById(R.id.imageView_n401);
        porkImage = (ImageView) findViewById(R.id.imageView_n402);
        poultryImage = (ImageView) findViewById(R.id.imageView_n403);
        fishImage = (ImageView) findViewById(R.id.imageView_n404);
        lambImage = (ImageView) findViewById(R.id.imageView_n405);

        beefLabel = (TextView) findViewById(R.id.textView_n401);
        porkLabel = (TextView) findViewById(R.id.textView_n402);
        poultryLabel = (TextView) findViewById(R.id.textView_n403);
        fishLabel = (TextView) findViewById(R.id.textView_n404);
        lambLabel = (TextView) findViewById(R.id.textView_n405);

        // setSupportActionBar in onCreate dereferences this, so the layout must contain this
        // toolbar id.
        toolbar = (Toolbar) findViewById(R.id.toolbar_n04);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new4);

        // Must come before setSupportActionBar and before the listeners are attached, since both
        // use the fields this fills.
        bindViews();

        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because a toolbar was installed on the line
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //Set Shared Setting
        prefs = getSharedPreferences("sharedVariables", MODE_PRIVATE);
        // Defaults to true when the key has never been saved, so the screen stays on unless the
        // user turned the option off.
        screenOnDuringCook = prefs.getBoolean("screenOnDuringCook", true);
        // Both branches set the flag explicitly, so the window always ends up matching the stored
        // preference whatever state it started in.
        if(screenOnDuringCook)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // getExtras returns null when the launching intent carries no extras, so this screen must
        // be started with a filled intent or the reads below fail.
        Bundle extras = getIntent().getExtras();

        // Every key below must match the spelling used by the sender and by the put calls in the
        // listeners; a mismatch does not fail but yields 0 or null.
        cookType = extras.getString("cooktype");
        hostId = extras.getInt("hostid");
        udid = extras.getInt("udid");
        p8ModelType = extras.getInt("p8ModelType");
        p8BattType = extras.getInt("p8BattType");
        initInternal = extras.getInt("initInternal");
        initAmbient = extras.getInt("initAmbient");
        ca1 = extras.getInt("ca1");
        ca2 = extras.getInt("ca2");
        ca3 = extras.getInt("ca3");
        ca4 = extras.getInt("ca4");

        // These keys begin with a capital letter while the others are lower case; each key must
        // match the sender and ActivityNew5 exactly, or the value silently becomes 0 or null.
        p8FirmwareVersion = extras.getInt("P8FirmwareVersion");
        colorCode = extras.getInt("colorCode");
        meatProbeMac = extras.getString("MeatProbeMac");
        // getDouble returns 0.0 when "BatteryVol" is absent.
        batteryVol = extras.getDouble("BatteryVol");

        // getParcelable returns null when the key is absent; that null is forwarded as is.
        btDevice = extras.getParcelable("SelectedBtDevice");

        // A new Bundle is built on every click from the fields set above, so repeated taps send
        // identical values except for meatType.
        beefImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meatType = "Beef";

                Bundle b = new Bundle();

                // The put order does not matter, but each key must be the one ActivityNew5 or a
                // later screen reads.
                b.putString("cooktype", cookType);
                b.putString("meattype", meatType);
                b.putInt("hostid", hostId);
                b.putInt("udid", udid);
                b.putInt("p8ModelType", p8ModelType);
                b.putInt("p8BattType", p8BattType);
                b.putInt("colorCode", colorCode);
                b.putInt("initInternal", initInternal);
                b.putInt("initAmbient", initAmbient);
                b.putInt("ca1", ca1);
                b.putInt("ca2", ca2);
                b.putInt("ca3", ca3);
                b.putInt("ca4", ca4);

                // Same mixed-case keys as the reads in onCreate, so the next screen sees them
                // under the names it was sent.
                b.putInt("P8FirmwareVersion", p8FirmwareVersion);
                b.putDouble("BatteryVol", batteryVol);
                b.putString("MeatProbeMac", meatProbeMac);

                b.putParcelable("SelectedBtDevice", btDevice);

                Intent intent = new Intent();

                // Every meat leads to ActivityNew5; the choice travels only in the "meattype"
                // extra.
                intent.setClass(ActivityNew4.this, ActivityNew5.class);
                // putExtras copies the bundle's entries into the intent, so the bundle is not
                // reused after this.
                intent.putExtras(b);

                // This activity is not finished, so pressing back on ActivityNew5 returns here and
                // a different meat can be picked.
                startActivity(intent);
            }
        });

        // Same payload as the beef image listener; if one of the pair changes, the other must
        // change with it.
        beefLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meatType = "Beef";

                Bundle b = new Bundle();

                b.putString("cooktype", cookType);
                b.putString("meattype", meatType);
                b.putInt("hostid", hostId);
                b.putInt("udid", udid);
                b.putInt("p8ModelType", p8ModelType);
                b.putInt("p8BattType", p8BattType);
                b.putInt("colorCode", colorCode);
                b.putInt("initInternal", initInternal);
                b.putInt("initAmbient", initAmbient);
                b.putInt("ca1", ca1);
                b.putInt("ca2", ca2);
                b.putInt("ca3", ca3);
                b.putInt("ca4", ca4);

                b.putInt("P8FirmwareVersion", p8FirmwareVersion);
                b.putDouble("BatteryVol", batteryVol);
                b.putString("MeatProbeMac", meatProbeMac);

                b.putParcelable("SelectedBtDevice", btDevice);

                Intent intent = new Intent();

                intent.setClass(ActivityNew4.this, ActivityNew5.class);
                intent.putExtras(b);

                startActivity(intent);
            }
        });

        // Pork pair, image first; differs from the beef listeners only in the meatType string.
        porkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meatType = "Pork";

                Bundle b = new Bundle();

                b.putString("cooktype", cookType);
                b.putString("meattype", meatType);
                b.putInt("hostid", hostId);
                b.putInt("udid", udid);
                b.putInt("p8ModelType", p8ModelType);
                b.putInt("p8BattType", p8BattType);
                b.putInt("colorCode", colorCode);
                b.putInt("initInternal", initInternal);
                b.putInt("initAmbient", initAmbient);
                b.putInt("ca1", ca1);
                b.putInt("ca2", ca2);
                b.putInt("ca3", ca3);
                b.putInt("ca4", ca4);

                b.putInt("P8FirmwareVersion", p8FirmwareVersion);
                b.putDouble("BatteryVol", batteryVol);
                b.putString("MeatProbeMac", meatProbeMac);

                b.putParcelable("SelectedBtDevice", btDevice);

                Intent intent = new Intent();

                intent.setClass(ActivityNew4.this, ActivityNew5.class);
                intent.putExtras(b);

                startActivity(intent);
            }
        });

        // Must stay identical to the pork image listener above.
        porkLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meatType = "Pork";

                Bundle b = new Bundle();

                b.putString("cooktype", cookType);
                b.putString("meattype", meatType);
                b.putInt("hostid", hostId);
                b.putInt("udid", udid);
                b.putInt("p8ModelType", p8ModelType);
                b.putInt("p8BattType", p8BattType);
                b.putInt("colorCode", colorCode);
                b.putInt("initInternal", initInternal);
                b.putInt("initAmbient", initAmbient);
                b.putInt("ca1", ca1);
                b.putInt("ca2", ca2);
                b.putInt("ca3", ca3);
                b.putInt("ca4", ca4);

                b.putInt("P8FirmwareVersion", p8FirmwareVersion);
                b.putDouble("BatteryVol", batteryVol);
                b.putString("MeatProbeMac", meatProbeMac);

                b.putParcelable("SelectedBtDevice", btDevice);

                Intent intent = new Intent();

                intent.setClass(ActivityNew4.this, ActivityNew5.class);
                intent.putExtras(b);

                startActivity(intent);
            }
        });

        // Poultry pair, image first; only meatType differs from the other meats.
        poultryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meatType = "Poultry";

                Bundle b = new Bundle();

                b.putString("cooktype", cookType);
                b.putString("meattype", meatType);
                b.putInt("hostid", hostId);
                b.putInt("udid", udid);
                b.putInt("p8ModelType", p8ModelType);
                b.putInt("p8BattType", p8BattType);
                b.putInt("colorCode", colorCode);
                b.putInt("initInternal", initInternal);
                b.putInt("initAmbient", initAmbient);
                b.putInt("ca1", ca1);
                b.putInt("ca2", ca2);
                b.putInt("ca3", ca3);
                b.putInt("ca4", ca4);

                b.putInt("P8FirmwareVersion", p8FirmwareVersion);
                b.putDouble("BatteryVol", batteryVol);
                b.putString("MeatProbeMac", meatProbeMac);

                b.putParcelable("SelectedBtDevice", btDevice);

                Intent intent = new Intent();

                intent.setClass(ActivityNew4.this, ActivityNew5.class);
                intent.putExtras(b);

                startActivity(intent);
            }
        });

        // Must stay identical to the poultry image listener above.
        poultryLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meatType = "Poultry";

                Bundle b = new Bundle();

                b.putString("cooktype", cookType);
                b.putString("meattype", meatType);
                b.putInt("hostid", hostId);
                b.putInt("udid", udid);
                b.putInt("p8ModelType", p8ModelType);
                b.putInt("p8BattType", p8BattType);
                b.putInt("colorCode", colorCode);
                b.putInt("initInternal", initInternal);
                b.putInt("initAmbient", initAmbient);
                b.putInt("ca1", ca1);
                b.putInt("ca2", ca2);
                b.putInt("ca3", ca3);
                b.putInt("ca4", ca4);

                b.putInt("P8FirmwareVersion", p8FirmwareVersion);
                b.putDouble("BatteryVol", batteryVol);
                b.putString("MeatProbeMac", meatProbeMac);

                b.putParcelable("SelectedBtDevice", btDevice);

                Intent intent = new Intent();

                intent.setClass(ActivityNew4.this, ActivityNew5.class);
                intent.putExtras(b);

                startActivity(intent);
            }
        });

        // Sends "Fish"; ActivityNew5 shows it with the title "Seafood", but the extra itself must
        // stay "Fish" to match there.
        fishImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meatType = "Fish";

                Bundle b = new Bundle();

                b.putString("cooktype", cookType);
                b.putString("meattype", meatType);
                b.putInt("hostid", hostId);
                b.putInt("udid", udid);
                b.putInt("p8ModelType", p8ModelType);
                b.putInt("p8BattType", p8BattType);
                b.putInt("colorCode", colorCode);
                b.putInt("initInternal", initInternal);
                b.putInt("initAmbient", initAmbient);
                b.putInt("ca1", ca1);
                b.putInt("ca2", ca2);
                b.putInt("ca3", ca3);
                b.putInt("ca4", ca4);

                b.putInt("P8FirmwareVersion", p8FirmwareVersion);
                b.putDouble("BatteryVol", batteryVol);
                b.putString("MeatProbeMac", meatProbeMac);

                b.putParcelable("SelectedBtDevice", btDevice);

                Intent intent = new Intent();

                intent.setClass(ActivityNew4.this, ActivityNew5.class);
                intent.putExtras(b);

                startActivity(intent);
            }
        });

        // Must stay identical to the fish image listener above.
        fishLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meatType = "Fish";

                Bundle b = new Bundle();

                b.putString("cooktype", cookType);
                b.putString("meattype", meatType);
                b.putInt("hostid", hostId);
                b.putInt("udid", udid);
                b.putInt("p8ModelType", p8ModelType);
                b.putInt("p8BattType", p8BattType);
                b.putInt("colorCode", colorCode);
                b.putInt("initInternal", initInternal);
                b.putInt("initAmbient", initAmbient);
                b.putInt("ca1", ca1);
                b.putInt("ca2", ca2);
                b.putInt("ca3", ca3);
                b.putInt("ca4", ca4);

                b.putInt("P8FirmwareVersion", p8FirmwareVersion);
                b.putDouble("BatteryVol", batteryVol);
                b.putString("MeatProbeMac", meatProbeMac);

                b.putParcelable("SelectedBtDevice", btDevice);

                Intent intent = new Intent();

                intent.setClass(ActivityNew4.this, ActivityNew5.class);
                intent.putExtras(b);

                startActivity(intent);
            }
        });

        // Lamb pair, image first; only meatType differs from the other meats.
        lambImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meatType = "Lamb";

                Bundle b = new Bundle();

                b.putString("cooktype", cookType);
                b.putString("meattype", meatType);
                b.putInt("hostid", hostId);
                b.putInt("udid", udid);
                b.putInt("p8ModelType", p8ModelType);
                b.putInt("p8BattType", p8BattType);
                b.putInt("colorCode", colorCode);
                b.putInt("initInternal", initInternal);
                b.putInt("initAmbient", initAmbient);
                b.putInt("ca1", ca1);
                b.putInt("ca2", ca2);
                b.putInt("ca3", ca3);
                b.putInt("ca4", ca4);

                b.putInt("P8FirmwareVersion", p8FirmwareVersion);
                b.putDouble("BatteryVol", batteryVol);
                b.putString("MeatProbeMac", meatProbeMac);

                b.putParcelable("SelectedBtDevice", btDevice);

                Intent intent = new Intent();

                intent.setClass(ActivityNew4.this, ActivityNew5.class);
                intent.putExtras(b);

                startActivity(intent);
            }
        });

        // Must stay identical to the lamb image listener above.
        lambLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meatType = "Lamb";

                Bundle b = new Bundle();

                b.putString("cooktype", cookType);
                b.putString("meattype", meatType);
                b.putInt("hostid", hostId);
                b.putInt("udid", udid);
                b.putInt("p8ModelType", p8ModelType);
                b.putInt("p8BattType", p8BattType);
                b.putInt("colorCode", colorCode);
                b.putInt("initInternal", initInternal);
                b.putInt("initAmbient", initAmbient);
                b.putInt("ca1", ca1);
                b.putInt("ca2", ca2);
                b.putInt("ca3", ca3);
                b.putInt("ca4", ca4);

                b.putInt("P8FirmwareVersion", p8FirmwareVersion);
                b.putDouble("BatteryVol", batteryVol);
                b.putString("MeatProbeMac", meatProbeMac);

                b.putParcelable("SelectedBtDevice", btDevice);

                Intent intent = new Intent();

                intent.setClass(ActivityNew4.this, ActivityNew5.class);
                intent.putExtras(b);

                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home arrow is consumed here; every other item goes to the superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                // finish pops this screen and returns to the one that launched it, with no result
                // set.
                finish();
                return true;
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }
}
