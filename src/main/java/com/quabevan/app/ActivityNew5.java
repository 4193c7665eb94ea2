/*
 * Shows a header image and title for the meat it receives, fills a list with cut names that
 * MeatDatabaseHelper returns for that meat and cook type, and starts ActivityNew6 when a cut is
 * tapped. onCreate reads the extras, picks the header, runs the query and attaches the adapter, in
 * that order; the item listener uses the fields set there.
 */
package com.quabevan.app;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the cuts for the chosen meat and cook type from MeatDatabaseHelper and passes the chosen
 * cut on to ActivityNew6, together with every extra this screen received.
 */
public class ActivityNew5 extends AppCompatActivity {
    Toolbar toolbar;
    ImageView meatImage;
    TextView meatTitle;
    String cookType;
    String meatType;
    String meatStickName;
    int hostId;
    int udid;
    ListView cutList;
    BluetoothDevice btDevice;
    MeatDatabaseHelper database;
    Cursor cursor;
    ArrayList<String> cutNames;
    ItemListAdapter adapter;

    //Screen Dim Flag
    private boolean screenOnDuringCook;

    //Shared Preference
    private SharedPreferences prefs;

    /* Binding Views */
    private void bindViews() {
        // Must run after setContentView; findViewById searches the inflated layout.
        toolbar = (Toolbar) findViewById(R.id.toolbar_n05);
        meatImage = (ImageView) findViewById(R.id.imageView_n501);
        meatTitle = (TextView) findViewById(R.id.textView_n501);
        cutList = (ListView) findViewById(R.id.listView_n501);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new5);

        bindViews();

        cutNames = new ArrayList<>();
        cutNames.clear();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //Set Shared Setting
        prefs = getSharedPreferences("sharedVariables", MODE_PRIVATE);
        // Defaults to true when the preference was never saved.
        screenOnDuringCook = prefs.getBoolean("screenOnDuringCook", true);
        if(screenOnDuringCook)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // This screen needs a launching intent with extras; getExtras returns null otherwise.
        Bundle extras = getIntent().getExtras();

        cookType = extras.getString("cooktype");
        meatType = extras.getString("meattype");
        hostId = extras.getInt("hostid");
        udid = extras.getInt("udid");
        // getString returns null if "MeatStickName" is absent, and that null is forwarded.
        meatStickName = extras.getString("MeatStickName");
        btDevice = extras.getParcelable("SelectedBtDevice");

        // Compares against the exact strings ActivityNew4 sends, and "meattype" must be present
        // because equals is called on it. Any other value gets the generic image and the title
        // "Meat"; "Fish" is titled "Seafood".
        if(meatType.equals("Beef")) {
            meatImage.setImageResource(R.drawable.cow_100);
            meatTitle.setText("Beef");
        } else if(meatType.equals("Pork")) {
            meatImage.setImageResource(R.drawable.pig_100);
            meatTitle.setText("Pork");
        } else if(meatType.equals("Poultry")) {
            meatImage.setImageResource(R.drawable.chicken_100);
            meatTitle.setText("Poultry");
        } else if(meatType.equals("Fish")) {
            meatImage.setImageResource(R.drawable.wholefish_100);
            meatTitle.setText("Seafood");
        } else if(meatType.equals("Lamb")) {
            meatImage.setImageResource(R.drawable.sheep_100);
            meatTitle.setText("Lamb");
        } else {
            meatImage.setImageResource(R.drawable.jamon_100);
            meatTitle.setText("Meat");
        }

        database = new MeatDatabaseHelper(this);
        cursor = database.getMeatIndex(meatType, cookType);

        // Checked first because the do-while body runs once before moveToNext; on an empty result
        // the list is simply left empty.
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();

            do{
                // The fourth column (index 3) of each row supplies the text shown in the list.
                cutNames.add(cursor.getString(3));

            }while(cursor.moveToNext());
        }

        adapter = new ItemListAdapter(ActivityNew5.this, cutNames);
        cutList.setAdapter(adapter);

        cutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                view.setSelected(true);

                // The item is one of the cutNames strings, sent on as "meatcut".
                String item = ((ListView)parent).getItemAtPosition(position).toString();

                Bundle b = new Bundle();

                b.putString("cooktype", cookType);
                b.putString("meattype", meatType);
                b.putString("meatcut", item);
                b.putInt("hostid", hostId);
                b.putInt("udid", udid);
                b.putString("MeatStickName", meatStickName);

                b.putParcelable("SelectedBtDevice", btDevice);

                Intent intent = new Intent();

                intent.setClass(ActivityNew5.this, ActivityNew6.class);

                // All incoming extras are copied first and b second, so b's keys replace any of
                // the same name. Values this screen never reads, such as "p8ModelType" or "ca1",
                // still reach ActivityNew6.
                intent.putExtras(getIntent());
                intent.putExtras(b);

                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Returns to the meat picker, where another meat can be chosen.
                finish();
                return true;
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }
}
