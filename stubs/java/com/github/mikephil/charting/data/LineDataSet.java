// Stand-in for MPAndroidChart (com.github.mikephil.charting): the points of one line, its colour
// and its mode.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet {
    /**
     * Only two of MPAndroidChart's modes exist here; the cubic and horizontal Bezier modes are
     * absent.
     */
    public enum Mode { LINEAR, STEPPED }

    private final List<Entry> entries;
    private final String label;
    private int color = 0xff0485cd;
    private Mode mode = Mode.LINEAR;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<Entry> getValues() {
        return entries;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }
}
