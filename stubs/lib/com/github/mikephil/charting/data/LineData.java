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

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    /** Data changed: the chart reads the entries when it draws, so there is nothing to recompute. */
    public void notifyDataChanged() {
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }
}
