package com.quabevan.app;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

// PLACEHOLDER: to be written by its area task.
public class ApListAdapter extends ArrayAdapter<String> {
    public ApListAdapter(Context context, ArrayList<String> ssids, ArrayList<String> strengths, ArrayList<String> auths) {
        super(context, android.R.layout.simple_list_item_1, ssids);
    }
}
