// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// A candle point with its high.
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {
    private final float high;

    public CandleEntry(float x, float high) {
        super(x, high);
        this.high = high;
    }

    public float getHigh() {
        return high;
    }
}
