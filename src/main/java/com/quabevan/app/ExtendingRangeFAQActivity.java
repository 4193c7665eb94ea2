/*
 * Shows one question whose answer stays hidden until the question is tapped; once shown, it cannot
 * be hidden again. The window follows the screenOnDuringCook preference. Leaving through the
 * toolbar's up arrow or the back key plays the same slide animation.
 */
package com.quabevan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * This activity will list the questions and hint the tips of extending cooking range.
 */
public class ExtendingRangeFAQActivity extends AppCompatActivity {
    private Toolbar toolbar;
    TextView  questionText, answerText;
    private SharedPreferences preferences;
    private boolean screenOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_extending_range_faq);

        questionText        = (TextView)findViewById(R.id.txv_extend_q1);
        answerText          = (TextView)findViewById(R.id.txv_extend_a1);
        // GONE, rather than INVISIBLE, keeps the answer from taking layout space until it is
        // revealed.
        answerText.setVisibility(View.GONE);

        preferences = getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
        screenOn = preferences.getBoolean("screenOnDuringCook", true);
        if (screenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        toolbar = (Toolbar) findViewById(R.id.toolbar_extending_range_faq_1);
        setSupportActionBar(toolbar);
        // Turns the toolbar's home icon into an up arrow, which onOptionsItemSelected handles; the
        // title is hidden.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        questionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerText.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Called after finish() so it replaces the default closing animation; returning
                // true below marks the item as handled.
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Called after super, which finishes the activity, so the slide animation applies to that
        // finish.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

}
