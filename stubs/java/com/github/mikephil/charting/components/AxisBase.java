// Stand-in for MPAndroidChart's AxisBase, written for this project (not the real library).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/** Label formatter and on/off flags of an axis. The callers use both long and short names. */
public class AxisBase {
    private IAxisValueFormatter valueFormatter;
    private boolean drawGridLines = true;
    private boolean enabled = true;

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** Same as setValueFormatter. */
    public void a(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** Turns the grid lines at the labels on or off. */
    public void a(boolean enabled) {
        drawGridLines = enabled;
    }

    /** Shows or hides the axis labels. */
    public void b(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    /** The label for a value: from the formatter if one is set, else the value with one decimal. */
    public String format(float value) {
        // The default is one decimal; the library chooses decimals from the label spacing.
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : String.format("%.1f", value);
    }
}
