/*
 * Shows a seven-row list, Monday to Sunday, of one person's alarm records for the week. createView
 * builds the seven ShowWeekBean rows and posts the peopleid to WEEKREPORT with request 100.
 * onSuccess parses "weekData" into a WeekBean, maps each weekday to index 0 to 6, and doMsg writes
 * a date and a numbered message text into the matching row before refreshing the adapter. change()
 * repeats the request after the person changes, or redirects to login when no id is known.
 */
package com.callevel.safelight.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.callevel.safelight.R;
import com.callevel.safelight.activity.LoginActivity;
import com.callevel.safelight.activity.MainActivity;
import com.callevel.safelight.adapter.WeekAdapter;
import com.callevel.safelight.base.Netfragment;
import com.callevel.safelight.bean.ReportBean;
import com.callevel.safelight.bean.ShowWeekBean;
import com.callevel.safelight.bean.WeekBean;
import com.callevel.safelight.utils.URLCONN;
import com.callevel.safelight.view.SafeLightApplication;
import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 一周记录fragment
 */

public class WeekFragment extends Netfragment {

    private View view;
    private WeekAdapter weekAdapter;
    /**
     * Both lists hold the same seven row objects, so changing a row through bean also changes it
     * in remBean.
     */
    private List<ShowWeekBean> bean, remBean;//一周每天的记录
    private MainActivity activity;

    @Override
    public void onSuccess(JSONObject jsonObject, int requestId, boolean responseCache) {

        LogUtils.e(requestId + "YSF老人报警" + jsonObject.toString());
        if (URLCONN.fail(jsonObject, getActivity())) {
            return;
        }
        org.json.JSONObject weekData = null;
        Gson gson = new Gson();
        // Only request 100 is handled; any other id is ignored after the failure check.
        if (requestId == 100) {//老人报警记录
            try {
                if (jsonObject.has("weekData")) {
                    weekData = jsonObject.getJSONObject("weekData");
                    WeekBean bean = gson.fromJson(weekData.toString(), WeekBean.class);
                    if (bean == null) {
                        bean = new WeekBean();
                    }

                    // Days missing from the reply share one empty list, so doMsg clears those
                    // rows.
                    Map<Integer, List<ReportBean>> weekMap = new HashMap<>();
                    List<ReportBean> reportList = new ArrayList<ReportBean>();
                    weekMap.put(0, bean.monday != null ? bean.monday : reportList);
                    weekMap.put(1, bean.tuesday != null ? bean.tuesday : reportList);
                    weekMap.put(2, bean.wednesday != null ? bean.wednesday : reportList);
                    weekMap.put(3, bean.thursday != null ? bean.thursday : reportList);
                    weekMap.put(4, bean.friday != null ? bean.friday : reportList);
                    weekMap.put(5, bean.saturday != null ? bean.saturday : reportList);
                    weekMap.put(6, bean.sunday != null ? bean.sunday : reportList);
                    doMsg(weekMap);
                }

            } catch (Exception e) {

            }


        }
    }

    private void doMsg(Map<Integer, List<ReportBean>> weekMap) {

        // Index i matches the row order built in createView: 0 is 周一 and 6 is 周日.
        for (int i = 0; i < 7; i++) {
            List<ReportBean> msg = weekMap.get(i);
            if (msg != null && msg.size() > 0) {
                String allmsg = "";
                // The date is the first 10 characters of the first record's createTime; an empty
                // createTime leaves the row's earlier date, and a value shorter than 10 characters
                // throws.
                if (!TextUtils.isEmpty(msg.get(0).createTime)) {

                    bean.get(i).date = msg.get(0).createTime.substring(0, 10);
                }
                // Numbering starts at 1 and newlines go only between entries: records "A" and "B"
                // give "1、A\n2、B".
                for (int j = 1; j < msg.size() + 1; j++) {
                    if (j == msg.size()) {
                        allmsg = allmsg + j + "、" + msg.get(j - 1).msg;
                    } else {
                        allmsg = allmsg + j + "、" + msg.get(j - 1).msg + "\n";
                    }

                }
                bean.get(i).msg = allmsg;
            } else {
                bean.get(i).date = "";
                bean.get(i).msg = "";
            }

        }
        // One refresh after all seven rows are updated.
        weekAdapter.notifyDataSetChanged();

    }

    @Override
    public void onFailure(String error, int requestCode) {
        //错误回调
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.fragment_week, null);
        activity = (MainActivity) getActivity();
        ListView list = view.findViewById(R.id.lv);
        bean = new ArrayList<>();
        remBean = new ArrayList<>();
        List<String> temp = new ArrayList<>();
        temp.add("周一");
        temp.add("周二");
        temp.add("周三");
        temp.add("周四");
        temp.add("周五");
        temp.add("周六");
        temp.add("周日");
        // The rows carry only their weekday label until the first reply fills date and msg.
        for (int i = 0; i < temp.size(); i++) {

            ShowWeekBean b = new ShowWeekBean();
            b.week = temp.get(i);
            bean.add(b);
            remBean.add(b);
        }

        // The adapter shares the bean list, so doMsg's field changes show after
        // notifyDataSetChanged.
        weekAdapter = new WeekAdapter(getActivity(), bean);
        list.setAdapter(weekAdapter);

        // With no id yet, nothing is requested; change() requests the data later.
        if (!TextUtils.isEmpty(activity.peopleId)) {
            getWeekData(activity.peopleId);
        }
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        //查询老人信息
        activity.getOldMan();
    }


    /**
     * 老人信息更新后重新获取一周记录，没有老人则重新登录
     */
    public void change() {
        // Calls made before createView are ignored, because activity and the adapter are not set
        // until then.
        if (view != null) {
            if (TextUtils.isEmpty(activity.peopleId)) {
                Toast.makeText(getActivity(), "账号信息不存在，请重新登录", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(getActivity(), LoginActivity.class));
                SafeLightApplication.getInstance().finishAll();
                return;
            }
            getWeekData(activity.peopleId);
        }
    }

    /**
     * 获取一周内报警记录
     */
    private void getWeekData(String peopleId) {
        String[] key = new String[]{"peopleid"};
        String[] value = new String[]{peopleId};
        sendPost(URLCONN.WEEKREPORT, key, value, 100);
    }
}
