// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app.
// Holds only the members the app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Axis settings: line, grid, range (NaN = from the data), label count and label formatter.
 */
public abstract class AxisBase extends ComponentBase {
    private boolean drawGridLines = true;
    private int axisLineColor = Color.GRAY;
    private float axisLineWidth = 1f;
    private float axisMinimum = Float.NaN;
    private float axisMaximum = Float.NaN;
    private int labelCount = 6;
    private boolean forceLabels;
    private IAxisValueFormatter valueFormatter;

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setAxisLineColor(int color) {
        this.axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setAxisLineWidth(float width) {
        this.axisLineWidth = width;
    }

    public float getAxisLineWidth() {
        return axisLineWidth;
    }

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMaximum(float max) {
        this.axisMaximum = max;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /**
     * force is only stored; labels are always spread evenly from min to max, as MPAndroidChart
     * does only when forced.
     */
    public void setLabelCount(int count, boolean force) {
        this.labelCount = Math.max(2, Math.min(25, count));
        this.forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isForceLabelsEnabled() {
        return forceLabels;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    /** The formatter set, or null (plain numbers). */
    public IAxisValueFormatter getValueFormatter() {
        // Null when none is set; MPAndroidChart returns its default formatter instead.
        return valueFormatter;
    }
}
