// Stand-in for MPAndroidChart (com.github.mikephil.charting): the value range of a chart.
package com.github.mikephil.charting.components;

public class YAxis {
    private float min, max = 100;

    public void setAxisMinimum(float min) {
        this.min = min;
    }

    public void setAxisMaximum(float max) {
        this.max = max;
    }

    public float getAxisMinimum() {
        return min;
    }

    public float getAxisMaximum() {
        return max;
    }
}
