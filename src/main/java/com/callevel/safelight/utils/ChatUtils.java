/*
 * Sets up and fills the app's MPAndroidChart line charts. setupLineChart fixes the left axis range
 * for the chart type, and addData then replaces the chart's data with one series built from paired
 * x and y arrays and redraws it.
 */
package com.callevel.safelight.utils;

import android.graphics.Color;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The vital-sign charts: type 1 is the sleep-status chart (levels -1, 50, 100, 150, drawn in
 * steps), type 0 a rate chart (heart beat or breath per minute).
 */
public class ChatUtils {
    public static void setupLineChart(LineChart chart, int type) {
        // For type 1 the range -10 to 160 leaves a margin around the status levels -1 and 150; any
        // other type gets 0 to 120.
        chart.getAxisLeft().setAxisMinimum(type == 1 ? -10 : 0);
        chart.getAxisLeft().setAxisMaximum(type == 1 ? 160 : 120);
    }

    public static void addData(LineChart chart, double[] xdata, double[] ydata, String label, boolean status) {
        List<Entry> entries = new ArrayList<>();
        // Points pair up only as far as the shorter array, e.g. 5 x values and 3 y values give 3
        // entries.
        for (int i = 0; i < xdata.length && i < ydata.length; i++) {
            entries.add(new Entry((float) xdata[i], (float) ydata[i]));
        }
        LineDataSet set = new LineDataSet(entries, label);
        // status true draws a green stepped series, so values hold flat between points; false
        // draws a blue line joining them directly.
        set.setColor(status ? Color.parseColor("#8CC37B") : Color.parseColor("#0485cd"));
        set.setMode(status ? LineDataSet.Mode.STEPPED : LineDataSet.Mode.LINEAR);
        // setData replaces whatever series the chart held, so each call shows only this one.
        chart.setData(new LineData(set));
        chart.invalidate();
    }
}
