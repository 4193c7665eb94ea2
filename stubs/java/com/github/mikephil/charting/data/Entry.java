// Stand-in for MPAndroidChart's Entry, written for this project (not the real library).
package com.github.mikephil.charting.data;

/** One point of a data set. The callers read it through the short names i() and b(). */
public class Entry {
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** The x value. */
    public float i() {
        return x;
    }

    /** The y value. */
    public float b() {
        return y;
    }
}
