/*
 * Shows ReportBean records in a RecyclerView using the item_safe row, with a message field and a
 * time field per row. setData swaps the backing list and triggers a full redraw, and each holder
 * reads the current list at bind time.
 */
package com.callevel.safelight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callevel.safelight.R;
import com.callevel.safelight.bean.ReportBean;

import java.util.ArrayList;
import java.util.List;

public class SafeAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Starts empty, so getItemCount returns zero until setData is called.
     */
    private List<ReportBean> data =new ArrayList<>();
    /**
     * Instantiates a new Safe adapter.
     *
     * @param context the context
     */
    public SafeAdapter(Context context) {
        this.context=context;
        inflater =LayoutInflater.from(context);

    }
    /**
     * Sets data.
     *
     * @param data the data
     */
    public void setData(List<ReportBean> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_safe, parent, false);
        SafeAdapter.ViewHolder viewHolder = new SafeAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SafeAdapter.ViewHolder mHolder=(SafeAdapter.ViewHolder) holder;
        mHolder.setData(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
    class ViewHolder extends RecyclerView.ViewHolder{
        TextView tvName,tvTime;
        public ViewHolder(@NonNull View view) {
            super(view);
            tvName=view.findViewById(R.id.tvName);
            tvTime=view.findViewById(R.id.tvTime);
        }
        /**
         * Reads the createtime and devicemsg fields, not the createTime and msg fields the report
         * adapters use. A missing time shows the fixed epoch placeholder string, and a missing
         * message shows empty text.
         */
        public void setData(int position){
            ReportBean bean=data.get(position);
            if (bean!=null){
                tvTime.setText(bean.createtime==null ? "1970-01-01 00:00:00" : bean.createtime);
                tvName.setText(bean.devicemsg==null ? "" : bean.devicemsg);
            }
        }
    }

}
