// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// The selected point, as passed to the value-selected listener and the marker.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float x;
    private final float y;

    public Highlight(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
