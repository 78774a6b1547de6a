package com.callevel.safelight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callevel.safelight.R;
import com.callevel.safelight.bean.ShowWeekBean;

import java.util.List;

/** One row a weekday: the day, its date and its alarm messages. */
public class WeekAdapter extends BaseAdapter {
    private final Context context;
    private final List<ShowWeekBean> list;

    public WeekAdapter(Context context, List<ShowWeekBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_week, parent, false);
        }
        ShowWeekBean bean = list.get(position);
        ((TextView) convertView.findViewById(R.id.tvWeek)).setText(bean.week);
        ((TextView) convertView.findViewById(R.id.tvDate)).setText(bean.date == null ? "" : bean.date);
        ((TextView) convertView.findViewById(R.id.tvMsg)).setText(bean.msg == null || bean.msg.isEmpty() ? "无报警" : bean.msg);
        return convertView;
    }
}
