/*
 * Shows one day's statistics list and reloads it when the date changes. createView registers with
 * EventBus and requests today's data, and each DateBean posted later triggers getData for its
 * date. getData shows a progress dialog and posts the Tjbb request under code 100. Pull-to-refresh
 * repeats the last date under 99 so the refresh indicator can be stopped. Both answers fill the
 * adapter from the list field, and onDestroy unregisters and releases the dialog.
 */
package com.callevel.safelight.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.callevel.safelight.R;
import com.callevel.safelight.activity.TjbbActivity;
import com.callevel.safelight.adapter.TjbbAdapter;
import com.callevel.safelight.base.Netfragment;
import com.callevel.safelight.bean.DateBean;
import com.callevel.safelight.bean.TjbbBean;
import com.callevel.safelight.utils.Constant;
import com.callevel.safelight.utils.URLCONN;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.luck.picture.lib.dialog.PictureDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class BaseTjFragment extends Netfragment implements XRecyclerView.LoadingListener {


    private XRecyclerView rv;
    private View view;
    private TjbbAdapter adapter;
    private int type;
    private TextView tvTips;
    /**
     * Last requested date, reused by onRefresh.
     */
    private String sDate;
    private List<TjbbBean> list;
    private PictureDialog dialog;

    @Override
    public void onSuccess(JSONObject obj, int where, boolean isSession) {
        // Every answer closes the dialog opened by getData.
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        // A rejected answer shows the no-data tip; only a refresh (99) has an indicator to stop.
        if (URLCONN.failnomsg(obj,getActivity())){
            if (where == 99) {
                rv.refreshComplete();
            }
            tvTips.setVisibility(View.VISIBLE);
            tvTips.setText("暂无数据");
            return;
        }
        switch (where){
            case 99:
            case 100:
                // Starts empty so that an answer without list, or one that Gson turns into null,
                // still shows the tip.
                list = new ArrayList<>();
                if (where == 99) {
                    rv.refreshComplete();
                }
                if (obj != null && obj.has("list")){
                    // optString hands the array to Gson as JSON text.
                    list = new Gson().fromJson(obj.optString("list"),new TypeToken<List<TjbbBean>>(){}.getType());
                    if (list == null){
                        list = new ArrayList<>();
                    }
                }
                if (list.size() == 0){
                    tvTips.setVisibility(View.VISIBLE);
                    tvTips.setText("暂无数据");
                } else {
                    tvTips.setVisibility(View.GONE);
                }
                adapter.setData(list);
                break;
        }
    }

    @Override
    public void onFailure(String msg, int where) {
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        if (where == 99) {
            rv.refreshComplete();
        }
        tvTips.setVisibility(View.VISIBLE);
        tvTips.setText("获取数据失败");
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.fragment_only_lv,null);
        // Registered here because createView runs once per instance; onDestroy removes the
        // registration.
        EventBus.getDefault().register(this);
        rv = view.findViewById(R.id.rv);
        tvTips = view.findViewById(R.id.tvTips);
        Constant.initXrecycleView(getActivity(),false,true,rv);
        rv.setLoadingListener(this);
        adapter = new TjbbAdapter(getActivity());
        rv.setAdapter(adapter);
        // The first load uses today's date, formatted as year-month-day with dashes.
        getData(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        return view;
    }

    public void getData(String sDate){
        this.sDate = sDate;
        // One dialog is reused across loads.
        if (dialog == null) {
            dialog = new PictureDialog(getActivity());
        }
        dialog.show();
        // The person id comes from TjbbActivity, so nothing is sent under any other host.
        if (getActivity() instanceof TjbbActivity){
            if (type == -2){
                sendPost(URLCONN.Tjbb,new String[]{"cust_id","date"},new String[]{""+((TjbbActivity) getActivity()).peopleid,sDate},100);
            } else if (type == -1){
                sendPost(URLCONN.Tjbb,new String[]{"cust_id","date"},new String[]{""+((TjbbActivity) getActivity()).peopleid,sDate},100);
            } else {
                sendPost(URLCONN.Tjbb,new String[]{"cust_id","date"},new String[]{""+((TjbbActivity) getActivity()).peopleid,sDate},100);
            }
        }

    }

    @Override
    public void onRefresh() {
        // Refresh repeats the last date without a dialog; code 99 makes the answer stop the
        // refresh indicator.
        if (getActivity() instanceof TjbbActivity){
            if (type == -2){
                sendPost(URLCONN.Tjbb,new String[]{"cust_id","date"},new String[]{""+((TjbbActivity) getActivity()).peopleid,sDate},99);
            } else if (type == -1){
                sendPost(URLCONN.Tjbb,new String[]{"cust_id","date"},new String[]{""+((TjbbActivity) getActivity()).peopleid,sDate},99);
            } else {
                sendPost(URLCONN.Tjbb,new String[]{"cust_id","date"},new String[]{""+((TjbbActivity) getActivity()).peopleid,sDate},99);
            }
        }

    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Stores the type that getData and onRefresh check.
     */
    public void setDate(int type) {
        this.type = type;
    }


    @Subscribe
    public void getChange(DateBean bean){
        // Events with no bean or no date are ignored.
        if (bean == null){
            return;
        }
        if (bean.date == null){
            return;
        }
        getData(bean.date);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Closed and released here so the dialog is not kept after the fragment is destroyed.
        if (dialog != null){
            if (dialog.isShowing()){
                dialog.dismiss();
            }
            dialog.cancel();
            dialog = null;
        }
    }
}
