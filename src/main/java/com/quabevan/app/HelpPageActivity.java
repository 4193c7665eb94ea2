/*
 * Shows one help page in a shared layout. Subclasses pass a title and a text string resource to
 * the constructor, and onCreate puts them into the layout's two text views. It also follows the
 * keep-screen-on preference and gives the toolbar an up arrow. The up arrow and the back key both
 * close the page with the same slide animation.
 */
package com.quabevan.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * One help page: the topic of the Help and FAQ row that opens it, and its text. The Help*
 * and *FAQ screens only name their two strings.
 */
public class HelpPageActivity extends AppCompatActivity {
    /**
     * These are string resource ids fixed at construction, and there is no no-argument
     * constructor, so every subclass must pass both.
     */
    private final int titleId, textId;

    protected HelpPageActivity(int titleId, int textId) {
        this.titleId = titleId;
        this.textId = textId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_page);

        ((TextView) findViewById(R.id.txv_help_title)).setText(titleId);
        ((TextView) findViewById(R.id.txv_help_text)).setText(textId);

        // The screen stays on unless screenOnDuringCook was stored as false, because a missing
        // value defaults to true.
        if (getSharedPreferences("sharedVariables", MODE_PRIVATE).getBoolean("screenOnDuringCook", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_help_page));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
