/*
 * Collects a roasting setup for one meat cut and hands it to Activity4. It reads the meat type,
 * cook type and cut from the launching intent and looks up the cut's serial string in the
 * database. Internal-temp rows decide which of five doneness levels can be picked. Roasting-size
 * and check-table rows configure a weight seekbar in steps of 0.1, or hide it for doneness-only
 * cooking. The button sends every choice to Activity4, and any result from it is passed back to
 * this screen's caller.
 */
package com.quabevan.app;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class Activity3 extends AppCompatActivity {

    /**
     * Starts at -1 and becomes the first enabled doneness position during setup, then follows each
     * spinner selection; it is sent as "donenessSet".
     */
    int donenessIndex = -1;
    /**
     * Stays -1 when the weight controls are hidden, so Activity4 then receives -1 as "set_weight".
     */
    double selectedWeight = -1;
    /**
     * One flag per doneness position; doneness values read from the database must be 0 to 4, and
     * the doneness array resource must hold at most five items, or an index goes out of bounds.
     */
    Boolean[] donenessEnabled = {false,false,false,false,false};

    final int requestCode = 105;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_3);

        // The caller must supply the "meattype", "cooktype" and "meatcut" extras; all three are
        // captured as finals for the click listener.
        Bundle callerBundle = this.getIntent().getExtras();
        final String meatType = callerBundle.getString("meattype");
        final String cookType = callerBundle.getString("cooktype");
        final String meatCut = callerBundle.getString("meatcut");

        final TextView unitIdentifier1 = (TextView) findViewById(R.id.textView302);
        final TextView unitIdentifier2 = (TextView) findViewById(R.id.textView303);
        final TextView chosenWeight = (TextView) findViewById(R.id.textView304);
        final TextView donenessLabel = (TextView) findViewById(R.id.textView305);
        final TextView noDataMsg = (TextView) findViewById(R.id.textView307);
        final SeekBar weightBar = (SeekBar) findViewById(R.id.seekBar301);
        final Spinner donenessSpinner = (Spinner) findViewById(R.id.spinner301);
        Button nextButton = (Button) findViewById(R.id.button301);

        MeatDatabaseHelper db = new MeatDatabaseHelper(this);
        Cursor meatIndexCur = db.getMeatIndexByCut(meatType,cookType,meatCut);
        // Needs at least one matching row, because column 0 of the first row is read at once as
        // the serial string.
        meatIndexCur.moveToFirst();
        TextView selectView = (TextView) findViewById(R.id.textView301);

        final String serialNumberStr = meatIndexCur.getString(0);
        // Integer.parseInt throws NumberFormatException if the serial string is not a plain
        // integer.
        int SerialNum = Integer.parseInt(serialNumberStr);

        Cursor tempTableCur = db.getInternalTempBySerial(serialNumberStr);
        // The row count is only shown in the header text.
        int totalEntries = tempTableCur.getCount();
        String stringToDisplay = "There are " + totalEntries + " internal_temps.\n";

        selectView.setText("You are going to roast: " + meatType + "\nCook Type: "
                + cookType + "\nMeat Cut: " + meatCut + "\n" + stringToDisplay+"\n");

        //fill the doneness spinner choices
        final String[] donenessItems = getResources().getStringArray(R.array.doneness);
        //create a list of items for the spinner.
        tempTableCur.moveToFirst();
        int donenessCount;

        // moveToFirst already points at row one, so it is read before the moveToNext loop; this
        // also needs at least one temp row. For example, rows with column 1 values 1 and 3 give
        // flags {false,true,false,true,false}.
        donenessCount = Integer.parseInt(tempTableCur.getString(1));
        donenessEnabled[donenessCount] = true;
        while(tempTableCur.moveToNext()){
            donenessCount = Integer.parseInt(tempTableCur.getString(1));
            donenessEnabled[donenessCount] = true;
        }
        //finish reading temp_table from database;

        //Now we have the status of enable/disable list: donenessEnabled

        ArrayAdapter<String> donenessSetAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_dropdown_item, donenessItems){
            // Returning false keeps that level from being chosen in the dropdown, while it still
            // appears in the list.
            @Override
            public boolean isEnabled(int position) {
                return donenessEnabled[position];

            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The simple_spinner_dropdown_item layout produces a TextView, which the cast
                // relies on.
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;

                if (donenessEnabled[position]) {
                    mTextView.setTextColor(Color.BLACK);
                } else {
                    mTextView.setTextColor(Color.GRAY); // Disabled val
                    //as users want to see the options even though they cannot be selected
                }
                return mView;

            }
        };
        donenessSetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        donenessSpinner.setAdapter(donenessSetAdapter);
        int defaultIndex = 0;
        // With the flags above the loop stops at i=1, so both donenessIndex and the spinner
        // default become 1.
        for(int i = 0; i<5; i++ ){
            if(donenessEnabled[i]) {
                donenessIndex = i;
                defaultIndex = i;
                break;
            }
        }
        //choose the first enabled doneness as default, else the first item;
        donenessSpinner.setSelection(defaultIndex,true);

        //Finish updating and enabling doneness_spinner
        //**********************************************************************************

        donenessSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        // Keeps donenessIndex in step with the spinner, so the click handler sends
                        // the latest choice.
                        donenessIndex = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }

                }
        );



        //Setup the seekbar for weight selection
        //*********************************************************************************
        Cursor roastingSizeCursor = db.getRoastingSizes(serialNumberStr);

        // The first row seeds the range, with column 0 as the minimum and column 1 as the maximum;
        // the loop further down widens it.
        roastingSizeCursor.moveToFirst();
        double minWeight = Double.parseDouble(roastingSizeCursor.getString(0));
        double maxWeight = Double.parseDouble(roastingSizeCursor.getString(1));

        //There should be only one entry
        Cursor checkTableCursor = db.getCheckTable(serialNumberStr);
        checkTableCursor.moveToFirst();
        // Column 1 is time per pound, column 2 is time for each side and column 3 is the unit type
        // (0 pounds, 1 ounces, anything else inches).
        final int timePerPound = Integer.parseInt(checkTableCursor.getString(1));
        final int timeForEachSide = Integer.parseInt(checkTableCursor.getString(2));
        final int unitType = Integer.parseInt(checkTableCursor.getString(3));

        //find current min and max for roastingSizeTable
        if((minWeight == -1.0)&&(timePerPound == 0)) {
            //This case is "cook by doneness only"
            unitIdentifier1.setVisibility(View.GONE);
            // Doneness-only case: every weight control is hidden, the no-data message stays
            // visible and selectedWeight stays -1.
            unitIdentifier2.setVisibility(View.GONE);
            chosenWeight.setVisibility(View.GONE);
            donenessLabel.setVisibility(View.GONE);
            weightBar.setVisibility(View.GONE);
        }
        else {
            noDataMsg.setVisibility(View.GONE);

            // Takes the smallest minimum and largest maximum over all rows; rows (2,4) and (1.5,6)
            // give 1.5 to 6.
            while(roastingSizeCursor.moveToNext()) {

                if(minWeight > Double.parseDouble(roastingSizeCursor.getString(0))){
                    minWeight = Double.parseDouble(roastingSizeCursor.getString(0));
                }
                if(maxWeight < Double.parseDouble(roastingSizeCursor.getString(1))){
                    maxWeight = Double.parseDouble(roastingSizeCursor.getString(1));
                }
            }
            //if unit type is minute/pound and -1 is used for dummy data insert, we have to nullify it.
            if((timePerPound==1)&&maxWeight==-1&&minWeight==-1){
                // When time per pound is 1 and both bounds are still -1, the bar instead spans 0
                // to 30.
                minWeight=0;
                maxWeight=30;
            }
            String minWeightStr=minWeight+"";
            String maxWeightStr=maxWeight+"";

            unitIdentifier1.setText(minWeightStr);
            unitIdentifier2.setText(maxWeightStr);
            //*****************************
            //This area is for seekbar
            weightBar.setMax((int)((maxWeight-minWeight)*10));
            //One unit of seekBar means 0.1;
            weightBar.setProgress((int)((maxWeight-minWeight)*5));
            // The bar counts tenths of a unit, so 1.5 to 6 gives max 45 and a starting progress of
            // 22, since (int) truncates 22.5. These calls come before the listener is attached, so
            // they do not run onProgressChanged.
            weightBar.incrementProgressBy(1);
            // Taken directly as the midpoint rather than from the progress: 1.5 to 6 shows 3.75
            // until the bar is moved.
            selectedWeight = (maxWeight+minWeight)/2; //Showing the middle result

            String weightStr = "";

            if(unitType==0){
                weightStr = selectedWeight+" lbs.";
            }
            else if(unitType==1)
                weightStr = selectedWeight+" oz.";
            else {
                weightStr = selectedWeight+" inches";
                // The inches unit is treated as thickness, so the label prompt is changed to
                // match.
                donenessLabel.setText("Please Select thickness:");
            }
            chosenWeight.setText(weightStr);
            //finish showing default text

            final double dummyMinWeight = minWeight;

            // Maps progress back to a weight as i/10 plus the minimum: progress 22 with a minimum
            // of 1.5 gives 3.7.
            weightBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener(){
                        // Reused on each progress change to hold the formatted label.
                        String stringToSet;
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            selectedWeight = (double)i/10+dummyMinWeight;

                            if(unitType==0){
                                this.stringToSet = selectedWeight+" lbs.";
                            }
                            else if(unitType==1)
                                this.stringToSet = selectedWeight+" oz.";
                            else {
                                this.stringToSet = selectedWeight+" inches";
                            }
                            chosenWeight.setText(this.stringToSet);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    }
            );


        }

        //End of OnSeekBarChangeListener
        //*********************************************************************



        //End of Setup the seek bar
        //**********************************************************************


        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads selectedWeight and donenessIndex when clicked, so the bundle carries the
                // current choices rather than the setup defaults.
                Intent nextIntent = new Intent();
                nextIntent.setClass(Activity3.this, Activity4.class);
                Bundle bundlePassing = new Bundle();
                bundlePassing.putString("meattype",meatType);
                bundlePassing.putString("cooktype",cookType);
                bundlePassing.putString("meatcut",meatCut);
                bundlePassing.putString("serialno_str",serialNumberStr);
                bundlePassing.putDouble("set_weight",selectedWeight);
                bundlePassing.putInt("donenessSet",donenessIndex);
                bundlePassing.putInt("time_per_pound",timePerPound);
                bundlePassing.putInt("time_for_each_side",timeForEachSide);
                nextIntent.putExtras(bundlePassing);
                // Request code 0 is passed, and onActivityResult does not check which request
                // returned.
                startActivityForResult(nextIntent, 0);
            }
        });



        // All database values the listeners need are already copied into local finals, so they do
        // not touch the database after it is closed.
        db.close();


        //should check first if SerialNum contains only single int.


    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards Activity4's data as RESULT_OK whatever its resultCode, then finishes, so the
        // whole chain of screens returns to its caller.
        setResult(RESULT_OK,data);
        finish();
    }
}
