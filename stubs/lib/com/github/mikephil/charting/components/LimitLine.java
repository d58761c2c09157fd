// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// A limit line; the stand-in chart does not draw limit lines, so its settings are accepted and ignored.
package com.github.mikephil.charting.components;

public class LimitLine {
    public enum LimitLabelPosition {
        RIGHT_TOP, RIGHT_BOTTOM
    }

    public LimitLine(float limit, String label) {
    }

    public void setLineWidth(float width) {
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
    }

    public void setLabelPosition(LimitLabelPosition position) {
    }

    public void setTextSize(float size) {
    }
}
