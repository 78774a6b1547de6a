// Stand-in for okhttputils (com.lzy): the members this app calls, handing each request to okhttp3
// and each answer back to the main thread.
package com.lzy.okhttputils;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okhttputils.request.PostRequest;

import okhttp3.OkHttpClient;

public class OkHttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    public static OkHttpClient getOkHttpClient() {
        return CLIENT;
    }

    public static Handler getDelivery() {
        return MAIN;
    }
}
