/*
 * Builds the home screen: a six-tile grid whose tiles either switch tabs on the hosting
 * MainActivity or open detail screens with activity.oldList, plus a count on the second tile
 * fetched from the server. createView inflates the layout and builds the tiles through init. If
 * change() was called earlier and a people id exists, it then requests the count; onHiddenChanged
 * and change() request it again later. Replies reach onSuccess keyed by request type: 101 carries
 * the count, which is stored and shown on the tile and the launcher badge. 1000 carries user info,
 * whose id is stored and registered as a push alias while the activity still needs one.
 */
package com.callevel.safelight.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.callevel.safelight.R;
import com.callevel.safelight.activity.LoginActivity;
import com.callevel.safelight.activity.MainActivity;
import com.callevel.safelight.activity.TjbbActivity;
import com.callevel.safelight.activity.TzjcActivity;
import com.callevel.safelight.adapter.HomeAdapter;
import com.callevel.safelight.adapter.LunBoAdapter;
import com.callevel.safelight.base.Netfragment;
import com.callevel.safelight.bean.Homebean;
import com.callevel.safelight.utils.BadgeUtil;
import com.callevel.safelight.utils.Constant;
import com.callevel.safelight.utils.URLCONN;
import com.callevel.safelight.utils.Utils;
import com.callevel.safelight.view.SafeLightApplication;
import com.jude.rollviewpager.RollPagerView;
import com.jude.rollviewpager.hintview.ColorPointHintView;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页面
 */
public class HomeFragment extends Netfragment {
    private View view;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private RollPagerView mRollViewPager;
    private LunBoAdapter lunBoAdapter;
    private GridView gw;
    private HomeAdapter adapter;
    /**
     * Tile models built by init in the same order as strings and ints; index 1 holds the count
     * from request 101.
     */
    private List<Homebean> list;

    /**
     * Tile labels; a label's index here is the position handled by the grid click switch. ints
     * must be at least as long, since init reads both arrays with one counter.
     */
    private String[] strings = {"平安通知", "异常报告", "已处理", "安否周报", "体征检测", "统计报表"};
    private int[] ints = {R.mipmap.icon1, R.mipmap.icon2, R.mipmap.icon3, R.mipmap.icon4, R.mipmap.home5, R.mipmap.home6};
    private MainActivity activity;
    /**
     * Set by change(); if it is already true when createView runs, the count is requested as soon
     * as the grid exists.
     */
    private boolean change;
    private Intent intent;
    private ImageView iviv;
    /**
     * Set to true before each refresh started by onHiddenChanged, and never reset within this
     * class.
     */
    public boolean isHiddenChange;

    @Override
    public void onSuccess(JSONObject jsonObject, int type, boolean ifcache) {
        // URLCONN.fail decides whether the reply is an error; when it returns true, nothing is
        // updated.
        if (URLCONN.fail(jsonObject, getActivity())) {
            return;
        }
        try {
            // Type codes match the last argument given to sendPost: 101 comes from getReport and
            // 1000 from getUserName.
            if (type == 101) {

                if (jsonObject.has("total0")) {


                    int total0 = jsonObject.getInt("total0");
                    Log.e("ying", "total0" + total0 + "list.get(1).num" + list.get(1).num);
                    // The count is saved under "msg" before the comparison, so the stored value
                    // follows the server even when the tile needs no redraw.
                    editor.putInt("msg",total0);
                    editor.commit();
                    // An unchanged count skips the redraw and badge update; e.g. tile shows 3 and
                    // the server returns 3: return here; the server returns 5: tile and launcher
                    // badge both become 5.
                    if (list.get(1).num == total0) {
                        return;
                    }
                    Log.e("ying", "zoulema");
                    list.get(1).num = total0;

                    adapter.notifyDataSetChanged();
                    BadgeUtil.setBadgeCount(null, getActivity(), total0);
                }
            } else if (type == 1000) {//用户信息
                if (jsonObject.has("userInfo")) {
                    try {
                        JSONObject userInfo = jsonObject.getJSONObject("userInfo");
                        String id = userInfo.optString("id");
                        editor.putString("uid", id).apply();
                        Log.e("ysf别名创建", "uid：" + id);
                        // needSetAlias is cleared only in the success callback, so a failed
                        // registration leaves it set and the next createView asks for user info
                        // again.
                        if (activity.needSetAlias) {
                            PushAgent instance = PushAgent.getInstance(getActivity());
                            instance.addAlias(id, "zy", new UTrack.ICallBack() {
                                @Override
                                public void onMessage(boolean isSuccess, String s) {
                                    Log.e("ysf别名创建", "isSuccess：" + isSuccess + "&&" + s);
                                    if (isSuccess) {
                                        activity.needSetAlias=false;
                                    }
                                    Log.e("YSFhha", s);

                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while parsing or updating, such as a missing key or an empty list, is
            // logged and swallowed here instead of reaching the caller.
            Log.e("ying", "ExceptionException" + e.toString());
        }
    }

    @Override
    public void onFailure(String s, int type) {

    }

    @Override
    protected View createView(LayoutInflater inflater) {
        // The root is kept in a field because init reads it and change() tests it; change() does
        // no fetch while it is null.
        view = inflater.inflate(R.layout.fragment_home, null);

        // The host is cast directly, so this fragment works only inside MainActivity; the field is
        // also read by onHiddenChanged and change().
        activity = (MainActivity) getActivity();
        sp = Constant.getSp(getActivity());
        editor = sp.edit();
        Log.e("ying", "Fragment OnCreate");

        // init must come before getReport, because onSuccess reads list and adapter when the count
        // arrives.
        init();
        if (change&&activity.peopleId!=null) {
            getReport(activity.peopleId);
        }

        iviv = view.findViewById(R.id.iviv);

        // The existing params are edited in place: full screen width and half of it as height,
        // e.g. a 1080 px screen gives 1080 by 540.
        ViewGroup.LayoutParams lp = iviv.getLayoutParams();
        lp.width = Utils.getScreenWidth(getActivity());
        lp.height = Utils.getScreenWidth(getActivity()) / 2;


        Log.e("YSF别名是否要设置别名：",activity.needSetAlias+"");
        // User info is requested only while the host still needs a push alias; the reply goes to
        // the type 1000 branch.
        if(activity.needSetAlias){
            getUserName();
        }

        return view;
    }
    /**
     * 获取用户名
     */
    private void getUserName() {
        // Empty name and value arrays send no fields of their own; type 1000 routes the reply to
        // the alias branch of onSuccess.
        sendPost(URLCONN.INFO, new String[]{}, new String[]{}, 1000);
    }

    private void init() {
        // The list is rebuilt on each createView, so the new tiles show no count until the next
        // type 101 reply.
        list = new ArrayList<>();
        for (int i = 0; i < strings.length; i++) {
            Homebean bean = new Homebean();
            bean.name = strings[i];
            bean.img = ints[i];
            list.add(bean);
        }
        gw = view.findViewById(R.id.gw);
        adapter = new HomeAdapter(getActivity(), list);
        gw.setAdapter(adapter);
        gw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The host is fetched again at click time; when the fragment is detached the click
                // is ignored.
                MainActivity activity = (MainActivity) getActivity();
                if (activity == null) {
                    return;
                }
                // Positions 0 to 2 call setSelect with the same number and then setCheck(1);
                // position 3 only calls setCheck(2); positions 4 and 5 open screens that need
                // oldList.
                switch (position) {
                    case 0:
                        activity.setSelect(0);
                        activity.setCheck(1);
                        break;
                    case 1:
                        activity.setSelect(1);
                        activity.setCheck(1);
                        break;
                    case 2:
                        activity.setSelect(2);
                        activity.setCheck(1);
                        break;
                    case 3:
                        activity.setCheck(2);
                        //安否周报
                        break;
                    case 4:
                        // Both detail screens get activity.oldList as a Serializable extra under
                        // "list"; a null or empty list shows a toast instead and opens nothing.
                        if (activity.oldList != null && activity.oldList.size() != 0) {
                            intent = new Intent(getActivity(), TzjcActivity.class);
                            Bundle b = new Bundle();
                            b.putSerializable("list", (Serializable) activity.oldList);
                            intent.putExtras(b);
                            startActivity(intent);
                        } else {
                            Utils.toastLong(getActivity(), "获取老人列表失败");
                            return;
                        }
                        break;
                    case 5:
                        if (activity.oldList != null && activity.oldList.size() != 0) {
                            intent = new Intent(getActivity(), TjbbActivity.class);
                            Bundle b = new Bundle();
                            b.putSerializable("list", (Serializable) activity.oldList);
                            intent.putExtras(b);
                            startActivity(intent);
                        } else {
                            Utils.toastLong(getActivity(), "获取老人列表失败");
                            return;
                        }

                        break;
                }
            }
        });
    }

    private void initViewPager() {
        // Banner height keeps a 320:750 ratio to Constant.screenW; e.g. 750 gives 320 and 1080
        // gives 460 after integer division.
        mRollViewPager.getLayoutParams().height = Constant.screenW * 320 / 750;
        mRollViewPager.setPlayDelay(3000);
         lunBoAdapter = new LunBoAdapter();
        mRollViewPager.setAdapter(lunBoAdapter);
        mRollViewPager.setHintView(new ColorPointHintView(getActivity(), Color.parseColor("#0485cd"), Color.WHITE));
    }





    /**
     * TextUtils.isEmpty covers both null and "". No id sends the user to login and finishes all
     * tracked activities; otherwise the count request goes out as type 101.
     */
    public void getReport(String id) {
        if (TextUtils.isEmpty(id)) {
            Toast.makeText(getActivity(),"账号信息不存在，请重新登录",Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), LoginActivity.class));
            SafeLightApplication.getInstance().finishAll();
            return;
        }
        sendPost(URLCONN.NUMBER, new String[]{"peopleid"}, new String[]{id}, 101);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // This runs both when the tab is hidden and when it is shown, so each switch requests the
        // count again; it reads activity, which is set only in createView.
        if (TextUtils.isEmpty(activity.peopleId)) {
            Toast.makeText(getActivity(),"账号信息不存在，请重新登录",Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), LoginActivity.class));
            SafeLightApplication.getInstance().finishAll();
            return;
        } else {
            isHiddenChange = true;
            getReport(activity.peopleId);
        }
    }
    /**
     * May be called before the view exists: the flag then makes createView fetch the count. Once
     * the view exists, the fetch happens right away.
     */
    public void change() {
        change = true;
        if (view != null && activity.peopleId != null) {
            if (TextUtils.isEmpty(activity.peopleId)) {
                Toast.makeText(getActivity(),"账号信息不存在，请重新登录",Toast.LENGTH_SHORT).show();
                startActivity(new Intent(getActivity(), LoginActivity.class));
                SafeLightApplication.getInstance().finishAll();
                return;
            } else {
                getReport(activity.peopleId);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
}
