/*
 * Binds each home tile of a Homebean list to the item_home layout, reusing recycled rows: the icon
 * comes from the bean's img resource, the label from its name, and the count badge shows only for
 * a positive num.
 */
package com.callevel.safelight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevel.safelight.R;
import com.callevel.safelight.bean.Homebean;

import java.util.List;

/** Home tiles: icon, label, and the count when it is above 0. */
public class HomeAdapter extends ArrayAdapter<Homebean> {
    public HomeAdapter(Context context, List<Homebean> list) {
        super(context, R.layout.item_home, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with attachToRoot false lets the list attach the row itself; later calls
            // reuse this view.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_home, parent, false);
        }
        Homebean bean = getItem(position);
        ((ImageView) convertView.findViewById(R.id.ivIcon)).setImageResource(bean.img);
        ((TextView) convertView.findViewById(R.id.tvName)).setText(bean.name);
        TextView tvNum = convertView.findViewById(R.id.tvNum);
        tvNum.setText(String.valueOf(bean.num));
        // A num of 0 or below hides the badge, and GONE also frees its space, so the tile shows no
        // empty count.
        tvNum.setVisibility(bean.num > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
