/*
 * Renders statistics rows as a title, a description and a horizontal timeline of coloured bars,
 * one bar per entry in the bean's sensorPeriodList. Each bar's width comes from the number of
 * five-minute slots its period covers, as computed by lines. That count is scaled against the
 * screen width minus 30dp, over 97 slots when the bean's type is 3 and 193 otherwise. addviews
 * picks each bar's colour from the period's flag, and the same type test decides whether ll1 or
 * ll2 is shown.
 */
package com.callevel.safelight.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callevel.safelight.R;
import com.callevel.safelight.bean.TjbbBean;
import com.callevel.safelight.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 统计报表
 */
public class TjbbAdapter extends RecyclerView.Adapter{
    private LayoutInflater inflater;
    private Activity context;
    private List<TjbbBean> data =new ArrayList<>();

    /**
     * Instantiates a new report adapter.
     *
     * @param context the context
     */
    public TjbbAdapter(Activity context) {
        this.context=context;
        inflater =LayoutInflater.from(context);
    }

    /**
     * Sets data.
     *
     * @param data the data
     */
    public void setData(List<TjbbBean> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_tjbb, parent, false);
        TjbbAdapter.ViewHolder viewHolder = new TjbbAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TjbbAdapter.ViewHolder mHolder=(TjbbAdapter.ViewHolder) holder;
        mHolder.setData(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
    class ViewHolder extends RecyclerView.ViewHolder{
        TextView tvName,tvContent;
        LinearLayout llContent,ll1,ll2;
        public ViewHolder(@NonNull View view) {
            super(view);
            tvName=view.findViewById(R.id.tvName);
            tvContent=view.findViewById(R.id.tvContent);
            llContent=view.findViewById(R.id.llContent);
            ll1=view.findViewById(R.id.ll1);
            ll2=view.findViewById(R.id.ll2);
        }
        public void setData(int position){
            TjbbBean bean=data.get(position);
            // Clearing first is required because holders are recycled. Without it, bars from the
            // previously bound row would stay and the new ones would be appended after them.
            llContent.removeAllViews();
            if (bean!=null){
                tvName.setText(""+bean.title);
                tvContent.setText(""+bean.activity_desc);
                if(bean.type==3){
                    ll1.setVisibility(View.GONE);
                    ll2.setVisibility(View.VISIBLE);
                    int totalwidth=Utils.getScreenWidth(context)-Utils.dip2px(context,30);//总宽度
                    if (bean.sensorPeriodList!=null && bean.sensorPeriodList.size()>0){
                        for (int i = 0; i < bean.sensorPeriodList.size(); i++) {//工作时间段
                            // tag adds one slot to a period unless it starts exactly where the
                            // previous one ended, compared as strings. The first period always
                            // gets the extra slot.
                            int tag=1;
                            if(i>0){
                                if (bean.sensorPeriodList.get(i).startTime.equals(bean.sensorPeriodList.get(i-1).endTime)){
                                    tag=0;
                                }
                            }
                            int nums=lines(bean.sensorPeriodList.get(i).endTime,bean.sensorPeriodList.get(i).startTime,tag);
                            int total=97;
                            // Multiplying before dividing keeps integer precision. For example, a
                            // 1000px track and a 7-slot period give 1000*7/97 = 72px.
                            int width=totalwidth*nums/total;//工作时段占总时长百分比
                            View view = addviews(bean.sensorPeriodList.get(i).flag);
                            llContent.addView(view,width,Utils.dip2px(context,25));
                        }
                    }
                }else {
                    ll1.setVisibility(View.VISIBLE);
                    ll2.setVisibility(View.GONE);
                    if (bean.sensorPeriodList!=null && bean.sensorPeriodList.size()>0){
                        for (int i = 0; i < bean.sensorPeriodList.size(); i++) {//工作时间段
                            int tag=1;
                            if(i>0){
                                if (bean.sensorPeriodList.get(i).startTime.equals(bean.sensorPeriodList.get(i-1).endTime)){
                                    tag=0;
                                }
                            }
                            // Uses the same slot count as the type-3 branch, but recomputes the
                            // track width here and divides by 193, so each slot is roughly half as
                            // wide.
                            int nums=lines(bean.sensorPeriodList.get(i).endTime,bean.sensorPeriodList.get(i).startTime,tag);
                            int total=193;
                            int width=(Utils.getScreenWidth(context)-Utils.dip2px(context,30))*nums/total;//工作时段占总时长百分比
                            View view = addviews(bean.sensorPeriodList.get(i).flag);
                            llContent.addView(view,width,Utils.dip2px(context,25));
                        }
                    }
                }
            }
        }
    }
    /**
     * Creates a plain coloured view for one bar: flag 0 draws white, any other flag draws green.
     * The caller sets the bar's size when it adds the view.
     */
    private View addviews(int flag) {
        View view =new View(context);

        if (flag==0){//白色
            view.setBackgroundColor(Color.parseColor("#ffffff"));
        }else {//绿色
            view.setBackgroundColor(Color.parseColor("#8CC37B"));

        }

        return view;
    }
    /**
     * Returns the length from datastart to dataend in whole five-minute slots, plus tag. Both
     * strings are parsed as yyyy-MM-dd HH:mm:ss in the default time zone. For example, a 32-minute
     * period is 1920000 ms; 32/5 truncates to 6, and adding tag 1 gives 7. An end before the start
     * returns 0 without adding tag, and an unparsable string leaves the result at 0 after the
     * stack trace is printed.
     */
    public int lines(String dataend, String datastart,int tag) {
        int Line = 0;
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            cal1.setTime(format.parse(dataend));
            cal2.setTime(format.parse(datastart));
            long Linemm;

            Linemm = cal1.getTimeInMillis() - cal2.getTimeInMillis();
            if(Linemm<0){
                return 0;
            }
            Line = (int) (Linemm / 1000 / 60 / 5);
            Line+=tag;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Line;
    }


}
