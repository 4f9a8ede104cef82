// Stand-in for MPAndroidChart (not served here): keeps its data sets and
// the value settings. Not the real library.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;
    private int valueTextColor;
    private float valueTextSize;
    private boolean drawValues = true;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }
}
