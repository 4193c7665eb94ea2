/*
 * Stops GetNowCookingService, broadcasts the action "switchOffBr" for any registered receiver,
 * then finishes at once, so its layout is barely seen.
 */
package com.quabevan.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class StopServiceActivity1 extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_service1);

        Intent serviceIntent = new Intent(StopServiceActivity1.this, GetNowCookingService.class);

        stopService(serviceIntent);
        sendBroadcast(new Intent("switchOffBr"));

        finish();
    }
}
