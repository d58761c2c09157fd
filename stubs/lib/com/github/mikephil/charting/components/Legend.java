// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// The legend; the stand-in chart draws none.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendForm {
        NONE
    }

    public void setForm(LegendForm form) {
    }
}
