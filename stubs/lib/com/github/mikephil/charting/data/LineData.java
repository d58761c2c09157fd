// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// The data sets a LineChart draws.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    /** Number of data sets. */
    public int d() {
        return dataSets.size();
    }

    /** The data set at index. */
    public ILineDataSet a(int index) {
        return dataSets.get(index);
    }

    /** Data changed: the chart reads the entries when it draws, so there is nothing to recompute. */
    public void b() {
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }
}
