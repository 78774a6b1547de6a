/*
 * Shows the family's safety notices in a pull-to-refresh list with load-more turned off. getSafe
 * posts activity.familyid to GETSAFE as request 103, and onSuccess parses "list" into the
 * SafeAdapter and shows the tip text when no items come back. hasRefresh marks a pull-to-refresh
 * in progress, so refreshComplete is called only for replies to that request.
 */
package com.callevel.safelight.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.callevel.safelight.R;
import com.callevel.safelight.activity.MainActivity;
import com.callevel.safelight.adapter.SafeAdapter;
import com.callevel.safelight.base.Netfragment;
import com.callevel.safelight.bean.ReportBean;
import com.callevel.safelight.utils.URLCONN;
import com.callevel.safelight.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 子类fragment平安通知
 */

public class childFragment1 extends Netfragment {
    private SafeAdapter adapter;
    private View view;
    private MainActivity activity;
    private List<ReportBean> report;
    private XRecyclerView mRecyclerView;
    /**
     * Set by onRefresh and cleared by the next reply or failure, so the refresh header stops only
     * once.
     */
    private boolean hasRefresh;
    private TextView tvTips;

    @Override
    public void onSuccess(JSONObject jsonObject, int requestId, boolean responseCache) {
        // Stops the refresh spinner before the failure check, so it also stops when the server
        // reports an error.
        if (hasRefresh) {
            hasRefresh = false;
            mRecyclerView.refreshComplete();

        }
        if (URLCONN.fail(jsonObject, getActivity())) {
            return;
        }
        JSONArray jsonArray = null;
        List<ReportBean> reportBeans;
        Gson gson = new Gson();
        // Only request 103 is handled; a reply without "list" leaves the current items unchanged.
        if (requestId == 103) {

            if (jsonObject.has("list")) {
                try {
                    jsonArray = jsonObject.getJSONArray("list");
                    reportBeans = gson.fromJson(jsonArray.toString(), new TypeToken<List<ReportBean>>() {
                    }.getType());
                } catch (JSONException e) {
                    e.printStackTrace();
                    reportBeans = null;
                }
                // A null, empty or unparsable list shows tvTip and passes an empty list, which
                // clears the old items.
                if (reportBeans != null && reportBeans.size() > 0) {
                    tvTips.setVisibility(View.GONE);
                } else {
                    reportBeans = new ArrayList<>();
                    tvTips.setVisibility(View.VISIBLE);
                }


                adapter.setData(reportBeans);

            }
        }

    }

    @Override
    public void onFailure(String error, int requestCode) {
        // Failed requests also stop a running pull-to-refresh; the list and tip stay as they were.
        if (hasRefresh) {
            hasRefresh = false;
            mRecyclerView.refreshComplete();

        }
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.child, null);
        activity = (MainActivity) getActivity();
        tvTips = view.findViewById(R.id.tvTip);
        mRecyclerView = view.findViewById(R.id.recycle);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setRefreshProgressStyle(22);
        mRecyclerView.setLoadingMoreProgressStyle(7);
        mRecyclerView.setArrowImageView(R.drawable.iconfont_downgrey);
        mRecyclerView.getDefaultRefreshHeaderView().setRefreshTimeVisible(true);
        mRecyclerView.setLoadingMoreEnabled(false);
        // The default header's measured height is set to 60 dp converted to pixels for this
        // device.
        mRecyclerView.getDefaultRefreshHeaderView().mMeasuredHeight=Utils.dip2px(getActivity(),60);
        adapter = new SafeAdapter(getActivity());
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {

            @Override
            public void onRefresh() {
                hasRefresh = true;
                getSafe();

            }

            @Override
            public void onLoadMore() {

            }
        });
        // First load happens when the view is created; NoticeFragment and pull-to-refresh call
        // getSafe again later.
        getSafe();
        return view;
    }

    /**
     * 获取最新平安通知
     */
    public void getSafe() {
        // activity is null until createView runs, so earlier calls send nothing; familyid is
        // turned into a string by concatenating it with "".
        if (activity != null) {
            sendPost(URLCONN.GETSAFE, new String[]{"familyid"}, new String[]{"" + activity.familyid}, 103);
        }
    }
}
