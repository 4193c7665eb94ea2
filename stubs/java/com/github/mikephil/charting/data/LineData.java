// Stand-in for MPAndroidChart's LineData, written for this project (not the real library).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** The data sets of a chart (kept by reference). */
public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    /** Returns {xMin, xMax, yMin, yMax} over all entries as they are now, or null if there are none. */
    public float[] getMinMax() {
        float[] minMax = null;
        for (ILineDataSet set : dataSets) {
            for (Entry e : set.getEntries()) {
                if (minMax == null) {
                    minMax = new float[] {e.i(), e.i(), e.b(), e.b()};
                }
                minMax[0] = Math.min(minMax[0], e.i());
                minMax[1] = Math.max(minMax[1], e.i());
                minMax[2] = Math.min(minMax[2], e.b());
                minMax[3] = Math.max(minMax[3], e.b());
            }
        }
        return minMax;
    }
}
