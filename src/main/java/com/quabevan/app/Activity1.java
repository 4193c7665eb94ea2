/*
 * First step of a selection flow: the user picks a meat type and a cook type from two spinners
 * filled from string-array resources, and the button passes both choices to Activity2. Choosing
 * the meat at position 4 swaps in a cook-type list whose item at position 1 is grey and cannot be
 * picked; every other meat gets the plain list. A result coming back from Activity2 is passed on
 * with RESULT_OK and this screen closes.
 */
package com.quabevan.app;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

public class Activity1 extends AppCompatActivity {
    final int requestCode = 105;
    /**
     * Both fields hold the selected text, not positions, and stay null until a spinner reports a
     * selection; they are sent on exactly as they are.
     */
    String meatType;
    String cookType;

    public Activity1() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_1);

        Spinner meatTypeSpinner = (Spinner) findViewById(R.id.spinner101);
        final ArrayAdapter<CharSequence> meatAdapter =
                ArrayAdapter.createFromResource(this, R.array.meat,
                        android.R.layout.simple_spinner_dropdown_item);
        meatTypeSpinner.setAdapter(meatAdapter);
        final Spinner cookTypeSpinner = (Spinner) findViewById(R.id.spinner102);
        Button button101 = (Button) findViewById(R.id.button101);
        AdapterView.OnItemSelectedListener spinMeatListener =
                new AdapterView.OnItemSelectedListener() {
                    // Loaded once when the listener is built; spinner positions index straight
                    // into these arrays, so they must match the resources the adapters are built
                    // from.
                    Resources res = getResources();
                    String[] meat = res.getStringArray(R.array.meat);
                    String[] cook = res.getStringArray(R.array.cooktype);

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // A new adapter is set on every meat selection, so the cook list never
                        // keeps the restriction left by an earlier choice.
                        if (i == 4) {
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(Activity1.this, android.R.layout.simple_spinner_dropdown_item, cook) {
                                @Override
                                public boolean isEnabled(int position) {
                                    // Returning false keeps the item from being chosen in the
                                    // dropdown.
                                    if (position == 1) {
                                        // Disable the second item (items positions begin with 0)
                                        return false;
                                    } else {
                                        return true;
                                    }
                                }

                                @Override
                                public View getDropDownView(int position, View convertView,
                                                            ViewGroup parent) {
                                    View mView = super.getDropDownView(position, convertView, parent);
                                    TextView mTextView = (TextView) mView;
                                    // Both branches set a colour because dropdown rows are reused
                                    // through convertView; without the black branch, a reused grey
                                    // row could show another item in grey.
                                    if (position == 1) {
                                        // Set the disable item text color
                                        mTextView.setTextColor(Color.GRAY);
                                    } else {
                                        mTextView.setTextColor(Color.BLACK);
                                    }
                                    return mView;
                                }
                            };
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            cookTypeSpinner.setAdapter(adapter);
                        } else {
                            ArrayAdapter<CharSequence> adapter =
                                    ArrayAdapter.createFromResource(Activity1.this, R.array.cooktype,
                                            android.R.layout.simple_spinner_dropdown_item);
                            cookTypeSpinner.setAdapter(adapter);
                        }

                        meatType = meat[i];

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                };
        AdapterView.OnItemSelectedListener spinCookListener =
                new AdapterView.OnItemSelectedListener() {
                    Resources res = getResources();
                    String[] cook = res.getStringArray(R.array.cooktype);

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView,
                                               View view, int i, long l) {
                        // Both cook adapters list the same cooktype array, so position i maps to
                        // the same text whichever adapter is set.
                        cookType = cook[i];
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                };
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(Activity1.this, Activity2.class);
                Bundle bundle = new Bundle();
                bundle.putString("meattype", meatType);
                bundle.putString("cooktype", cookType);
                intent.putExtras(bundle);
                // Any result from Activity2 reaches onActivityResult, which does not check the
                // request code.
                startActivityForResult(intent, 0);
            }
        };
        meatTypeSpinner.setOnItemSelectedListener(spinMeatListener);
        cookTypeSpinner.setOnItemSelectedListener(spinCookListener);
        button101.setOnClickListener(clickListener);
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent resIntent) {
        // -1 is RESULT_OK; the intent from Activity2, which may be null, is passed to whoever
        // started this screen, and finishing lets the flow unwind step by step.
        setResult(-1, resIntent);
        finish();
    }
}
