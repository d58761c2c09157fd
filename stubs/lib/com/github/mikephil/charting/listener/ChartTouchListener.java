// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// Holds the gesture kind passed to OnChartGestureListener.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {
    public enum ChartGesture {
        NONE
    }
}
