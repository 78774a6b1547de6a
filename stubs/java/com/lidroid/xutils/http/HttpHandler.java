// Stand-in for xUtils 2 (com.lidroid): the handle of a request under way.
package com.lidroid.xutils.http;

import okhttp3.Call;

public class HttpHandler<T> {
    private final Call call;

    public HttpHandler(Call call) {
        this.call = call;
    }

    public void cancel() {
        call.cancel();
    }
}
