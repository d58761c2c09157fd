// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// A list of entries drawn as one line, with the styling the code sets. Setters of things the stand-in does not draw
// (icons, dashes, circles, value labels) are accepted and ignored.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {

    public enum Mode {
        CUBIC_BEZIER
    }

    private List<Entry> values;
    private int color = Color.BLUE;
    private float lineWidth = 1f;
    private boolean drawFilled;
    private Drawable fillDrawable;
    private int fillColor = Color.BLUE;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
    }

    public void setValues(List<Entry> values) {
        this.values = values;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Line width in dp. */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public void setFillDrawable(Drawable drawable) {
        fillDrawable = drawable;
    }

    /** Fill colour, used when there is no fill drawable. */
    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setMode(Mode mode) {
    }

    public void setDrawIcons(boolean drawIcons) {
    }

    public void disableDashedLine() {
    }

    public void setCircleColor(int circleColor) {
    }

    public void setDrawCircles(boolean drawCircles) {
    }

    public void setDrawCircleHole(boolean drawCircleHole) {
    }

    public void setValueTextSize(float valueTextSize) {
    }

    public void setCircleRadius(float circleRadius) {
    }

    public void setDrawValues(boolean drawValues) {
    }

    public List<Entry> getValues() {
        return values;
    }

    public int getColor() {
        return color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public boolean isDrawFilled() {
        return drawFilled;
    }

    public Drawable getFillDrawable() {
        return fillDrawable;
    }

    public int getFillColor() {
        return fillColor;
    }
}
