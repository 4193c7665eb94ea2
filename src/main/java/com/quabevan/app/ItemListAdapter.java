/*
 * Shows a list of strings with one row per entry, inflating list_item3 for each position and
 * putting the string into its text view. The adapter keeps the caller's list itself rather than a
 * copy of it.
 */
package com.quabevan.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter showing a list of strings, one per row.
 */
public class ItemListAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
    private ArrayList<String> item_names;

    public ItemListAdapter(Context context, ArrayList<String> names) {
      layoutInflater = (LayoutInflater)
          context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      item_names=names;
    }

    @Override
    public int getCount() {
      return item_names.size();
    }

    @Override
    public Object getItem(int position) {
      return item_names.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The id is the index of the first equal string, so duplicate entries share an id: for
      // ["a","b","a"], position 2 gets id 0.
      return item_names.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	// convertView is not used, so every call inflates a new row.
    	View rowView = layoutInflater.inflate(R.layout.list_item3, parent, false);
       TextView item1 = (TextView) rowView.findViewById(R.id.textViewL301);
       item1.setText(""+item_names.get(position));
       return rowView;        
    }

}
