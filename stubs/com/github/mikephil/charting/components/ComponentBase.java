// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app.
// Holds only the members the app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Shared settings of chart parts: shown or not, text size (sp) and colour.
 */
public abstract class ComponentBase {
    protected boolean enabled = true;
    protected float textSize = 10f;
    protected int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextSize(float size) {
        this.textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
