package com.quabevan.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the Wi-Fi networks a bridge can join: the SSID, the signal strength in percent and
 * whether the network needs a password. It keeps the caller's three lists, which the caller
 * refills in place before notifyDataSetChanged().
 */
public class ApListAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private ArrayList<String> ssids;
    private ArrayList<String> strengths;
    private ArrayList<String> auths;

    /**
     * The three lists must keep the same length and order, since getCount() follows ssids only.
     */
    public ApListAdapter(Context context, ArrayList<String> ssids, ArrayList<String> strengths, ArrayList<String> auths) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.ssids = ssids;
        this.strengths = strengths;
        this.auths = auths;
    }

    @Override
    public int getCount() {
        return ssids.size();
    }

    @Override
    public Object getItem(int position) {
        return ssids.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list hands one over.
        View rowView = convertView != null ? convertView : layoutInflater.inflate(R.layout.ap_list_row, parent, false);
        TextView ssidText = (TextView) rowView.findViewById(R.id.textView_ap_row_ssid);
        TextView detailText = (TextView) rowView.findViewById(R.id.textView_ap_row_detail);
        ssidText.setText(ssids.get(position));
        // Any auth text containing "OPEN" counts as open. Otherwise the raw auth text is shown,
        // e.g. "Secured (WPA2)".
        String security = auths.get(position).contains("OPEN") ? "Open" : "Secured (" + auths.get(position) + ")";
        // The strength is shown as given; nothing here converts it to percent.
        detailText.setText("Signal strength: " + strengths.get(position) + "%   " + security);
        return rowView;
    }
}
