// Stand-in for MPAndroidChart's LineData under the short name ActivityShowChart2 uses,
// written for this project (not the real library).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class j extends LineData {
    public j(List<ILineDataSet> dataSets) {
        super(dataSets);
    }
}
