/*
 * Shows a charging prompt as the first step before ActivityNew2. It reads private shared
 * preferences to decide whether the screen stays on and which device name the message uses. The
 * next button opens ActivityNew2 and closes this screen. The toolbar menu item opens
 * HelpA1Activity, and the home arrow closes the screen.
 */
package com.quabevan.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class ActivityNew1 extends AppCompatActivity {

    private Toolbar toolbar;
    private Button nextButton;
    private TextView messageView;
    private SharedPreferences prefs;
    private boolean screenOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new1);

        prefs = getSharedPreferences("sharedVariables",MODE_PRIVATE);
        toolbar = (Toolbar) findViewById(R.id.toolbar_n01);
        // The toolbar must become the support action bar before getSupportActionBar is called,
        // because that call returns the bar set here.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //"this.setSupportActionBar" should be set before inflateMenu
        toolbar.inflateMenu(R.menu.menu_activity_new1);
        toolbar.setOnMenuItemClickListener(menuItemListener);

        // Defaults to true, so the screen is kept on when the preference was never saved.
        screenOn = prefs.getBoolean("screenOnDuringCook",true);
        if(screenOn){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Defaults to 1; any value other than 0 or 1 leaves the message text from the layout
        // unchanged.
        int idenCheck = prefs.getInt("CompanyIden",1);

        nextButton = (Button) findViewById(R.id.button_n101);
        messageView = (TextView) findViewById(R.id.textView_actn1_1);

        if(idenCheck==1){
            messageView.setText("Plug the ThermoPin in the charger\nand wait for the LED to turn on.");
        }
        else if(idenCheck==0){
            messageView.setText("Plug the HeatWand in the charger\nand wait for the LED to turn on.");
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(ActivityNew1.this,ActivityNew2.class);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so Back in ActivityNew2 does
                // not return here.
                finish();

            }
        });

    }

    private Toolbar.OnMenuItemClickListener menuItemListener =
            new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch(menuItem.getItemId()) {
                        // The case has no break and falls into the empty default; the click is
                        // reported as handled in every case.
                        case R.id.act_new1_menu_item: {
                            Intent intent = new Intent(ActivityNew1.this, HelpA1Activity.class);
                            startActivity(intent);
                        }
                        default:
                    }
                    return true;
                }
            };

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {

            // The home arrow enabled in onCreate closes this screen.
            case android.R.id.home:
            {
                finish();
                return true;
            }
            default:
        }
        // Items not handled here go to the default handling.
        return super.onOptionsItemSelected(item);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_new1, menu);

        // Returning true lets the inflated menu be shown.
        return true;
    }
}
