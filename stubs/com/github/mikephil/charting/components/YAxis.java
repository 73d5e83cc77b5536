// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app.
// Holds only the members the app calls.
package com.github.mikephil.charting.components;

/**
 * A vertical axis (left or right).
 */
public class YAxis extends AxisBase {
}
