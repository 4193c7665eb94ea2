/*
 * Shows the FAQ screen with a toolbar, a navigation drawer and a link back to the tutorial slides.
 * onCreate binds the views, opens the "sharedVariables" preferences and applies the keep-screen-on
 * setting. It also connects drawer items to the past-cooks, settings and setup screens. onResume
 * refreshes the drawer header with the stored user details each time the screen returns. Tapping
 * the tutorial text sets a preference flag, opens WelcomeActivity and closes this screen.
 */
package com.quabevan.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class FaqActivity extends AppCompatActivity{

    private Toolbar toolbar;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TextView tutorialView;

    /**
     * Opened in onCreate before any use; onResume reads user details from it and the tutorial tap
     * writes to it.
     */
    private SharedPreferences preferences;
    private boolean keepScreenOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        bindViews();
        preferences = getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.inflateMenu(R.menu.menu_faq);
        toolbar.setOnMenuItemClickListener(menuItemClickListener);


        // Defaults to true, so the screen stays on unless the setting is stored as false; the flag
        // is cleared explicitly in that case.
        keepScreenOn = preferences.getBoolean("screenOnDuringCook", true);

        if(keepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
//---------------------------------- Navigation Bar --------------------------------------


        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                        // set item as selected to persist highlight
                        menuItem.setChecked(true);

                        int id = menuItem.getItemId();
                        // close drawer when item is tapped
                        drawerLayout.closeDrawers();

                        // Item 1 just closes this screen. Items 2, 3 and 5 start their target with
                        // CLEAR_TOP and then finish, and any other item only closes the drawer.
                        if (id == R.id.navigation_item_1) {
                            finish();
                        }
                        else if(id == R.id.navigation_item_2)
                        {
                            Intent intent = new Intent();
                            intent.setClass(FaqActivity.this, ActivityPastCook1.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();

                        }
                        else if(id == R.id.navigation_item_3)
                        {
                            Intent intent = new Intent();
                            intent.setClass(FaqActivity.this, SettingsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }

                        else if(id == R.id.navigation_item_5)
                        {
                            Intent intent = new Intent();
                            intent.setClass(FaqActivity.this, MSSetupB2.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }

                        return true;
                    }
                });


        navigationView.setItemIconTintList(null);





        // Links the drawer to the toolbar's navigation button; the overrides only call the base
        // class.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };


        drawerLayout.addDrawerListener(actionBarDrawerToggle);


        // Makes the indicator match the drawer's current state after the toggle is attached.
        actionBarDrawerToggle.syncState();






//-------------------------Navigation Bar---end-----------------------

        tutorialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // apply() saves the flag asynchronously before WelcomeActivity starts; finish()
                // removes the FAQ screen from the back stack.
                preferences.edit().putBoolean("FirstTimeShowSlides", true).apply();
                Intent intent = new Intent(FaqActivity.this, WelcomeActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }

    //nav_header_name
    //nav_header_name2
    @Override
    public void onResume() {
        super.onResume();

        // These defaults apply when nothing is stored; userAccountType defaults to -1, which leads
        // to the blank header below.
        String userAccount = preferences.getString("userAccount", "ThermoPinUserDoesNotLogin");
        String userName = preferences.getString("userName", "---");
        int nAccountType = preferences.getInt("userAccountType", -1);


        View headerView = navigationView.getHeaderView(0);

        TextView navUsername = (TextView) headerView.findViewById(R.id.nav_header_name);
        TextView navAccount = (TextView) headerView.findViewById(R.id.nav_header_name2);

        // An account type of -1, whether missing or stored, blanks both header lines whatever name
        // is stored.
        if(nAccountType == -1) {
            navUsername.setText("");
            navAccount.setText("");
        }
        else {
            navUsername.setText("" +userName);
            navAccount.setText("" +userAccount);
        }

    }

    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_faq);
        drawerLayout = (DrawerLayout) findViewById(R.id.act_faq_drawer);
            //NavigationView : represents the menu window that you open
        navigationView = (NavigationView) findViewById(R.id.afaq_nav_view);

        tutorialView = (TextView) findViewById(R.id.textView_faq_tutorial);


    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and only leaves the screen when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();

        } else {
            super.onBackPressed();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's home or up button closes this screen instead of navigating elsewhere.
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
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_faq, menu);


        return true;
    }

    /**
     * Consumes every toolbar item click; for faq_support it only builds a message string, which is
     * then left unused.
     */
    private Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            String msg = "";
            switch (item.getItemId()) {
                case R.id.faq_support:
                    msg += "Support Clicked.";

                    break;
            }
            if (!msg.equals("")) {
            }
            return true;
        }
    };



}
