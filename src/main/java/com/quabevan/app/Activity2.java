/*
 * Second step: shows the meat and cook type received from Activity1, lists matching meat cuts from
 * MeatDatabaseHelper in a spinner, and sends all three choices on to Activity3. A result from
 * Activity3 is passed back with RESULT_OK and the screen closes.
 */
package com.quabevan.app;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

public class Activity2 extends AppCompatActivity {
    /**
     * Stays null until the spinner reports a selection, so the button does nothing when the query
     * found no cuts.
     */
    String selectedMeatCut;
    final int requestCode = 105;


    public Activity2() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_2);
        Bundle bundle = getIntent().getExtras();
        final String meatType = bundle.getString("meattype");
        final String cookType = bundle.getString("cooktype");
        TextView textMeatType = (TextView) findViewById(R.id.textView202);
        TextView textCookType = (TextView) findViewById(R.id.textView204);
        TextView textMeatCut = (TextView) findViewById(R.id.textView205);
        Spinner spinMeatCut = (Spinner) findViewById(R.id.spinner201);
        Button button201 = (Button) findViewById(R.id.button201);
        textMeatType.setText(meatType);
        textCookType.setText(cookType);



        MeatDatabaseHelper dbHelper = new MeatDatabaseHelper(this);
        // Column 3 of each returned row is taken as the cut name.
        Cursor cursor = dbHelper.getMeatIndex(meatType, cookType);
        if (cursor.getCount() > 0){
            String info = "There are "+ cursor.getCount()+" options:\n";
            // Sized to the row count; the read after moveToFirst plus one read per moveToNext
            // fills exactly that many slots.
            final String[] name  = new String[cursor.getCount()];
            int i=0;
            cursor.moveToFirst();
            name[i] = cursor.getString(3);
            i++;
            info += "Meat Cut:" + cursor.getString(3) + "\n";
            while(cursor.moveToNext()) {
                name[i] = cursor.getString(3);
                i++;
                info += "Meat Cut:" + cursor.getString(3) + "\n";
            }
            ArrayAdapter meatCutAdapter = new ArrayAdapter(this,
                    android.R.layout.simple_spinner_dropdown_item,name);
            spinMeatCut.setAdapter(meatCutAdapter);
            spinMeatCut.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedMeatCut = name[i];
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            textMeatCut.setText(info);
            // The summary is built but hidden; only the error text in the other branch stays
            // visible.
            textMeatCut.setVisibility(View.GONE);

        }else
            textMeatCut.setText("error in querying db!\n");




        View.OnClickListener clickListener1 = new View.OnClickListener() {
            @Override
            public void onClick(View view){
                if (selectedMeatCut == null) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(Activity2.this, Activity3.class);
                Bundle bundle = new Bundle();
                bundle.putString("meattype", meatType);
                bundle.putString("cooktype", cookType);
                bundle.putString("meatcut", selectedMeatCut);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        };
        button201.setOnClickListener(clickListener1);
        // The cut names were copied into name earlier, so the listeners and the button never touch
        // the cursor or the database after this close.
        dbHelper.close();
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent resIntent){
        // -1 is RESULT_OK; whatever Activity3 returned is passed back to Activity1, which forwards
        // it in turn.
        setResult(-1,resIntent);
        finish();
    }
}
