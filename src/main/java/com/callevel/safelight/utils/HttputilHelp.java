package com.callevel.safelight.utils;

import com.lidroid.xutils.HttpUtils;

/** One shared xUtils client for the app's requests. */
public class HttputilHelp {
    private static HttpUtils httpUtils;

    public static synchronized HttpUtils getHttpUtils() {
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
        }
        return httpUtils;
    }
}
