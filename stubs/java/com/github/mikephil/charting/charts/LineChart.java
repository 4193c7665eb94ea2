// Stand-in for MPAndroidChart's LineChart, written for this project (not the real library).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Draws each data set of its LineData as a line (with the area under it filled if the set asks),
 * scaled to the data's x and y ranges, with axis labels at evenly spaced values, and reports the
 * entry nearest to a tap to its listener.
 */
public class LineChart extends View {
    /**
     * Labels always sit at five evenly spaced values from the minimum to the maximum, unlike
     * MPAndroidChart, which picks rounded label intervals.
     */
    private static final int LABEL_STEPS = 4;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private LineData data;
    private OnChartValueSelectedListener listener;
    private boolean drawBorders;
    private int borderColor = Color.BLACK;
    private float borderWidth = 1f;
    private String description;
    // Worked out by layoutPlot() before each draw or tap.
    private final RectF plot = new RectF();
    private float xMin, xMax, yMin, yMax;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setTextSize(10 * density);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    /** Width in dp. */
    public void setBorderWidth(float width) {
        borderWidth = width;
    }

    /** Text drawn in the lower right corner of the plot; null for none. */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    private float xLabelValue(int i) {
        return xMin + (xMax - xMin) * i / LABEL_STEPS;
    }

    private float yLabelValue(int i) {
        return yMin + (yMax - yMin) * i / LABEL_STEPS;
    }

    private float px(float x) {
        return plot.left + (x - xMin) / (xMax - xMin) * plot.width();
    }

    private float py(float y) {
        return plot.bottom - (y - yMin) / (yMax - yMin) * plot.height();
    }

    private float labelWidth(YAxis axis) {
        float width = 0;
        for (int i = 0; axis.isEnabled() && i <= LABEL_STEPS; i++) {
            width = Math.max(width, paint.measureText(axis.format(yLabelValue(i))));
        }
        return width;
    }

    /** Takes the data bounds and leaves room for the labels; false if there is nothing to plot. */
    private boolean layoutPlot() {
        float[] minMax = data == null ? null : data.getMinMax();
        // With no data or no entries nothing at all is drawn, whereas MPAndroidChart shows a "No
        // chart data available." text by default.
        if (minMax == null) {
            return false;
        }
        xMin = minMax[0];
        xMax = minMax[1] > minMax[0] ? minMax[1] : minMax[0] + 1;
        // The y range is exactly the data range with no extra space, unlike MPAndroidChart, whose
        // YAxis by default adds 10 percent of space above and below the data.
        yMin = minMax[2];
        yMax = minMax[3] > minMax[2] ? minMax[3] : minMax[2] + 1;
        float pad = 4 * density;
        float text = paint.getTextSize();
        float xLabelHalf = xAxis.isEnabled() ? paint.measureText(xAxis.format(xMax)) / 2 : 0;
        plot.set(getPaddingLeft() + labelWidth(axisLeft) + pad, getPaddingTop() + text / 2 + pad,
                getWidth() - getPaddingRight() - Math.max(labelWidth(axisRight), xLabelHalf) - pad,
                getHeight() - getPaddingBottom() - (xAxis.isEnabled() ? text : 0) - 2 * pad);
        return plot.width() > 0 && plot.height() > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!layoutPlot()) {
            return;
        }
        float pad = 4 * density;
        float text = paint.getTextSize();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(density);
        for (int i = 0; i <= LABEL_STEPS; i++) {
            float x = px(xLabelValue(i));
            float y = py(yLabelValue(i));
            paint.setColor(Color.LTGRAY);
            if (xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(x, plot.top, x, plot.bottom, paint);
            }
            if (axisLeft.isDrawGridLinesEnabled()) {
                canvas.drawLine(plot.left, y, plot.right, y, paint);
            }
            paint.setColor(Color.DKGRAY);
            if (xAxis.isEnabled()) {
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(xAxis.format(xLabelValue(i)), x, plot.bottom + pad + text, paint);
            }
            if (axisLeft.isEnabled()) {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLeft.format(yLabelValue(i)), plot.left - pad, y + text / 3, paint);
            }
            if (axisRight.isEnabled()) {
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(axisRight.format(yLabelValue(i)), plot.right + pad, y + text / 3, paint);
            }
        }
        if (description != null) {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, plot.right - pad, plot.bottom - pad, paint);
        }

        canvas.save();
        canvas.clipRect(plot);
        for (ILineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getEntries();
            if (entries.isEmpty()) {
                continue;
            }
            Path line = new Path();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                if (i == 0) {
                    line.moveTo(px(e.i()), py(e.b()));
                } else {
                    line.lineTo(px(e.i()), py(e.b()));
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(px(entries.get(entries.size() - 1).i()), plot.bottom);
                fill.lineTo(px(entries.get(0).i()), plot.bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            canvas.drawPath(line, paint);
        }
        canvas.restore();

        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth * density);
            paint.setColor(borderColor);
            canvas.drawRect(plot, paint);
        }
    }

    /** On ACTION_UP, tells the listener about the entry drawn nearest to the tap. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps are handled here; dragging and pinch zoom, which MPAndroidChart turns on by
        // default, do nothing in this stub.
        if (event.getAction() != MotionEvent.ACTION_UP || listener == null) {
            return true;
        }
        Entry nearest = null;
        int nearestSet = -1;
        float best = Float.MAX_VALUE;
        if (layoutPlot()) {
            List<ILineDataSet> sets = data.getDataSets();
            for (int s = 0; s < sets.size(); s++) {
                for (Entry e : sets.get(s).getEntries()) {
                    float dx = px(e.i()) - event.getX();
                    float dy = py(e.b()) - event.getY();
                    if (dx * dx + dy * dy < best) {
                        best = dx * dx + dy * dy;
                        nearest = e;
                        nearestSet = s;
                    }
                }
            }
        }
        if (nearest == null) {
            listener.onNothingSelected();
        } else {
            listener.onValueSelected(nearest, new Highlight(nearest.i(), nearest.b(), nearestSet));
        }
        return true;
    }
}
