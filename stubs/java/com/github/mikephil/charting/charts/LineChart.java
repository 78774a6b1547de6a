// Stand-in for MPAndroidChart (com.github.mikephil.charting), a renderer: a plain view that draws
// its data sets as polylines between the left axis' minimum and maximum.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends View {
    private final YAxis axisLeft = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            return;
        }
        // Unlike MPAndroidChart, which works out the value range from the data unless it is set,
        // this stub uses the left axis' minimum and maximum (0 and 100 by default). It draws only
        // the lines, with no axes, grid, legend or no-data text.
        float range = axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum();
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> v = set.getValues();
            paint.setColor(set.getColor());
            for (int i = 1; i < v.size(); i++) {
                float x0 = xOf(v, i - 1), x1 = xOf(v, i);
                float y0 = getHeight() * (1 - (v.get(i - 1).getY() - axisLeft.getAxisMinimum()) / range);
                float y1 = getHeight() * (1 - (v.get(i).getY() - axisLeft.getAxisMinimum()) / range);
                if (set.getMode() == LineDataSet.Mode.STEPPED) {
                    canvas.drawLine(x0, y0, x1, y0, paint);
                    canvas.drawLine(x1, y0, x1, y1, paint);
                } else {
                    canvas.drawLine(x0, y0, x1, y1, paint);
                }
            }
        }
    }

    private float xOf(List<Entry> v, int i) {
        return getWidth() * v.get(i).getX() / Math.max(1, v.get(v.size() - 1).getX());
    }
}
