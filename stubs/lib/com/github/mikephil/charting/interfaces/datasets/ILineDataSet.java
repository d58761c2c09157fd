// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// The type a LineData holds; LineDataSet is the one kind there is.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
