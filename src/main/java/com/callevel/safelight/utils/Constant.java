package com.callevel.safelight.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.callevel.safelight.R;
import com.callevel.safelight.bean.ReportBean;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide state. The primary and backup server addresses are settings: the system properties
 * safelight.url and safelight.url2, by default this machine.
 */
public class Constant {
    public static String url = System.getProperty("safelight.url", "http://localhost:8801");
    public static String url2 = System.getProperty("safelight.url2", "http://localhost:8802");
    public static String BaseUrl;
    public static String token = "";
    public static String phone;
    public static boolean isLogin;
    public static int screenW;
    /** Reports handled on the pending page, waiting to be shown on the handled page. */
    public static List<ReportBean> reportBean = new ArrayList<>();

    public static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences("safelight", Context.MODE_PRIVATE);
    }

    public static void initXrecycleView(Activity activity, boolean loadMore, boolean refresh, XRecyclerView rv) {
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setPullRefreshEnabled(refresh);
        rv.setLoadingMoreEnabled(loadMore);
        rv.setArrowImageView(R.drawable.iconfont_downgrey);
        rv.getDefaultRefreshHeaderView().mMeasuredHeight = Utils.dip2px(activity, 60);
    }
}
