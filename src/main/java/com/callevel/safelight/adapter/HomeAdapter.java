package com.callevel.safelight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevel.safelight.R;
import com.callevel.safelight.bean.Homebean;

import java.util.List;

/** Home tiles: icon, label, and the count when it is above 0. */
public class HomeAdapter extends BaseAdapter {
    private final Context context;
    private final List<Homebean> list;

    public HomeAdapter(Context context, List<Homebean> list) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_home, parent, false);
        }
        Homebean bean = list.get(position);
        ((ImageView) convertView.findViewById(R.id.ivIcon)).setImageResource(bean.img);
        ((TextView) convertView.findViewById(R.id.tvName)).setText(bean.name);
        TextView tvNum = convertView.findViewById(R.id.tvNum);
        tvNum.setText(String.valueOf(bean.num));
        tvNum.setVisibility(bean.num > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
