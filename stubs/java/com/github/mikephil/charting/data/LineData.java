// Stand-in for MPAndroidChart (com.github.mikephil.charting): the lines a chart draws.
package com.github.mikephil.charting.data;

public class LineData {
    private final LineDataSet[] sets;

    public LineData(LineDataSet... sets) {
        this.sets = sets;
    }

    public LineDataSet[] getDataSets() {
        return sets;
    }
}
