/*
 * Shows a pageable list of alarm reports and lets the user mark one as handled. Pull-to-refresh
 * and load-more call getReport with where codes 1000 and 1001, and a row's delete callback posts
 * DELERROR under 101. The one-argument getReport asks for a count under 10001, which sets the app
 * badge. Every answer arrives in onSuccess, which dispatches on that code; the adapter exists only
 * after setLv has run.
 */
package com.callevel.safelight.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.callevel.safelight.R;
import com.callevel.safelight.activity.LoginActivity;
import com.callevel.safelight.activity.MainActivity;
import com.callevel.safelight.adapter.Re_ReportAdapter;
import com.callevel.safelight.base.Netfragment;
import com.callevel.safelight.bean.ReportBean;
import com.callevel.safelight.utils.BadgeUtil;
import com.callevel.safelight.utils.Constant;
import com.callevel.safelight.utils.URLCONN;
import com.callevel.safelight.utils.Utils;
import com.callevel.safelight.view.SafeLightApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BaseChildFragment extends Netfragment{


    /**
     * Backing list for the adapter; setList stores the caller's list itself, while a refresh swaps
     * in a new ArrayList.
     */
    private List<ReportBean> reportBeen;

    private Re_ReportAdapter re_reportAdapter;
    /**
     * Chosen by setLv; sent as state 0 when true and 2 when false, and passed to the adapter.
     */
    private boolean show = true;
    /**
     * Paging state, reset by refresh and by setList; load-more increments page and sets mid.
     */
    private int page = 1;
    private int size = 20;
    private int type = 1; //默认1
    private String mid = "0"; //默认0
    private XRecyclerView mRecyclerView;
    /**
     * Position of the row whose delete request is in flight, read back when the 101 answer
     * arrives.
     */
    private int delItem;
    private MainActivity activity;
    /**
     * Set by setLv; lets createView build the adapter when setLv ran before the view existed.
     */
    private boolean hasIn;
    private TextView tvTip;

    @Override
    public void onSuccess(JSONObject obj, int where, boolean isSession) {
        // Even on a rejected answer the refresh or load-more indicator must be stopped, or the
        // list stays in its loading state.
        if (URLCONN.fail(obj, getActivity())){
            switch (where){
                case 1000:
                    mRecyclerView.refreshComplete();
                    break;
                case 1001:
                    mRecyclerView.loadMoreComplete();
                    break;
            }
            return;
        }
        Gson gson = new Gson();
        try {
            switch (where) {
                case 1000:
                    mRecyclerView.refreshComplete();
                    reportBeen = new ArrayList<>();
                    List<ReportBean> temp = gson.fromJson(obj.getJSONArray("list").toString(),new TypeToken<List<ReportBean>>(){}.getType());
                   // An empty or null page shows the tip and still clears the list.
                   if (temp == null || temp.size() == 0){
                       tvTip.setVisibility(View.VISIBLE);
                       temp = new ArrayList<>();
                   } else {
                       tvTip.setVisibility(View.GONE);
                   }
                    reportBeen.addAll(temp);
                    re_reportAdapter.setData(reportBeen);
                    break;
                case 1001:
                    mRecyclerView.loadMoreComplete();
                    List<ReportBean> temp2 =  gson.fromJson(obj.getJSONArray("list").toString(),new TypeToken<List<ReportBean>>(){}.getType());
                    if (temp2 == null){
                        temp2 = new ArrayList<>();
                    }
                    if (reportBeen == null){
                       reportBeen = new ArrayList<>();
                   }
                    reportBeen.addAll(temp2);
                    re_reportAdapter.notifyDataSetChanged();
                    break;
                case 101:
                    if (SafeLightApplication.getInstance() != null){
                        SafeLightApplication.getInstance().stopPlay();
                    }
                    // The handled report is copied into Constant.reportBean before it leaves this
                    // list, using the position saved when delete was tapped.
                    Constant.reportBean.add(reportBeen.get(delItem));
                    reportBeen.remove(delItem);
                    if (reportBeen != null && reportBeen.size() == 0){
                        tvTip.setVisibility(View.VISIBLE);
                    }
                    re_reportAdapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(),"处理成功",Toast.LENGTH_SHORT).show();
                    // After a delete the badge count is fetched again; without a peopleId there is
                    // nothing to query, so the user is sent to login and all activities are
                    // finished.
                    if (  TextUtils.isEmpty(activity.peopleId)){
                        Toast.makeText(getActivity(),"账号信息不存在，请重新登录", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                        SafeLightApplication.getInstance().finishAll();
                        return;
                    }
                    getReport(activity.peopleId);
                    break;
                case 10001:
                    if (obj.has("total0")){
                        int number = obj.getInt("total0");
                        BadgeUtil.setBadgeCount(null,getActivity(),number);
                    }
                    break;
            }
        } catch (Exception e) {

        }

    }
    /**
     * Unlike the two-argument overload, this asks the NUMBER endpoint for the count that case
     * 10001 puts on the badge.
     */
    public void getReport(String peopleId) {
        sendPost(URLCONN.NUMBER,new String[]{"peopleid"},new String[]{peopleId},10001);
    }
    @Override
    public void onFailure(String msg, int where) {
        switch (where){
            case 1000:
                mRecyclerView.refreshComplete();
                break;
            case 1001:
                mRecyclerView.loadMoreComplete();
                break;
        }
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        // Inflated without a parent because Netfragment returns it from onCreateView; the view
        // field also tells setLv and setList whether this has run.
        view = inflater.inflate(R.layout.child,null);
        //初始化recyclerView
        activity = ((MainActivity) getActivity());
        mRecyclerView = view.findViewById(R.id.recycle);
        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layout);
        mRecyclerView.setRefreshProgressStyle(22);
        mRecyclerView.setLoadingMoreProgressStyle(7);
        mRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        mRecyclerView.getDefaultRefreshHeaderView().setRefreshTimeVisible(true);  //显示时间
        mRecyclerView.getDefaultRefreshHeaderView().mMeasuredHeight = Utils.dip2px(getActivity(),60);   //高度
        mRecyclerView.getDefaultFootView().setLoadingHint("加载中");      //自定义上拉时的文字提示
        mRecyclerView.getDefaultFootView().setNoMoreHint("加载完成");   //自定义上拉完毕时的文字提示
        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                //更改参数
                page = 1;
                size = 20;
                type = 1;
                mid = "0";
                // Refresh starts again from page 1 with mid 0, and the answer comes back under
                // 1000.
                getReport(activity.peopleId, 1000);
            }

            @Override
            public void onLoadMore() {
                // The next page is anchored on the last row's alerm_id: after a refresh, with the
                // last alerm_id "57", the request goes out with page 2 and mid "57".
                page ++;
                if (reportBeen != null && reportBeen.size() > 0){
                    mid = reportBeen.get(reportBeen.size() - 1).alerm_id;
                } else {
                    mid = "0";
                }
                getReport(activity.peopleId, 1001);
            }
        });
        mRecyclerView.setLimitNumberToCallLoadMore(2);
        tvTip = view.findViewById(R.id.tvTip);
        tvTip.setVisibility(View.VISIBLE);
        // If setLv has not run yet, the adapter is built there instead, once this view exists.
        if (hasIn){
            re_reportAdapter = new Re_ReportAdapter(getActivity(),show);
            mRecyclerView.setAdapter(re_reportAdapter);
            re_reportAdapter.setSetDel(new Re_ReportAdapter.setDel() {
                @Override
                public void del(int postion) {
                    delItem = postion;
                    // The position is kept in delItem because the answer arrives later under code
                    // 101.
                    sendPost(URLCONN.DELERROR,new String[]{"alermid"},new String[]{""+reportBeen.get(postion).alerm_id},101);
                }
            });
        }
        if (reportBeen != null){
            if (reportBeen.size() == 0){
                tvTip.setVisibility(View.VISIBLE);
            } else {
                tvTip.setVisibility(View.GONE);
            }
                re_reportAdapter.setData(reportBeen);
        }
        return view;
    }

    private int tabType;
    private View view;
    //加载xrecycleview
    public void setLv(boolean show){
        // Marks that the adapter may be built and stores the mode; if the view already exists, a
        // fresh adapter with the delete callback replaces the old one.
        hasIn = true;
        this.show = show;
        if (view != null && mRecyclerView != null){
            re_reportAdapter = new Re_ReportAdapter(getActivity(),this.show);
            mRecyclerView.setAdapter(re_reportAdapter);
            re_reportAdapter.setSetDel(new Re_ReportAdapter.setDel() {
                @Override
                public void del(int postion) {
                    delItem = postion;
                    sendPost(URLCONN.DELERROR,new String[]{"alermid"},new String[]{""+reportBeen.get(postion).alerm_id},101);
                }
            });
        }
    }

    /**
     * New reports go to the top; before any list exists the call does nothing.
     */
    public void addLine(List<ReportBean> temp){
        if (reportBeen != null){
            reportBeen.addAll(0,temp);
            re_reportAdapter.setData(reportBeen);
            tvTip.setVisibility(View.GONE);
        }
    }
    /**
     * Replaces the data without a request and resets paging; before createView the list is only
     * stored and is shown when the view is built.
     */
    public void setList(List<ReportBean> reportBeen,int tabType) {
        this.tabType = tabType;
        this.reportBeen = reportBeen;
        //更改参数
        page = 1;
        size = 20;
        type = 1; //默认1
        mid = "0" ; //默认0
        if (view != null){
            if (tvTip == null){
                return;
            }
            if (reportBeen.size() == 0){
                tvTip.setVisibility(View.VISIBLE);
            } else {
                tvTip.setVisibility(View.GONE);
            }
            re_reportAdapter.setData(this.reportBeen);
        }
    }

    /**
     * An empty peopleId shows a toast and sends nothing. Otherwise all six fields are sent; for
     * example page 2, mid "57" and show true give pageCurrent 2, pageSize 20, type 1, mid 57,
     * state 0.
     */
    public void getReport(String peopleId,int where) {
        if (TextUtils.isEmpty(peopleId)){
            Toast.makeText(getActivity(), "没有老人数据", Toast.LENGTH_SHORT).show();
            return;
        }
        if (show){
            sendPost(URLCONN.ERRORREPORT,new String[]{"pageCurrent","pageSize","type","mid","peopleid","state"},new String[]{""+page,""+size,""+type,""+mid,peopleId,""+ 0},where);
       } else {
            sendPost(URLCONN.ERRORREPORT,new String[]{"pageCurrent","pageSize","type","mid","peopleid","state"},new String[]{""+page,""+size,""+type,""+mid,peopleId,""+ 2},where);
       }
    }


}
