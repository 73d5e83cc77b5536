// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app.
// Holds only the members the app calls.
package com.github.mikephil.charting.components;

/**
 * Text drawn in the chart's lower right corner.
 */
public class Description extends ComponentBase {
    private String text = "Description Label";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
