package com.quabevan.app;

import android.support.v7.app.AppCompatActivity;

// PLACEHOLDER: to be written by its area task.
public class ActivityShowSettings extends AppCompatActivity {
}
