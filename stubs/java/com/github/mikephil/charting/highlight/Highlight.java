// Stand-in for MPAndroidChart's Highlight, written for this project (not the real library).
package com.github.mikephil.charting.highlight;

/** The selected point and the index of its data set. */
public class Highlight {
    public final float x;
    public final float y;
    public final int dataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
    }
}
