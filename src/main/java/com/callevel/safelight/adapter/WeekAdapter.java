/*
 * Binds each ShowWeekBean row to the item_week layout, reusing recycled views: the weekday, its
 * date (blank when null) and its alarm text, with a fixed placeholder text when there is no
 * message.
 */
package com.callevel.safelight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.callevel.safelight.R;
import com.callevel.safelight.bean.ShowWeekBean;

import java.util.List;

/** One row a weekday: the day, its date and its alarm messages. */
public class WeekAdapter extends ArrayAdapter<ShowWeekBean> {
    public WeekAdapter(Context context, List<ShowWeekBean> list) {
        super(context, R.layout.item_week, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only a fresh row is inflated; a recycled one keeps its views and is overwritten
            // below.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_week, parent, false);
        }
        ShowWeekBean bean = getItem(position);
        ((TextView) convertView.findViewById(R.id.tvWeek)).setText(bean.week);
        ((TextView) convertView.findViewById(R.id.tvDate)).setText(bean.date == null ? "" : bean.date);
        ((TextView) convertView.findViewById(R.id.tvMsg)).setText(bean.msg == null || bean.msg.isEmpty() ? "无报警" : bean.msg);
        return convertView;
    }
}
