// Stand-in for MPAndroidChart's OnChartValueSelectedListener, written for this project (not the real library).
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * The callers implement "nothing selected" under two names: ActivityShowChart2 as
 * onNothingSelected(), ActivityShowChart1 as a(). The chart calls onNothingSelected(), which by
 * default passes on to a().
 */
public interface OnChartValueSelectedListener {
    void onValueSelected(Entry e, Highlight h);

    /**
     * A default method here; in the library both callbacks are abstract.
     */
    default void onNothingSelected() {
        a();
    }

    default void a() {
    }
}
