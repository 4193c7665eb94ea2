package com.quabevan.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.ArrayList;

/**
 * Asks for the permissions that the main screen checks (location for the Bluetooth scans, storage
 * for the cook files), then goes on to Now Cooking. The first run ends here (from the welcome
 * screen's Skip, or after a login made during it), so the slides are not shown again.
 */
public class PermissionSettingActivity1 extends AppCompatActivity {

    /**
     * These are the only permissions checked here.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_setting1);

        findViewById(R.id.button_aps1_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> missing = new ArrayList<>();
                // Runtime permissions exist from Android M on; before that the list stays empty
                // and the user goes straight on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    for (String permission : PERMISSIONS) {
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            missing.add(permission);
                        }
                    }
                }
                if (missing.isEmpty()) {
                    goOn();
                } else {
                    // Only the permissions not yet granted are asked for. The answer comes to
                    // onRequestPermissionsResult whatever the request code.
                    requestPermissions(missing.toArray(new String[missing.size()]), 1);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refused permission is asked for again by FirstActivity.
        goOn();
    }

    private void goOn() {
        // This is cleared whether or not anything was granted, so later starts skip the welcome
        // slides.
        getSharedPreferences("sharedVariables", MODE_PRIVATE).edit().putBoolean("FirstTimeShowSlides", false).apply();
        Intent intent = new Intent(this, FirstActivity.class);
        // A fresh task means Back from Now Cooking cannot return to the first-run screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
