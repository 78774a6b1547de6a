// Stand-in for xUtils 2 (com.lidroid): the handle of a request under way.
package com.lidroid.xutils.http;

import com.lidroid.xutils.http.callback.RequestCallBack;

import okhttp3.Call;

public class HttpHandler<T> {
    private final Call call;
    private final RequestCallBack<T> callBack;

    public HttpHandler(Call call, RequestCallBack<T> callBack) {
        this.call = call;
        this.callBack = callBack;
    }

    public void cancel() {
        call.cancel();
    }
}
