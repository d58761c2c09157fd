// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// The chart's description text; the stand-in draws none, so it only takes setEnabled(boolean).
package com.github.mikephil.charting.components;

public class Description {
    public void setEnabled(boolean enabled) {
    }
}
