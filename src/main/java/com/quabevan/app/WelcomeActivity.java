/*
 * First-run introduction that pages through four slide layouts in a ViewPager, with a row of dot
 * indicators. onCreate stores the company identity and the permission flag, applies
 * keep-screen-on, and sends users whose FirstTimeShowSlides flag is false straight to
 * FirstActivity. Page changes drive updateDots and the visibility of the next button, which
 * appears on the last slide. Pressing next there opens the tutorial screen and finishes this one,
 * while a toolbar menu item opens the permission settings screen instead.
 */
package com.quabevan.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WelcomeActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private MyViewPagerAdapter pagerAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dotViews;
    private int[] slideLayouts;
    private Button skipButton, nextButton;
    private Toolbar toolbar;

    private SharedPreferences preferences;
    private boolean screenOn;

    /**
     * Stays 0, so each start of this screen overwrites CompanyIden with 0, which WCSetActivity
     * maps to the MeatStick wording.
     */
    private int companyIdentity = 0;

    boolean navigated;

    /**
     * Starts the permission screen without finishing, so back returns to the slides; every item is
     * reported as handled.
     */
    private Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.skip_welcome_1:
                    Log.d("SKIP_CLICK", "Skip clicked!");
                    Intent intent = new Intent(WelcomeActivity.this, PermissionSettingActivity1.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("sharedVariables", MODE_PRIVATE);
        preferences.edit().putInt("CompanyIden", companyIdentity).apply();
        // Reset to false on each creation of this screen.
        preferences.edit().putBoolean("ShouldGoToGrantPermission", false).apply();
        screenOn = preferences.getBoolean("screenOnDuringCook", true);

        if (screenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Read before the extras check below, so an intent with extras still shows the slides this
        // time and only suppresses them on later launches.
        Boolean isTimeFinished = preferences.getBoolean("FirstTimeShowSlides", true);

        if(getIntent().getExtras() !=null){
            preferences.edit().putBoolean("FirstTimeShowSlides", false).apply();
        }


        // finish() does not end onCreate, so the layout and pager below are still set up before
        // the activity closes.
        if (!isTimeFinished) {
            Intent homeIntent = new Intent(this, FirstActivity.class);
            startActivity(homeIntent);
            finish();
        }

        setContentView(R.layout.activity_welcome);

        navigated = false;

        viewPager = (ViewPager) findViewById(R.id.view_pager_welcome);
        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots_welcome);
        skipButton = (Button) findViewById(R.id.btn_skip_welcome);
        nextButton = (Button) findViewById(R.id.btn_next_welcome);
        toolbar = (Toolbar) findViewById(R.id.toolbar_welcome_1);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setOnMenuItemClickListener(menuItemClickListener);

        // Page order and count come from this array; getCount, the dots and the last-page check
        // all use its length of 4.
        slideLayouts = new int[]{R.layout.welcome_slide1, R.layout.welcome_slide2,
                R.layout.welcome_slide3, R.layout.welcome_slide4};

        // Draws the dots with page 0 highlighted before the pager reports any selection.
        updateDots(0);

        pagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Despite its name, this button moves back one page; from index 0 the target is -1
                // and is ignored.
                int toItem = getOffsetItem(-1);
                if (toItem >= 0) {
                    viewPager.setCurrentItem(toItem);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int toItem = getOffsetItem(+1);
                // On the last page, index 3 plus 1 gives 4, which equals the length, so the
                // tutorial opens instead.
                if (toItem < slideLayouts.length) {
                    viewPager.setCurrentItem(toItem);
                } else {
                    openTutorial();
                }
            }
        });

        // Both buttons start hidden; onPageSelected reveals only the next button, and only on the
        // last page.
        skipButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_welcome, menu);
        return true;
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            updateDots(position);

            // With four slides this is position 3.
            if (position == (slideLayouts.length - 1)) {
                nextButton.setVisibility(View.VISIBLE);


            } else {
                nextButton.setVisibility(View.INVISIBLE);
                skipButton.setVisibility(View.INVISIBLE);

            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * The result may fall outside 0..count-1, so callers check the bounds.
     */
    private int getOffsetItem(int offset) {
        return viewPager.getCurrentItem() + offset;
    }

    private void updateDots(int currentPage) {
        // Each call rebuilds every dot from scratch, so the dot count always matches slideLayouts.
        dotViews = new TextView[slideLayouts.length];
        dotsLayout.removeAllViews();

        for (int i = 0; i < dotViews.length; i++) {
            dotViews[i] = new TextView(this);
            // Html.fromHtml turns the numeric entity into a bullet character.
            dotViews[i].setText(Html.fromHtml("&#8226;"));
            dotViews[i].setTextSize(35);
            dotViews[i].setTextColor(getResources().getColor(R.color.dot_dark_screen3));
            dotsLayout.addView(dotViews[i]);
        }

        // Guards against an empty slide list; otherwise currentPage must be a valid index or the
        // array access throws.
        if (dotViews.length > 0) {
            dotViews[currentPage].setTextColor(getResources().getColor(R.color.dot_light_screen3));
        }

    }

    private void openTutorial() {
        // Finishing removes the slides from the back stack.
        Intent tutorialIntent = new Intent(this, QSTutorialT5Activity.class);
        startActivity(tutorialIntent);
        finish();
    }

    public class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public MyViewPagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflates with attachToRoot false and then adds the view itself, because PagerAdapter
            // expects instantiateItem to attach the page and return its key object.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d("WILLIE-1", "Position: " + position);

            View view;
            if (position == 3) {
                view = inflater.inflate(slideLayouts[position], container, false);

                container.addView(view);
            } else {
                view = inflater.inflate(slideLayouts[position], container, false);

                container.addView(view);
            }
            return view;
        }

        @Override
        public int getCount() {
            return slideLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // The returned view is the page key, so an identity comparison matches pages to views.
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Detaches a page view when ViewPager drops it from the range of pages it keeps.
            container.removeView(view);
        }
    }
}
