// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// An axis. The stand-in chart scales each axis to its data and draws no grid, limit lines or labels, so these
// settings (grid dashes a(f,f,f), limit lines m()/a(LimitLine), s = max, t = min, zero line k, limit lines behind
// data f, enabled g, formatter) are accepted and not drawn.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase {
    public float s;
    public float t;

    public void a(float lineLength, float spaceLength, float phase) {
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
    }

    public void m() {
    }

    public void a(LimitLine limitLine) {
    }

    public void k(boolean drawZeroLine) {
    }

    public void f(boolean behindData) {
    }

    public void g(boolean enabled) {
    }
}
