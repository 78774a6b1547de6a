/*
 * Presents ReportBean records through a BaseAdapter using the item_report row, with the same four
 * fields and the same two display modes chosen by the constructor's show flag. Rows are recycled
 * through convertView, and a ViewHolder is cached as each view's tag. Taps on the delete control
 * are reported by position to an optional setDel callback.
 */
package com.callevel.safelight.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callevel.safelight.R;
import com.callevel.safelight.bean.ReportBean;

import java.util.ArrayList;
import java.util.List;

public class ReportAdapter extends BaseAdapter{
    private LayoutInflater inflater;
    /**
     * Scratch storage for the holder of the row currently being built; getView reassigns it on
     * every call.
     */
    private ViewHolder holder;
    private Context context;
    private List<ReportBean> data =new ArrayList<>();
    private boolean show;

    /**
     * Instantiates a new Report adapter.
     *
     * @param context the context
     * @param show    the show
     */
    public ReportAdapter(Context context, boolean show) {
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
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so they change whenever the list is replaced or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means a new row: it is inflated, each child is looked up once and the
        // holder is cached in the tag. Otherwise the cached holder is reused, which avoids
        // repeated findViewById calls.
        holder=null;
        if (convertView==null){
            holder=new ViewHolder();
            convertView = inflater.inflate(R.layout.item_report, null);
            holder.tvName=convertView.findViewById(R.id.tvName);
            holder.tvTime=convertView.findViewById(R.id.tvTime);
            holder.tvDesc=convertView.findViewById(R.id.tvDesc);
            holder.tvPhone=convertView.findViewById(R.id.tvPhone);
            holder.llDel=convertView.findViewById(R.id.llDel);
            holder.llStatus=convertView.findViewById(R.id.llStatus);
           convertView.setTag(holder);
        }else {
            holder=(ViewHolder)convertView.getTag();
        }
        ReportBean bean=data.get(position);

        // The position is stored as the view's tag and read back at click time. A recycled row
        // therefore reports the position it was last bound to, not the one it was created for.
        holder.llDel.setTag(position);
        holder.llDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position=(int) v.getTag();
                if (setDel!=null){
                    setDel.del(position);
                }
            }
        });
        if(show){//未处理
            holder.llDel.setVisibility(View.VISIBLE);
            holder.llStatus.setVisibility(View.GONE);
            holder.tvDesc.setTextColor(Color.parseColor("#d94141"));
        }else {//已处理
            holder.llDel.setVisibility(View.GONE);
            holder.llStatus.setVisibility(View.VISIBLE);
            holder.tvDesc.setTextColor(Color.parseColor("#666666"));
        }
        if (bean!=null){
            holder.tvTime.setText(bean.createTime==null ? "" : bean.createTime);
            holder.tvName.setText(bean.name==null ? "" : bean.name);
            holder.tvPhone.setText(bean.phone==null ? "" : bean.phone);
            holder.tvDesc.setText(bean.msg==null ? "" : bean.msg);
        }

        return convertView;
    }
    class ViewHolder{
        TextView tvName,tvTime,tvDesc,tvPhone;
        LinearLayout llDel,llStatus;
    }
    private setDel setDel;
    public void setSetDel(ReportAdapter.setDel setDel) {
        this.setDel = setDel;
    }
    public interface setDel{
        void del(int position);
    }
}
