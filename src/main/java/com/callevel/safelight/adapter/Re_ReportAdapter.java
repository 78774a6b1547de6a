/*
 * Binds ReportBean records into RecyclerView rows inflated from item_report, showing name, time,
 * phone and message. The show flag, fixed at construction, picks one row style for the whole list:
 * either a delete control with coloured message text, or a status area with grey text. Taps on the
 * delete control are passed on as the row's position to an optional setDel callback registered
 * through setSetDel. The adapter does not remove anything itself.
 */
package com.callevel.safelight.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callevel.safelight.R;
import com.callevel.safelight.bean.ReportBean;

import java.util.ArrayList;
import java.util.List;

public class Re_ReportAdapter extends RecyclerView.Adapter{
    private LayoutInflater inflater;
    private Context context;
    private List<ReportBean> data =new ArrayList<>();
    /**
     * Fixed for the adapter's lifetime. True shows llDel and hides llStatus; false does the
     * reverse.
     */
    private boolean show;

    /**
     * Instantiates a new Report adapter.
     *
     * @param context the context
     * @param show    the show
     */
    public Re_ReportAdapter(Context context, boolean show) {
        this.context=context;
        this.show=show;
        inflater =LayoutInflater.from(context);

    }

    /**
     * Sets data.
     *
     * @param data the data
     */
    public void setData(List<ReportBean> data) {
        // Replaces the backing list by reference and redraws every row, so the item count follows
        // the new list's size.
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_report, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder mHolder=(ViewHolder) holder;
        mHolder.setData(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
    class ViewHolder extends RecyclerView.ViewHolder{
        TextView tvName,tvTime,tvDesc,tvPhone;
        LinearLayout llDel,llStatus;
        public ViewHolder(@NonNull View view) {
            super(view);
            tvName=view.findViewById(R.id.tvName);
            tvTime=view.findViewById(R.id.tvTime);
            tvDesc=view.findViewById(R.id.tvDesc);
            tvPhone=view.findViewById(R.id.tvPhone);
            llDel=view.findViewById(R.id.llDel);
            llStatus=view.findViewById(R.id.llStatus);
        }
        /**
         * Sets visibility, colour and every text field on each bind, because a recycled holder
         * keeps whatever its previous row left. Null fields become empty text instead of keeping
         * the old value.
         */
        public void setData(int position){
            ReportBean bean=data.get(position);
            // The listener captures the position passed to this bind. The callback therefore
            // receives the index as of the last bind, and the tap does nothing when no setDel is
            // registered.
            llDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (setDel!=null){
                        setDel.del(position);
                    }
                }
            });
            if(show){//未处理
                llDel.setVisibility(View.VISIBLE);
                llStatus.setVisibility(View.GONE);
                tvDesc.setTextColor(Color.parseColor("#d94141"));
            }else {//已处理
                llDel.setVisibility(View.GONE);
                llStatus.setVisibility(View.VISIBLE);
                tvDesc.setTextColor(Color.parseColor("#666666"));
            }
            if (bean!=null){
                tvTime.setText(bean.createTime==null ? "" : bean.createTime);
                tvName.setText(bean.name==null ? "" : bean.name);
                tvPhone.setText(bean.phone==null ? "" : bean.phone);
                tvDesc.setText(bean.msg==null ? "" : bean.msg);
            }
        }
    }
    private Re_ReportAdapter.setDel setDel;
    public void setSetDel(Re_ReportAdapter.setDel setDel) {
        this.setDel = setDel;
    }
    /**
     * Receives the position of the row whose delete control was tapped; the caller decides what
     * happens next.
     */
    public interface setDel{
        void del(int position);
    }

}
