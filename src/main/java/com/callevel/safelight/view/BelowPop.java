/*
 * Shows a drop-down list of Homebean names anchored under a TextView and dims the activity while
 * the list is open. The popup and its list live in static fields that the adapter, the item
 * listener and the dismiss listener all read. Each call replaces them, so only the latest popup is
 * reachable. A tapped row's name, peopleid and familyid go to setName on the host activity, and
 * the popup then closes. On close, the activity's alpha goes back to full.
 */
package com.callevel.safelight.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.callevel.safelight.R;
import com.callevel.safelight.activity.MainActivity;
import com.callevel.safelight.activity.TjbbActivity;
import com.callevel.safelight.activity.TzjcActivity;
import com.callevel.safelight.bean.Homebean;

import java.util.ArrayList;
import java.util.List;

public class BelowPop {
    private static PopupWindow popupWindow;
    /**
     * The adapter and click listener read this field rather than the list parameter, so they
     * always see the list from the most recent call.
     */
    private static List<Homebean> list1;

    public static void showPop(final List<Homebean> list, final TextView view, final Activity activity){
        // A null list becomes an empty one, so the adapter reports 0 rows instead of failing on
        // size().
        if (list == null) {
            list1 = new ArrayList<>();
        } else {
            list1 = list;
        }

        final WindowManager.LayoutParams params = activity
                .getWindow().getAttributes();
        View pop = activity.getLayoutInflater().inflate(R.layout.belowpop,null);
        ListView lv = pop.findViewById(R.id.lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only these three activity types receive the selection. With any other host, the
                // tap just closes the popup.
                if (activity instanceof MainActivity){
                    ((MainActivity)activity).setName(list1.get(position).name,list1.get(position).peopleid,list1.get(position).familyid);
                } else if (activity instanceof TzjcActivity){
                    ((TzjcActivity)activity).setName(list1.get(position).name,list1.get(position).peopleid,list1.get(position).familyid);
                } else if (activity instanceof TjbbActivity){
                    ((TjbbActivity)activity).setName(list1.get(position).name,list1.get(position).peopleid,list1.get(position).familyid);
                }
                // This dismisses whichever popup the static field holds, which is the one from the
                // latest showPop call.
                popupWindow.dismiss();
            }
        });
        lv.setAdapter(new BaseAdapter() {


            @Override
            public int getCount() {
                return list1.size();
            }

            @Override
            public Object getItem(int position) {
                return list1.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // Rows are recycled. A new row view stores its holder as a tag, and reused views
                // take the holder back so the lookup is skipped.
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = activity.getLayoutInflater().inflate(
                            R.layout.item_name, null);
                    holder.tvName = convertView
                            .findViewById(R.id.tvName);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.tvName.setText(list1.get(position).name);
                return convertView;
            }
        });
        // The popup is sized to wrap its content in both directions.
        popupWindow = new PopupWindow(pop, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.MyPopwindow_anim_style);
        popupWindow.update();
        // Focusable plus outside-touchable lets a tap outside, or the back key, close the popup,
        // which then fires the dismiss listener below.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Closing restores full opacity on the activity window. The same params object
                // captured from the window is reused here.
                params.alpha = 1f;
                activity.getWindow().setAttributes(params);
                activity.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        });
        // The activity window is dimmed to half opacity before the popup is shown; onDismiss above
        // undoes this.
        params.alpha = 0.5f;
        activity.getWindow().setAttributes(params);
        activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The list drops down directly below the anchor TextView.
        popupWindow.showAsDropDown(view);

    }
    static class ViewHolder {
        TextView tvName;
    }
}
