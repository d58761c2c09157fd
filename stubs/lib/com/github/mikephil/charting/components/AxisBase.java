// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// An axis. The stand-in chart scales each axis to its data and draws no grid, limit lines or labels, so these
// settings (grid dashes, limit lines, axis maximum and minimum, zero line, limit lines behind data, enabled,
// formatter) are accepted and not drawn.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase {
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
    }

    public void removeAllLimitLines() {
    }

    public void addLimitLine(LimitLine limitLine) {
    }

    public void setDrawZeroLine(boolean drawZeroLine) {
    }

    public void setDrawLimitLinesBehindData(boolean behindData) {
    }

    public void setAxisMaximum(float max) {
    }

    public void setAxisMinimum(float min) {
    }

    public void setEnabled(boolean enabled) {
    }
}
