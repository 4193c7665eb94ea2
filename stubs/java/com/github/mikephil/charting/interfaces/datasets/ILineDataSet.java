// Stand-in for MPAndroidChart's ILineDataSet, written for this project (not the real library).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/** What LineChart needs to draw one line. */
public interface ILineDataSet {
    List<Entry> getEntries();

    int getColor();

    boolean isDrawFilledEnabled();

    int getFillColor();

    int getFillAlpha();
}
