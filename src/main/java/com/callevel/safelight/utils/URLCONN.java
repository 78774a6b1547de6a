package com.callevel.safelight.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Backend paths. Fragments (Netfragment.sendPost) and the login screen put the server address in
 * front of the short paths; activities (NetActivity.sendPost) take the whole URLs. An answer
 * carries ret (0 ok) and msg.
 */
public class URLCONN {
    public static String URL = Constant.url;

    public static final String PWDLOGIN = "/api/user/pwdLogin.do";
    public static final String MALOGIN = "/api/user/codeLogin.do";
    public static final String GETCODE = "/api/user/getCode.do";
    public static final String INFO = "/api/user/info.do";
    public static final String NUMBER = "/api/alarm/number.do";
    public static final String ERRORREPORT = "/api/alarm/list.do";
    public static final String DELERROR = "/api/alarm/handle.do";
    public static final String WEEKREPORT = "/api/alarm/week.do";
    public static final String GETSAFE = "/api/notice/safe.do";
    public static final String Tjbb = "/api/sign/daily.do";
    public static final String yjfk = "/api/system/feedback.do";

    public static String SETPWD = URL + "/api/user/setPwd.do";
    public static String GETOLDMAN = URL + "/api/old/list.do";
    public static String Share = URL + "/api/share/data.do";
    public static String Tzjc = URL + "/api/sign/vital.do";

    /** True when the answer is missing or its ret is not 0; its msg is then shown. */
    public static boolean fail(JSONObject json, Context context) {
        if (!failnomsg(json, context)) {
            return false;
        }
        String msg = json == null ? "" : json.optString("msg");
        if (context != null && !TextUtils.isEmpty(msg)) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /** The same test as fail, showing nothing. */
    public static boolean failnomsg(JSONObject json, Context context) {
        return json == null || json.optInt("ret", -1) != 0;
    }
}
