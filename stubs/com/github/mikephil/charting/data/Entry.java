// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app.
// Holds only the members the app calls.
package com.github.mikephil.charting.data;

/**
 * One point (x, y).
 */
public class Entry {
    private float x;
    private float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "Entry(" + x + ", " + y + ")";
    }
}
