// Stand-in for xUtils 2 (com.lidroid): HttpUtils sends a real request with okhttp3 and reports to
// its RequestCallBack on the main thread.
package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lzy.okhttputils.OkHttpUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class HttpUtils {
    /**
     * Stored but never used: no response is cached here, whereas xUtils caches GET results for the
     * configured expiry.
     */
    private long currentExpiry, defaultExpiry;

    public HttpUtils configCurrentHttpCacheExpiry(long expiry) {
        currentExpiry = expiry;
        return this;
    }

    public HttpUtils configDefaultHttpCacheExpiry(long expiry) {
        defaultExpiry = expiry;
        return this;
    }

    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
                                   final RequestCallBack<T> callBack) {
        final Call call = OkHttpUtils.getOkHttpClient().newCall(params.build(method, url));
        callBack.setRequestUrl(call.request().url().toString());
        final HttpHandler<T> handler = new HttpHandler<>(call);
        OkHttpUtils.getDelivery().post(callBack::onStart);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                OkHttpUtils.getDelivery().post(() -> {
                    if (c.isCanceled()) {
                        callBack.onCancelled();
                    } else {
                        callBack.onFailure(new HttpException(e.getMessage(), e), e.getMessage());
                    }
                });
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onResponse(Call c, Response response) throws IOException {
                // Every body is read as a string and cast to T, so only string callbacks get a
                // usable result; xUtils can also deliver files.
                final ResponseInfo<T> info = new ResponseInfo<>(response, (T) response.body().string());
                OkHttpUtils.getDelivery().post(() -> {
                    if (response.isSuccessful()) {
                        callBack.onSuccess(info);
                    } else {
                        callBack.onFailure(new HttpException(response.code() + " " + response.message(), null), response.message());
                    }
                });
            }
        });
        return handler;
    }
}
