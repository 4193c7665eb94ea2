package com.quabevan.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.io.File;

/**
 * The quick-start tutorial's page on starting a cook (after Do's and Don'ts). Next puts a sample
 * cook in its own folder and walks the user through it on a Now Cooking row (FakeSecondActivity).
 */
public class HelpA1ActivityForQuickStart extends HelpA1Activity {

    /**
     * Names the sample cook's folder and is passed as its recipe key, so both point at the same
     * files.
     */
    static final String FAKE_RECIPE_KEY = "FakeRecipe";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Button nextButton = (Button) findViewById(R.id.button_help_next);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The files are written before the screen starts, so they exist when
                // FakeSecondActivity reads them.
                writeSampleCook();
                Intent intent = new Intent(HelpA1ActivityForQuickStart.this, FakeSecondActivity.class);
                intent.putExtra("FakeRecipeKey", FAKE_RECIPE_KEY);
                startActivity(intent);
            }
        });
    }

    /** A ribeye 45 minutes into its cook, in the files that FakeSecondActivity reads. */
    private void writeSampleCook() {
        // The value is in seconds from a fixed base, the scale of the stamps below. For example,
        // the cook started 2700 s (45 min) ago, the target is 2400 s ahead, and the last reading
        // is 60 s old.
        int now = (int) (System.currentTimeMillis() / 1000 - 1483228800L);
        File folder = getExternalFilesDir(FAKE_RECIPE_KEY);
        GetNowCookingService.writeFile(new File(folder, "RecipeSetting.json"), "{\"MeatName\":\"Ribeye\",\"TimeToCook\":0,"
                + "\"TargetOvenTemperature\":250,\"AtTarget\":135,\"SeriesNumber\":\"1\","
                + "\"TemperatureUnit\":1,\"EarlyWarning\":130,\"ColorCode\":1}");
        GetNowCookingService.writeFile(new File(folder, "RecipeVersion.json"), "{\"InitialTimeStamp\":" + (now - 2700)
                + ",\"TargetTimeStamp\":" + (now + 2400) + ",\"RecipeDetailInfo\":[{\"TimeStamp\":"
                + (now - 60) + ",\"AirTemperature\":\"245\",\"InternalTemperature\":\"98\"}]}");
    }
}
