/*
 * Renders each CookEntry in a caller-owned list as one card row, choosing between a "start new
 * cook" placeholder, probes whose name starts with G8 or P8, and all other probes. For G8/P8
 * probes, getView parses the probe number, battery level and colour code out of fixed positions in
 * the name. For other probes it reads target, times, temperatures, firmware, voltage, meat type
 * and connection type from the entry's getters. It converts between Celsius and Fahrenheit so
 * readings match the unit passed to the constructor, using adjustAmbient and the conversion
 * helpers. The list is kept by reference and read on every call, so each row reflects the list's
 * contents when it is drawn.
 */
package com.quabevan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ProbeListAdapter extends BaseAdapter 
{
    /**
     * Shared with the caller, not copied; getCount, getItem and getView all index straight into
     * it, so it must not be null.
     */
    private ArrayList<CookEntry> probes;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Private preferences file "sharedVariables"; only the "CompanyIden" key is read, to choose
     * the G8/P8 name prefix.
     */
    private SharedPreferences prefs;
    /**
     * Display unit for the whole list: 0 shows Celsius, and any other value takes the Fahrenheit
     * paths. It is compared against each entry's getUnitType to decide whether values need
     * converting.
     */
    private int unit;
    
    
    /**
     * Stores the list reference and unit as given and fetches the inflater and preferences once,
     * so getView does no service lookups per row.
     */
    public ProbeListAdapter(Context context, ArrayList<CookEntry> probes, int unit) 
	{
      super();
      this.context = context;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.probes = probes;
      this.unit = unit;
      prefs = this.context.getSharedPreferences("sharedVariables", Context.MODE_PRIVATE);
  	}


    @Override
    public int getCount() 
	{
        return probes.size(); //returns total of items in the list
    }


    @Override
    public Object getItem(int position) 
	{
        return probes.get(position); //returns list item at the specified position
    }

    
    //returns an identifier for each item in the list
    @Override
    public long getItemId(int position) 
	{
        // Looks the item up again and returns the index of the first equal entry, which equals
        // position as long as the list holds no equal entries.
        return probes.indexOf(getItem(position));
    }

    
    // This is the backbone of the class, it handles all the probes in the list
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
	{
    	// Instantiating the layout XML file into the list item:
    	convertView = inflater.inflate(R.layout.list_item2, parent, false);

        //Get the BLE name from the list_item
        TextView bleNameTextView = (TextView) convertView.findViewById(R.id.textViewL02);
        // The row is inflated fresh on every call and the recycled convertView is discarded. Every
        // colour, visibility and text therefore starts from the layout's defaults, and nothing
        // carries over from a previous probe. All widgets are looked up before any branch, because
        // each path below writes to a different subset of them.
        TextView bleIndenTextView = (TextView) convertView.findViewById(R.id.textViewL03);
        TextView targetTempTextView = (TextView) convertView.findViewById(R.id.textViewL04);
        TextView timeCookingTextView = (TextView) convertView.findViewById(R.id.textViewL05);
        TextView ambientTempTextView = (TextView) convertView.findViewById(R.id.textViewL06);
        TextView internalTempTextView = (TextView) convertView.findViewById(R.id.textViewL01);
        TextView startNewCook_textView = (TextView) convertView.findViewById(R.id.textView_li2_startnewcook);
        
        //Get the image from list_item
        ImageView meatIconImageView = (ImageView) convertView.findViewById(R.id.imageViewLB01);
        ImageView connectivityIconImageView = (ImageView) convertView.findViewById(R.id.imageViewL0002);
        ImageView targetIconImageView = (ImageView) convertView.findViewById(R.id.imageViewL03);
        ImageView timeCookingIconImageView = (ImageView) convertView.findViewById(R.id.imageViewL04);
        ImageView timeWhenFinishImageView = (ImageView) convertView.findViewById(R.id.imageViewL05);
        ImageView ambientTempImageView = (ImageView) convertView.findViewById(R.id.imageViewL06);
        
        ImageView internalTempImageView = (ImageView) convertView.findViewById(R.id.imageViewL01);
        
        ImageView image_li2_B = (ImageView) convertView.findViewById(R.id.imageView_Li2B_circle);
        ImageView image_li2_fg1 = (ImageView) convertView.findViewById(R.id.imageView_listItem2_fg1);

        CardView cardView = (CardView) convertView.findViewById(R.id.cardView_li2);

        FrameLayout frame_layout_li2_1 = (FrameLayout) convertView.findViewById(R.id.frame_layout_listitem2_1);

        ImageView list_item2_batt_icon = (ImageView) convertView.findViewById(R.id.list_item2_batt_icon);
        TextView textView_list_item2_batt = (TextView) convertView.findViewById(R.id.textView_list_item2_batt);

        RelativeLayout color_code = (RelativeLayout)convertView.findViewById(R.id.rLayout_4color_code);



        // 1) If the position is outside the list, return the empty row
        if(probes.size() <= position)
        {
        	// Returns an unfilled, freshly inflated row rather than letting probes.get throw.
        	// Since getCount reports probes.size(), the list view normally never asks for such a
        	// position.
        	return convertView;
        }
        
        // Declared here but only assigned in the non-G8/P8 branch, in each of its three display
        // paths before use.
        int cookTime, expectedTime;

        //2) placeholder item to start a new cook
        if (probes.get(position).getName().equalsIgnoreCase("WannaStartANewCookForMeatProbe") ){
            // The placeholder entry reuses the row as a "start new cook" card: all readings and
            // icons are removed from the layout. The colour strip is made INVISIBLE rather than
            // GONE, so it keeps its space.
            bleNameTextView.setVisibility(View.GONE);
            bleIndenTextView.setVisibility(View.GONE);
            targetTempTextView.setVisibility(View.GONE);
            timeCookingTextView.setVisibility(View.GONE);
            ambientTempTextView.setVisibility(View.GONE);
            internalTempTextView.setVisibility(View.GONE);


            meatIconImageView.setVisibility(View.GONE);
            connectivityIconImageView.setVisibility(View.GONE);
            targetIconImageView.setVisibility(View.GONE);
            timeCookingIconImageView.setVisibility(View.GONE);
            timeWhenFinishImageView.setVisibility(View.GONE);
            ambientTempImageView.setVisibility(View.GONE);
            internalTempImageView.setVisibility(View.GONE);
            image_li2_B.setVisibility(View.GONE);

            startNewCook_textView.setVisibility(View.VISIBLE);
            color_code.setVisibility(View.INVISIBLE);

        }


    	//3) If the BLE device name starts with G8 or P8
    	else if (probes.get(position).getName().length() >= 2 && (probes.get(position).getName().substring(0, 2).equals("G8") || probes.get(position).getName().substring(0, 2).equals("P8"))) {

            // Everything in this branch comes from fixed character positions in the name rather
            // than from the entry's getters. Index 2 picks the number format and charging state,
            // index 7 the battery icon set and colour, 13 to 18 the hex probe number, and 29
            // onward the battery digits. A NumberFormatException from either hex parse leaves the
            // rest of this branch undone.
            int probeNumber, probeBattery;
            String macFull3x2;
            char top2ByteBLE;

            try {
                Log.d("DEV-P8G8" , probes.get(position).getName());

                // Six hex characters at indices 13 to 18; a name shorter than 19 characters fails
                // here before any widget is set.
                macFull3x2 = probes.get(position).getName().substring(13, 19);// hexMacCode6Digits3x2

                // Character '0' or '2' at index 2 uses all six hex digits, otherwise only the last
                // four, and the result is kept to four decimal digits. For "0A1B2C": the full form
                // gives 0x0A1B2C = 662316, which becomes 2316; the short form gives 0x1B2C = 6956.
                if ( probes.get(position).getName().charAt(2) == '0' || probes.get(position).getName().charAt(2) == '2'){
                    probeNumber = (int) (Long.parseLong(macFull3x2, 16) % 10000);
                } else {
                    probeNumber = (int) (Long.parseLong(macFull3x2.substring(2, 6), 16) % 10000);
                }

                probes.get(position).getName().substring(15, 19);

                // Everything from index 29 to the end of the name holds the battery digits.
                String bleDataInteger5dig = probes.get(position).getName().substring(29);

                // The "100" test must come first, otherwise a three-character "100" would fall
                // into the next branch and be read as 10. For "857" the result is 85, for "57" it
                // is 5, and any other length counts as full.
                if (bleDataInteger5dig.contains("100")){
                    probeBattery = 100;
                } else if (bleDataInteger5dig.length() == 3) {
                    probeBattery = Integer.parseInt(bleDataInteger5dig.substring(0, 2));
                } else if (bleDataInteger5dig.length() == 2) {
                    probeBattery = Integer.parseInt(bleDataInteger5dig.substring(0, 1));
                } else {
                    probeBattery = 100;
                }

                // A digit here selects the "c"-suffixed icon set with lower-bound thresholds. A
                // letter A to J selects the plain set with upper-bound thresholds. Any other
                // character leaves the layout's battery icon in place, even though its frame is
                // shown.
                top2ByteBLE = probes.get(position).getName().charAt(7);

                // Shown before the icon choice so the battery frame appears even when neither
                // character range below matches.
                frame_layout_li2_1.setVisibility(View.VISIBLE);

                if (top2ByteBLE <= 57 && top2ByteBLE >= 48) { // top2ByteBLE between '0' and '9'
                    // Character '4' at index 2 overrides the percentage and shows the charging
                    // icon, but only in the digit icon set.
                    if (probes.get(position).getName().charAt(2) == '4'){ // in charge
                        list_item2_batt_icon.setImageResource(R.drawable.p840_incharge1);
                    } else if (probeBattery >= 95) {
                        list_item2_batt_icon.setImageResource(R.drawable.battery_c6c);
                    } else if (probeBattery >= 80) {
                        list_item2_batt_icon.setImageResource(R.drawable.battery_c5c);
                    } else if (probeBattery >= 65) {
                        list_item2_batt_icon.setImageResource(R.drawable.battery_c4c);
                    } else if (probeBattery >= 40) {
                        list_item2_batt_icon.setImageResource(R.drawable.battery_c3c);
                    } else if (probeBattery >= 15) {
                        list_item2_batt_icon.setImageResource(R.drawable.battery_c2c);
                    } else {
                        list_item2_batt_icon.setImageResource(R.drawable.battery_c1c);
                    }

                } else if (top2ByteBLE <= 74 && top2ByteBLE >= 65) { // top2ByteBLE between 'A' and 'J'
                    // Thresholds here are inclusive upper bounds, unlike the digit set above. For
                    // example, 40 maps to battery_c2 here, but to battery_c3 in the digit set.
                    if ( probeBattery <= 5 ) {
                        list_item2_batt_icon.setImageResource(R.drawable.battery_c0);
                    } else if ( probeBattery <= 15 ) {
                        list_item2_batt_icon.setImageResource(R.drawable.battery_c1);
                    } else if ( probeBattery <= 40 ) {
                        list_item2_batt_icon.setImageResource(R.drawable.battery_c2);
                    } else if ( probeBattery <= 65 ) {
                        list_item2_batt_icon.setImageResource(R.drawable.battery_c3);
                    } else if ( probeBattery <= 80 ) {
                        list_item2_batt_icon.setImageResource(R.drawable.battery_c4);
                    } else if ( probeBattery <= 90 ) {
                        list_item2_batt_icon.setImageResource(R.drawable.battery_c5);
                    } else {
                        list_item2_batt_icon.setImageResource(R.drawable.battery_c6);
                    }
                }



                // Defaults to 1 when the key is missing; any value other than 0 or 1 leaves the
                // name text as inflated. The number is zero-padded to four digits, so 42 becomes
                // "MP0042".
                int cIden = prefs.getInt("CompanyIden", 1);
                if (cIden == 0) { // MS name prefix
                    bleNameTextView.setText("MS" + String.format("%04d", probeNumber));
                } else if (cIden == 1) { // MP name prefix
                    bleNameTextView.setText("MP" + String.format("%04d", probeNumber));
                }
                // This branch has no identifier, target or cook-time data to show, so fixed dashes
                // fill those fields.
                bleIndenTextView.setText("- - : - -");

                targetTempTextView.setText("- - -");

                timeCookingTextView.setText("- - : - -");

                // no valid temperature readings yet
                if (probes.get(position).getAmbientTemp() < -3 && probes.get(position).getInternalTemp() < -3) {
                    // Both readings must be below -3 to count as missing; a single low value still
                    // falls through to the unit paths below.
                    ambientTempTextView.setText("- - -");
                    internalTempTextView.setText(" - "+'\u00B0');
                    internalTempTextView.setTextSize(38);

                } else if (probes.get(position).getAmbientTemp() == 0 && probes.get(position).getInternalTemp() == 0 ){
                    // Exactly zero for both readings is also treated as no data yet.
                    ambientTempTextView.setText("- - -");
                    internalTempTextView.setText(" - "+'\u00B0');
                    internalTempTextView.setTextSize(38);

                } else if(unit == 0){
                    // Readings are treated as Celsius in this branch: adjustAmbient gets type 0
                    // here, and the Fahrenheit path below converts them. Celsius keeps one
                    // decimal.
                    ambientTempTextView.setText( String.format("%.1f", adjustAmbient(0, probes.get(position).getInternalTemp(),probes.get(position).getAmbientTemp())) + '\u00B0');
                    internalTempTextView.setText( String.format("%.1f", probes.get(position).getInternalTemp())+'\u00B0');
                    internalTempTextView.setTextSize(38);

                } else  {
                    // Converts after the Celsius adjustment and shows whole degrees, so 20.0
                    // becomes 32 + 20 × 9/5 = 68.
                    double adjustAmbientTempF = 32.0 + adjustAmbient(0, probes.get(position).getInternalTemp(),probes.get(position).getAmbientTemp())
                            *9.0/5.0;
                    double adjustInternalTempF = 32.0 + probes.get(position).getInternalTemp() *9.0/5.0;

                    ambientTempTextView.setText(String.format("%.0f", adjustAmbientTempF) + '\u00B0');
                    internalTempTextView.setText(String.format("%.0f", adjustInternalTempF)+'\u00B0');
                    internalTempTextView.setTextSize(38);
                }




                // Clears the meat icon and uses the connectivity slot for the probe image; the
                // meat-type and connection logic in the other branch never runs for G8/P8 rows.
                meatIconImageView.setImageResource(android.R.color.transparent);
                connectivityIconImageView.setImageResource(R.drawable.meatprobe1_1);
                // Character codes 48 to 52 are '0' to '4' and 65 to 69 are 'A' to 'E', so both the
                // digit and letter forms map to the same five colours. Anything else is
                // transparent.
                if ( top2ByteBLE == 48 || top2ByteBLE == 65
                        ) {  // black
                    color_code.setBackgroundColor(context.getResources().getColor(android.R.color.black));
                } else if ( top2ByteBLE == 49 || top2ByteBLE == 66
                        ) { // red
                    color_code.setBackgroundColor(context.getResources().getColor(R.color.mscolor_red));
                } else if ( top2ByteBLE == 50 || top2ByteBLE == 67
                        ) { // yellow
                    color_code.setBackgroundColor(context.getResources().getColor(R.color.mscolor_yellow));
                } else if ( top2ByteBLE == 51 || top2ByteBLE == 68
                        ) { // green
                    color_code.setBackgroundColor(context.getResources().getColor(R.color.mscolor_green));
                } else if ( top2ByteBLE == 52 || top2ByteBLE == 69
                        ) { // blue
                    color_code.setBackgroundColor(context.getResources().getColor(R.color.mscolor_blue));
                } else {
                    color_code.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                }


            } catch (NumberFormatException macex) {
                // Not numeric character in mac
                macex.printStackTrace();
            }


        } // end of G8 / P8 probes

    	else {
		// Set up front because the paths below only set text and rely on this size.
		internalTempTextView.setTextSize(38);

        // 0) change the background color if the item alarm is triggered, pink/red
		int probeNowType = probes.get(position).getUnitType();
	    
	    // Target alarm takes priority over the pre-alarm. Both require a positive threshold and a
	    // positive reading, so unset (zero) thresholds never tint the card. Without a match the
	    // card keeps the layout colour; the connection switch at the end may still replace it with
	    // grey.
	    if (probes.get(position).getInternalTemp() >= probes.get(position).getTargetTemp()) {
            if (probes.get(position).getTargetTemp() > 0 && probes.get(position).getInternalTemp() > 0) {
                cardView.setCardBackgroundColor(Color.rgb(255, 30, 70));
            }
        } else if (probes.get(position).getInternalTemp() >= probes.get(position).getPreAlarmTemp()) {
            if (probes.get(position).getPreAlarmTemp() > 0 && probes.get(position).getInternalTemp() > 0) {
                cardView.setCardBackgroundColor(Color.rgb(255, 170, 230));
            }
        }

	    
	    //1)The type of the probe is the same as the one choosen inside Settings
        if (probeNowType == unit) {  // Compare each stick type (0 or 1) with the Unit type (0 or 1)
            // Probe and display share a unit, so values are shown without conversion; only the
            // formatting differs between Celsius and Fahrenheit.
            if (probes.get(position).getInternalTemp() > probes.get(position).getTargetTemp()) {
                bleNameTextView.setText("" + probes.get(position).getName());
            } else {
                bleNameTextView.setText("" + probes.get(position).getName());
            }
            bleIndenTextView.setText("" + probes.get(position).getIdentifier());
            // Target is shown as the raw int with a degree sign, in the probe's own unit.
            targetTempTextView.setText(probes.get(position).getTargetTemp() + "" +'\u00B0');

            cookTime = probes.get(position).getCookTime();
            expectedTime = probes.get(position).getExpectedTime();

            //0) Determine which time is shown, the time expected to finish cooking or the time cooking
            if (cookTime < expectedTime) {
                // Shows the expected finish time until the cook time reaches it, then the elapsed
                // cook time. The value is divided as seconds and shifted up by one minute before
                // splitting. For 5399: 5459 / 3600 = 1 hour, and (5459 % 3600) / 60 = 30 minutes,
                // giving "01:30".
                timeCookingTextView.setText(String.format("%02d",((expectedTime + 60) / 3600)) +":"+String.format("%02d", (((expectedTime + 60) % 3600 )/ 60)));
            } else {
                timeCookingTextView.setText(String.format("%02d", ((cookTime + 60) / 3600)) + ":" + String.format("%02d", (((cookTime + 60) % 3600) / 60)));
            }

            // With meat type 0, the time is hidden while ambient is below 30 for Celsius probes or
            // 86 for Fahrenheit ones, which is the same temperature in the two scales. A cook time
            // of exactly -30 keeps the time visible.
            if (probeNowType == 0) {
                if (probes.get(position).getMeatType() == 0 && probes.get(position).getAmbientTemp() < 30 && probes.get(position).getCookTime() != -30) {
                    timeCookingTextView.setText("- - : - -"); // not in temp, it shouldn't show the cooking time
                }
            } else {
                if (probes.get(position).getMeatType() == 0 && probes.get(position).getAmbientTemp() < 86 && probes.get(position).getCookTime() != -30) {
                    timeCookingTextView.setText("- - : - -"); // not in temp, it shouldn't show the cooking time
                }
            }

            // An internal reading below 1 counts as no reading yet, and both temperature fields
            // are dashed regardless of the ambient value.
            if (probes.get(position).getInternalTemp() < 1) {
                ambientTempTextView.setText(" - " + '\u00B0');
                internalTempTextView.setText(" - " + '\u00B0');

            } else if (probeNowType == 0) {
                // The truncating cast after adding 0.6 rounds up only from .4 upward: adjusted
                // 24.4 gives 25, while 24.3 gives 24.
                ambientTempTextView.setText(String.format("%d", (int) (adjustAmbient(probeNowType, probes.get(position).getInternalTemp(), probes.get(position).getAmbientTemp())+0.6)) + '\u00B0');
                internalTempTextView.setText(String.format("%.1f", probes.get(position).getInternalTemp()) + '\u00B0');
            } else {
                // Fahrenheit values are cast to int, which truncates, so 71.9 shows as 71.
                ambientTempTextView.setText(String.format("%d", (int) adjustAmbient(probeNowType, probes.get(position).getInternalTemp(), probes.get(position).getAmbientTemp())) + '\u00B0');
                internalTempTextView.setText(String.format("%d", (int) probes.get(position).getInternalTemp()) + '\u00B0');
            }

        }

	    //2) The type of the probe is NOT the same as the one choosen inside Settings, it's the opposite
    	else {


            // From here on, conversion is needed because the probe's unit differs from the display
            // unit. The same time and meat-type rules as above apply, keyed on the probe's own
            // unit.
            if (unit == 0) { // shown in celsius

                if (probes.get(position).getInternalTemp() > probes.get(position).getTargetTemp()) {
                    bleNameTextView.setText("" + probes.get(position).getName());
                } else {
                    bleNameTextView.setText("" + probes.get(position).getName());
                }
                bleIndenTextView.setText("" + probes.get(position).getIdentifier());

                cookTime = probes.get(position).getCookTime();
                expectedTime = probes.get(position).getExpectedTime();

                //0) Determine which time is shown, the time expected to finish cooking or the time cooking
                if (cookTime < expectedTime) {
                    timeCookingTextView.setText(String.format("%02d",((expectedTime + 60) / 3600)) +":"+String.format("%02d", (((expectedTime + 60) % 3600 )/ 60)));
                } else {
                    timeCookingTextView.setText(String.format("%02d", ((cookTime + 60) / 3600)) + ":" + String.format("%02d", (((cookTime + 60) % 3600) / 60)));
                }

                if (probeNowType == 0) {
                    if (probes.get(position).getMeatType() == 0 && probes.get(position).getAmbientTemp() < 30 && probes.get(position).getCookTime() != -30) {
                        timeCookingTextView.setText("- - : - -"); // not in temp, it shouldn't show the cooking time
                    }
                } else {
                    if (probes.get(position).getMeatType() == 0 && probes.get(position).getAmbientTemp() < 86 && probes.get(position).getCookTime() != -30) {
                        timeCookingTextView.setText("- - : - -"); // not in temp, it shouldn't show the cooking time
                    }
                }

                // no internal temperature reading yet
                if (probes.get(position).getInternalTemp() < 1) {
                    // Only the target is still shown when there is no internal reading. A
                    // Fahrenheit target is converted to the half-degree Celsius form, so 200
                    // becomes 93.5.
                    ambientTempTextView.setText(" - " + '\u00B0');
                    internalTempTextView.setText(" - " + '\u00B0');
                    if (probeNowType == 0) {
                        targetTempTextView.setText(probes.get(position).getTargetTemp() + "" +'\u00B0');
                    } else {
                        targetTempTextView.setText(String.format("%.1f", fahrenheitToCelsius(probes.get(position).getTargetTemp())) + '\u00B0');
                    }

                } else if (probeNowType == 0) {
                    targetTempTextView.setText(probes.get(position).getTargetTemp() + "" +'\u00B0');
                    // adding 0.6 rounds the ambient number
                    ambientTempTextView.setText(String.format("%d", (int) (adjustAmbient(probeNowType, probes.get(position).getInternalTemp(), probes.get(position).getAmbientTemp())+0.6)) + '\u00B0');
                    internalTempTextView.setText(String.format("%.1f", probes.get(position).getInternalTemp()) + '\u00B0');
                } else {
                    // Ambient is adjusted in the probe's Fahrenheit scale first, then converted.
                    // It is shown as a whole degree, while internal and target keep the
                    // half-degree decimal, e.g. internal 100 gives 38.0.
                    int tempCAmbient = fahrenheitToRoundedCelsius(adjustAmbient(probeNowType, probes.get(position).getInternalTemp(), probes.get(position).getAmbientTemp()));
                    double doubleTempCInternal = fahrenheitToCelsius(probes.get(position).getInternalTemp());
                    targetTempTextView.setText(String.format("%.1f", fahrenheitToCelsius(probes.get(position).getTargetTemp())) + '\u00B0');
                    ambientTempTextView.setText(String.format("%d",tempCAmbient) + '\u00B0');
                    internalTempTextView.setText(String.format("%.1f", doubleTempCInternal) + '\u00B0');
                }

            } else { // or Fahrenheit

                if (probes.get(position).getInternalTemp() > probes.get(position).getTargetTemp()) {
                    bleNameTextView.setText("" + probes.get(position).getName());
                } else {
                    bleNameTextView.setText("" + probes.get(position).getName());
                }
                bleIndenTextView.setText("" + probes.get(position).getIdentifier());


                cookTime = probes.get(position).getCookTime();
                expectedTime = probes.get(position).getExpectedTime();

                //0) Determine which time is shown, the time expected to finish cooking or the time cooking
                if (cookTime < expectedTime) {
                    timeCookingTextView.setText(String.format("%02d", ((expectedTime + 60) / 3600)) + ":" + String.format("%02d", (((expectedTime + 60) % 3600) / 60)));
                } else {
                    timeCookingTextView.setText(String.format("%02d", ((cookTime + 60) / 3600)) + ":" + String.format("%02d", (((cookTime + 60) % 3600) / 60)));
                }

                if (probeNowType == 0) {
                    if (probes.get(position).getMeatType() == 0 && probes.get(position).getAmbientTemp() < 30 && probes.get(position).getCookTime() != -30) {
                        timeCookingTextView.setText("- - : - -"); // not in temp, it shouldn't show the cooking time
                    }
                } else {
                    if (probes.get(position).getMeatType() == 0 && probes.get(position).getAmbientTemp() < 86 && probes.get(position).getCookTime() != -30) {
                        timeCookingTextView.setText("- - : - -"); // not in temp, it shouldn't show the cooking time
                    }
                }

                // no internal temperature reading yet
                if (probes.get(position).getInternalTemp() < 1) {
                    ambientTempTextView.setText(" - " + '\u00B0');
                    internalTempTextView.setText(" - " + '\u00B0');
                    if (probeNowType == 0) {
                        // Celsius targets are converted with truncation before adding 32, so 63
                        // becomes (int)113.4 + 32 = 145.
                        targetTempTextView.setText( String.format("%d", celsiusToFahrenheit(probes.get(position).getTargetTemp())) + '\u00B0');
                    } else {
                        targetTempTextView.setText(String.format("%d", probes.get(position).getTargetTemp()) + '\u00B0');
                    }

                } else if (probeNowType == 0) {

                    // All three values go through celsiusToFahrenheit, so each is truncated after
                    // scaling; 37.7 becomes 67 + 32 = 99.
                    int tempFAmbient = celsiusToFahrenheit(adjustAmbient(probeNowType, probes.get(position).getInternalTemp(), probes.get(position).getAmbientTemp()));
                    int tempFInternal = celsiusToFahrenheit(probes.get(position).getInternalTemp());
                    targetTempTextView.setText( String.format("%d", celsiusToFahrenheit(probes.get(position).getTargetTemp())) + '\u00B0');
                    ambientTempTextView.setText(String.format("%d", tempFAmbient) + '\u00B0');
                    internalTempTextView.setText(String.format("%d", tempFInternal) + '\u00B0');
                } else {
                    // Already in Fahrenheit; the target is printed as an int and the readings are
                    // truncated by the casts.
                    targetTempTextView.setText(String.format("%d",probes.get(position).getTargetTemp()) + '\u00B0');
                    ambientTempTextView.setText(String.format("%d", (int)adjustAmbient(probeNowType, probes.get(position).getInternalTemp(), probes.get(position).getAmbientTemp())) + '\u00B0');
                    internalTempTextView.setText(String.format("%d",  (int)probes.get(position).getInternalTemp()) + '\u00B0');
                }

            }
        }


        // hide out-of-range target temps and show the readings around the freezing point as zero
		if(probeNowType == 0) {
            // This pass runs after the unit paths and overwrites their text. For Celsius probes, a
            // target above 120 is dashed. A reading below -2.9 is dashed, and a reading from -1 to
            // 1 is shown as freezing in the display unit ("0.0" or "32").
            if ( probes.get(position).getTargetTemp() > 120){
                targetTempTextView.setText(" - " + '\u00B0');
            }

            if ( probes.get(position).getAmbientTemp() < -2.9) {
                ambientTempTextView.setText(" - " + '\u00B0');
            } else if ( probes.get(position).getAmbientTemp() <= 1.0 && probes.get(position).getAmbientTemp() >= -1) {
                if (unit == 0)
                    ambientTempTextView.setText("0.0" + '\u00B0');
                else {
                    ambientTempTextView.setText("32" + '\u00B0');
                }
            }
            if (probes.get(position).getInternalTemp() < -2.9) {
                internalTempTextView.setText(" - " + '\u00B0');
            } else if ( probes.get(position).getInternalTemp() <= 1.0 && probes.get(position).getInternalTemp() >= -1) {
                if (unit == 0) {
                    internalTempTextView.setText("0.0" + '\u00B0');
                } else {
                    internalTempTextView.setText("32" + '\u00B0');
                }
            }

		} else if (probeNowType == 1){
            // Fahrenheit counterpart of the Celsius checks: a target above 250 is dashed, readings
            // below 26.1 are dashed, and 31 to 32 is shown as freezing. A probe unit type other
            // than 0 or 1 skips both blocks.
            if ( probes.get(position).getTargetTemp() > 250){
                targetTempTextView.setText(" - " + '\u00B0');
            }

            if ( probes.get(position).getAmbientTemp() < 26.1) {
                ambientTempTextView.setText(" - " + '\u00B0');
            } else if ( probes.get(position).getAmbientTemp() <= 32 && probes.get(position).getAmbientTemp() >= 31) {
                if (unit == 0)
                    ambientTempTextView.setText("0.0" + '\u00B0');
                else {
                    ambientTempTextView.setText("32" + '\u00B0');
                }
            }
            if (probes.get(position).getInternalTemp() < 26.1) {
                internalTempTextView.setText(" - " + '\u00B0');
            } else if ( probes.get(position).getInternalTemp() <= 32 && probes.get(position).getInternalTemp() >= 31) {
                if (unit == 0)
                    internalTempTextView.setText("0.0" + '\u00B0');
                else {
                    internalTempTextView.setText("32" + '\u00B0');
                }
            }

        }

        // short firmware version: no times are shown
        if (probes.get(position).getFirmwareVersion().length() < 5) {
            // Applied after the time was formatted, so a firmware string shorter than five
            // characters always ends with dashes for both fields.
            bleIndenTextView.setText("- - : - -");
            timeCookingTextView.setText("- - : - -");
        }

    	/*==========Color Part======*/

			if (probes.get(position).getColorCode() == 0){ // black
                // Unlike G8/P8 rows, the colour comes from the entry's colour code: 0 to 4 give a
                // colour, and any other value is transparent.
                color_code.setBackgroundColor(context.getResources().getColor(android.R.color.black));
			
			} else if (probes.get(position).getColorCode() == 1){ // red
                color_code.setBackgroundColor(context.getResources().getColor(R.color.mscolor_red));
        		
			} else if (probes.get(position).getColorCode() == 2){ // yellow
                color_code.setBackgroundColor(context.getResources().getColor(R.color.mscolor_yellow));
        		
			} else if (probes.get(position).getColorCode() == 3){ // green
                color_code.setBackgroundColor(context.getResources().getColor(R.color.mscolor_green));
        		
			} else if (probes.get(position).getColorCode() == 4){ // blue
                color_code.setBackgroundColor(context.getResources().getColor(R.color.mscolor_blue));
			
			} else {
                color_code.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			}

        // Logs meat type and name for every non-G8/P8 row drawn.
        Log.d("DEV-LISTAD", probes.get(position).getMeatType() + ", " + probes.get(position).getName());

        // Battery level by the probe voltage
        if (probes.get(position).getFirmwareVersion().length() == 4 && probes.get(position).getBatteryVoltage() < 4.9){

            // The battery frame appears only for four-character firmware with a voltage under 4.9;
            // otherwise the layout's default visibility stands.
            frame_layout_li2_1.setVisibility(View.VISIBLE);

            // Upper-bound voltage steps from battery_c0 to battery_c6; for example, 3.8 V exceeds
            // 3.765 but not 3.903, so it shows battery_c3.
            if( probes.get(position).getBatteryVoltage() <= 3.457){
                list_item2_batt_icon.setImageResource(R.drawable.battery_c0);
            } else if( probes.get(position).getBatteryVoltage() <= 3.634){
                list_item2_batt_icon.setImageResource(R.drawable.battery_c1);
            } else if( probes.get(position).getBatteryVoltage() <= 3.765){
                list_item2_batt_icon.setImageResource(R.drawable.battery_c2);
            } else if( probes.get(position).getBatteryVoltage() <= 3.903){
                list_item2_batt_icon.setImageResource(R.drawable.battery_c3);
            } else if( probes.get(position).getBatteryVoltage() <= 4.020){
                list_item2_batt_icon.setImageResource(R.drawable.battery_c4);
            } else if( probes.get(position).getBatteryVoltage() <= 4.096){
                list_item2_batt_icon.setImageResource(R.drawable.battery_c5);
            }  else {
                list_item2_batt_icon.setImageResource(R.drawable.battery_c6);
            }

        }

        // meat icon by the meat type range
        int meatType = probes.get(position).getMeatType();
        // Meat type ranges are 1 to 21, 22 to 47, 48 to 62, 63 to 73 and 74 to 85. Zero, negatives
        // and 86 or more fall to the final else and reuse the first icon.
        if (meatType > 0 && meatType < 22) {
            meatIconImageView.setImageResource(R.drawable.cow_100);
        } else if (meatType > 21 && meatType < 48) {
            meatIconImageView.setImageResource(R.drawable.chicken_100);
        } else if (meatType > 47 && meatType < 63) {
            meatIconImageView.setImageResource(R.drawable.pig_100);
        } else if (meatType > 62 && meatType < 74) {
            meatIconImageView.setImageResource(R.drawable.sheep_100);
        } else if (meatType > 73 && meatType < 86) {
            meatIconImageView.setImageResource(R.drawable.wholefish_100);
        } else {
            meatIconImageView.setImageResource(R.drawable.cow_100);
        }
    	
    	 // Runs last, so the grey tint in case 999 and the default case replaces any alarm colour
    	 // set at the start of this branch. Cases 0 to 2 hide the overlay image; case 999 shows
    	 // the remove-from-charger overlay.
    	 switch(probes.get(position).getConnectionType()){
      		
			case 0:		
				connectivityIconImageView.setImageResource(R.drawable.bluetooth);
				image_li2_fg1.setVisibility(View.GONE);
				break;
				
			case 1:		
				connectivityIconImageView.setImageResource(R.drawable.online_100);
				image_li2_fg1.setVisibility(View.GONE);
				break;
				
			case 2:		
				connectivityIconImageView.setImageResource(R.drawable.cloud_100);
				image_li2_fg1.setVisibility(View.GONE);
				break;

    		case 999:
                connectivityIconImageView.setImageResource(android.R.color.transparent);
                cardView.setCardBackgroundColor(Color.rgb(230,230,230));
                image_li2_fg1.setVisibility(View.VISIBLE);
                image_li2_fg1.setImageResource(R.drawable.remove_stick_from_charger1);
                image_li2_fg1.setAlpha(0.9f);
		    	break;
				
	   		default:

                // For an unlisted connection type, the lost-connection overlay appears only when
                // the firmware string is longer than five characters. Otherwise the row keeps the
                // layout's connectivity icon and overlay state.
                if (probes.get(position).getFirmwareVersion().length() > 5) {
                    connectivityIconImageView.setImageResource(android.R.color.transparent);
                    cardView.setCardBackgroundColor(Color.rgb(230,230,230));
                    image_li2_fg1.setVisibility(View.VISIBLE);

                    image_li2_fg1.setImageResource(R.drawable.lost_connection_small);
                    image_li2_fg1.setAlpha(0.9f);
                }
			   	break;
    	}           

    }

        return convertView;
    }
    
    
	/*=====ADJUST THE AMBIENT TEMP WITH INTERNAL TEMP=======*/
	private double adjustAmbient(int probeTypeNumber, double internalTemp, double ambientTemp){
		// Starts as the raw ambient and is changed only when internal is in a mid range (15 to 30
		// for type 0, 59 to 86 for any other type) and the two readings are close but not equal.
		// In that case ambient is pulled to a fixed offset from internal. For type 0, with
		// internal 20 and ambient 18.5, the gap of 1.5 lies in (1, 2.5], so the result is 19.5. A
		// gap of 1 or less, or more than 2.5, is left untouched.
		double ambientTempAdjust = ambientTemp;
		
		//==========Loop under Celsius temperature==========
		
		if (probeTypeNumber == 0) {
			
			if (internalTemp>=15 && internalTemp<=30) {
			
				// The offset keeps ambient on its original side of internal: below it becomes
				// internal - 0.5, at or above it becomes internal + 0.5.
				if( internalTemp> ambientTemp){
					if((internalTemp-ambientTemp)> 1 && (internalTemp-ambientTemp)<=2.5){
						ambientTempAdjust = internalTemp-.5;
					}
				
				} else if ( ambientTemp >= internalTemp ){
					if((ambientTemp-internalTemp)> 1 && (ambientTemp-internalTemp)<=2.5){
						ambientTempAdjust=internalTemp+.5;
					}
				}
			}
	
		}
		
		
		//===========Loop under Fahrenheit temperature===========
			
			else if (internalTemp>=59 && internalTemp<=86) {
				
				// Fahrenheit uses doubled bounds (gap above 2 and up to 5, offset 1), roughly
				// scaling the Celsius rule. Internal 70 with ambient 73 gives a gap of 3, so the
				// result is 71.
				if(internalTemp> ambientTemp){
						if((internalTemp-ambientTemp)> 2 && (internalTemp-ambientTemp)<=5){
							ambientTempAdjust = internalTemp-1;
						}
					
					} else if ( ambientTemp >= internalTemp ){
						if((ambientTemp-internalTemp)> 2 && (ambientTemp-internalTemp)<=5){
							ambientTempAdjust=internalTemp+1;
						}
					}

						
			} 
		
		// Logs every call, including those where no adjustment was made.
		Log.d("RoomTemp", "Internal: "+internalTemp+", Ambient original: "+ambientTemp+", Ambient adjust: "+ambientTempAdjust);
		return ambientTempAdjust;
		
	}
	
	/**
	 * Truncates after scaling and before adding 32, so fractional results round toward zero: 20.5
	 * gives (int)36.9 + 32 = 68.
	 */
	private int celsiusToFahrenheit(double celsProbeTemp){
		return ((int)(1.8*celsProbeTemp)) + 32;
	}
	
	private int fahrenheitToRoundedCelsius(double fahrProbeTemp){
		
		// Same half-degree rounding as fahrenheitToCelsius, then a final step that turns it into
		// an int.
		double celsProbeTempFP = ((fahrProbeTemp-32) * 5.0)/9.0;
		int celsProbeTempIP = (int)celsProbeTempFP;
		double chipCelsTemp = (celsProbeTempFP-celsProbeTempIP);
		double roundedCelsTemp = celsProbeTempIP;
		
		/* Fahrenheit to celsius code, rounded to the nearest half degree*/
		if (chipCelsTemp>0.75){
			// A positive fraction above 0.75 rounds up to the next whole degree, above 0.25 to the
			// half degree, and otherwise is dropped. Below 32 °F the fraction is negative, so
			// neither branch fires and the value is truncated toward zero.
			roundedCelsTemp = celsProbeTempIP + 1;
		} else if (chipCelsTemp > 0.25){
			roundedCelsTemp = celsProbeTempIP + 0.5;
		}
		
		// Adding 0.6 before truncating pushes half degrees up: 37.5 gives 38, and 37.0 stays 37.
		return (int)(roundedCelsTemp + 0.6);
		
	}
	
	
	/**
	 * Returns Celsius in half-degree steps. For example, 100 gives 37.78, whose fraction of 0.78
	 * rounds it to 38.0, while 99 gives 37.22, which drops to 37.0.
	 */
	private double fahrenheitToCelsius(double fahrProbeTemp){
		
		double celsProbeTempFP = ((fahrProbeTemp-32) * 5.0)/9.0;
		int celsProbeTempIP = (int)celsProbeTempFP;
		double chipCelsTemp = (celsProbeTempFP-celsProbeTempIP);
		double roundedCelsTemp = celsProbeTempIP;
		
		/* Fahrenheit to celsius code, rounded to the nearest half degree*/
		if (chipCelsTemp>0.75){
			roundedCelsTemp = celsProbeTempIP + 1;
		} else if (chipCelsTemp > 0.25){
			roundedCelsTemp = celsProbeTempIP + 0.5;
		}
		// Any fraction of 0.25 or less is discarded, so the result is never above the nearest
		// half-degree-or-whole step by more than 0.25.
		return roundedCelsTemp;
		
	}
	
}
