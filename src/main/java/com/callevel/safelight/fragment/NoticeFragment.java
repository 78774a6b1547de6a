/*
 * Builds a three-tab notice page (平安通知, 异常报告, 已处理) on a swipe-disabled pager and fills the two
 * report tabs from the server. Pending reports (state 0, request 101) and processed reports (state
 * 2, request 102) are posted separately, and onSuccess routes each reply by request id to base2 or
 * base3. Selecting a tab moves the pager, moves reports queued in the static Constant.reportBean
 * into the processed tab, or refreshes the safety-notice child. Every reload path first checks
 * activity.peopleId; when it is empty, the user is sent to LoginActivity and all activities are
 * finished.
 */
package com.callevel.safelight.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.callevel.safelight.R;
import com.callevel.safelight.activity.LoginActivity;
import com.callevel.safelight.activity.MainActivity;
import com.callevel.safelight.adapter.MyFragmentPagerAdapter;
import com.callevel.safelight.base.Netfragment;
import com.callevel.safelight.bean.ReportBean;
import com.callevel.safelight.utils.Constant;
import com.callevel.safelight.utils.URLCONN;
import com.callevel.safelight.view.NoScrollView;
import com.callevel.safelight.view.SafeLightApplication;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
通知页的三个fragment   平安通知，待处理，已处理  <子类显示recycleView>
 */

public class NoticeFragment extends Netfragment {

    /**
     * Holds the inflated layout; change() does nothing while this is still null, i.e. before
     * createView has run.
     */
    private View view;
    private MainActivity activity;
    private SharedPreferences.Editor editor;
    private SharedPreferences sp;
    /**
     * Tab index to show; defaults to 0, and a value stored by setItem before the view exists is
     * applied in init.
     */
    private int currentItem;
    private NoScrollView noScrollView;
    private TabLayout tab;
    private MyFragmentPagerAdapter adapter;
    private BaseChildFragment base2, base3;
    private childFragment1 base1;
    private boolean change;

    @Override
    protected View createView(LayoutInflater inflater) {
        // The stored "name" is only a fallback id, used when MainActivity has no peopleId yet.
        view = inflater.inflate(R.layout.fragment_notice, null);
        String name = "";
        sp = getActivity().getSharedPreferences("safelight", Context.MODE_PRIVATE);
        name = sp.getString("name", "");

        activity = (MainActivity) getActivity();
        init();

        // Prefers the activity's peopleId; if both it and the stored name are empty, getReport
        // redirects to login instead of posting.
        if (!TextUtils.isEmpty(activity.peopleId)) {

            getReport(activity.peopleId);
        } else {

            getReport(name);
        }
        return view;
    }

    private void init() {
        // The tab texts and this list must stay in the same order, because a tab position is used
        // directly as the pager index.
        List<Fragment> list = new ArrayList<>();
        list.add(new childFragment1());
        list.add(new childFragment2());//待处理
        list.add(new childFragment3());//已处理
        tab = view.findViewById(R.id.tab);
        tab.addTab(tab.newTab().setText("平安通知"));
        tab.addTab(tab.newTab().setText("异常报告"));
        tab.addTab(tab.newTab().setText("已处理"));


        noScrollView = view.findViewById(R.id.vp);
        MainActivity activity = (MainActivity) getActivity();
        adapter = new MyFragmentPagerAdapter(
                activity.getSupportFragmentManager(), list);
        noScrollView.setAdapter(adapter);
        // Both the pager and the tab are set to currentItem so they start on the same page.
        noScrollView.setCurrentItem(currentItem);

        tab.getTabAt(currentItem).select();


        // These casts depend on the list order above: index 0 is childFragment1, and 1 and 2 are
        // BaseChildFragment subclasses.
        base1 = (childFragment1) adapter.getItem(0);
        base2 = (BaseChildFragment) adapter.getItem(1);
        base3 = (BaseChildFragment) adapter.getItem(2);
        // The pending tab is given true and the processed tab false, the flag passed to these
        // otherwise identical list fragments.
        base2.setLv(true);
        base3.setLv(false);
        tab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();//更改联动
                noScrollView.setCurrentItem(position);
                // Tab 1 needs no extra step here; its data arrives through onSuccess with request
                // 101.
                if (position == 2) {
                    //切换到第三页
                    if (Constant.reportBean != null && Constant.reportBean.size() > 0) {

                        // Queued reports are appended to the processed tab, then replaced with a
                        // new empty list so the same items are not added again on the next switch.
                        base3.addLine(Constant.reportBean);
                        Constant.reportBean = new ArrayList<>();


                    }
                } else if (position == 0) {
                    if (base1 != null) {//刷新
                        base1.getSafe();
                    }
                }

            }



            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


    }


    /**
     * 修改老人更新内容
     */
    public void change(boolean changeold) {
        change = true;
        // Runs only after the view exists and an id is known; otherwise the call has no effect.
        if (view != null && !TextUtils.isEmpty(activity.peopleId)) {
            if (TextUtils.isEmpty(activity.peopleId)) {

                Toast.makeText(getActivity(), "账号信息不存在，请重新登录", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(getActivity(), LoginActivity.class));
                SafeLightApplication.getInstance().finishAll();
                return;
            }
            // true reloads only the pending list (request 101); false reloads pending and
            // processed through getReport.
            if (changeold) {
                //获取未处理
                sendPost(URLCONN.ERRORREPORT, new String[]{"pageCurrent", "pageSize", "type",
                        "mid", "peopleid", "state"}, new String[]{"1", "20", "1",
                        "0", activity.peopleId, "0"}, 101);
            } else {
                //获取已处理和未处理
                getReport(activity.peopleId);
            }
            // The safety-notice tab is reloaded in both cases.
            if (base1 != null) {//刷新
                Log.e("ying", "base1!=null");
                base1.getSafe();
            }

        }
    }


    public void setItem(int currentItem) {
        this.currentItem = currentItem;
        // Before the view exists, the index is only stored and later applied by init; the index
        // must be 0 to 2, or getTabAt returns null and select() throws.
        if (tab != null && noScrollView != null) {
            tab.getTabAt(currentItem).select();
            noScrollView.setCurrentItem(currentItem);
        }
    }


    @Override
    public void onSuccess(JSONObject jsonObject, int requestId, boolean responseCache) {
        //处理返回
        if (URLCONN.fail(jsonObject, getActivity())) {
            return;
        }
        JSONArray jsonArray = null;
        List<ReportBean> reportBeans;
        Gson gson = new Gson();
        try {
            // Request 101 fills the pending tab with code 2, and 102 fills the processed tab with
            // code 3; a reply without "list" leaves that tab unchanged.
            if (requestId == 101) {//待处理

                if (jsonObject.has("list")) {
                    jsonArray = jsonObject.getJSONArray("list");
                    reportBeans = gson.fromJson(jsonArray.toString(), new TypeToken<List<ReportBean>>() {
                    }.getType());
                    if (reportBeans == null) {
                        reportBeans = new ArrayList<>();
                    }
                    base2.setList(reportBeans, 2);
                }
            } else if (requestId == 102) {//已处理
                if (jsonObject.has("list")) {
                    jsonArray = jsonObject.getJSONArray("list");
                    reportBeans = gson.fromJson(jsonArray.toString(), new TypeToken<List<ReportBean>>() {
                    }.getType());
                    if (reportBeans == null) {
                        reportBeans = new ArrayList<>();
                    }
                    base3.setList(reportBeans, 3);
                }
            }
        } catch (Exception e) {
            return;

        }

    }


    @Override
    public void onFailure(String error, int requestCode) {

    }


    /**
     * 异常报告和已处理并行
     */
    public void getReport(String peopleId) {
        // Redirects to login on an empty id, so no request is sent with a blank peopleid.
        if (TextUtils.isEmpty(peopleId)) {
            Toast.makeText(getActivity(), "账号信息不存在，请重新登录", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), LoginActivity.class));
            SafeLightApplication.getInstance().finishAll();
            return;
        }
        //获取未处理
        sendPost(URLCONN.ERRORREPORT, new String[]{"pageCurrent", "pageSize", "type",
                "mid", "peopleid", "state"}, new String[]{"1", "20", "1",
                "0", peopleId, "0"}, 101);
        //获取已处理
        sendPost(URLCONN.ERRORREPORT, new String[]{"pageCurrent", "pageSize", "type",
                "mid", "peopleid", "state"}, new String[]{"1", "20", "1",
                "0", peopleId, "2"}, 102);


    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs on both hiding and showing, so the login check and the reloads below happen on
        // every visibility change.
        if (TextUtils.isEmpty(activity.peopleId)) {
            Toast.makeText(getActivity(), "账号信息不存在，请重新登录", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), LoginActivity.class));
            SafeLightApplication.getInstance().finishAll();
            return;
        }


        //查询老人
        activity.getOldMan();
        //获取未处理
        sendPost(URLCONN.ERRORREPORT, new String[]{"pageCurrent", "pageSize", "type",
                "mid", "peopleid", "state"}, new String[]{"1", "20", "1",
                "0", activity.peopleId, "0"}, 101);


        if (base1 != null) {//刷新
            base1.getSafe();
        }

    }
}
