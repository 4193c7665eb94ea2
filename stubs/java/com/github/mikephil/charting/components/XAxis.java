// Stand-in for MPAndroidChart's XAxis, written for this project (not the real library).
package com.github.mikephil.charting.components;

/** The x axis; this stand-in always draws its labels below the plot, so the position is not kept. */
public class XAxis extends AxisBase {
    public enum XAxisPosition {
        BOTTOM
    }

    /**
     * Ignored, so labels always go below; the library's default position is top.
     */
    public void setPosition(XAxisPosition position) {
    }

    /** Same as setPosition. */
    public void a(XAxisPosition position) {
    }
}
