// Stand-in for MPAndroidChart's LineDataSet, written for this project (not the real library).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * A line: its entries (kept by reference, so later changes to the list are drawn) and its style.
 * The callers set the style through the short names below. The label is only used by a legend,
 * which this stand-in does not draw.
 */
public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    /**
     * Line and fill default to dark grey here; the library's defaults are light blue.
     */
    private int color = Color.DKGRAY;
    private boolean drawFilled;
    private int fillColor = Color.DKGRAY;
    private int fillAlpha = 85;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
    }

    /** Sets the line colour. */
    public void b(int color) {
        this.color = color;
    }

    /** Circles at the points; not drawn by this stand-in. */
    public void b(boolean enabled) {
    }

    /** Value texts at the points; not drawn by this stand-in. */
    public void a(boolean enabled) {
    }

    /** Sets the colour of the area under the line. */
    public void f(int color) {
        fillColor = color;
    }

    /** Sets the alpha (0-255) of the area under the line. */
    public void g(int alpha) {
        fillAlpha = alpha;
    }

    /** Turns the filled area under the line on or off. */
    public void c(boolean enabled) {
        drawFilled = enabled;
    }

    @Override
    public List<Entry> getEntries() {
        return entries;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    @Override
    public int getFillAlpha() {
        return fillAlpha;
    }
}
