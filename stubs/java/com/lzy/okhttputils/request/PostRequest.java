// Stand-in for okhttputils (com.lzy): a form POST sent with okhttp3.
package com.lzy.okhttputils.request;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.AbsCallback;
import com.lzy.okhttputils.model.HttpParams;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class PostRequest {
    private final Request.Builder builder;
    private final FormBody.Builder form = new FormBody.Builder();

    public PostRequest(String url) {
        builder = new Request.Builder().url(url);
    }

    public PostRequest tag(Object tag) {
        builder.tag(tag);
        return this;
    }

    public PostRequest headers(String key, String value) {
        builder.header(key, value);
        return this;
    }

    public PostRequest params(HttpParams params) {
        for (Map.Entry<String, String> e : params.urlParamsMap.entrySet()) {
            form.add(e.getKey(), e.getValue());
        }
        return this;
    }

    public <T> void execute(final AbsCallback<T> callback) {
        Call call = OkHttpUtils.getOkHttpClient().newCall(builder.post(form.build()).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                OkHttpUtils.getDelivery().post(() -> callback.onError(call, null, e));
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                try {
                    // Any status outside 200 to 299 goes to onError here as an IOException;
                    // okhttputils itself sends only 404 and 5xx answers to onError this way and
                    // hands other codes to convertSuccess.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    final T body = callback.convertSuccess(response);
                    OkHttpUtils.getDelivery().post(() -> callback.onSuccess(body, call, response));
                } catch (final Exception e) {
                    OkHttpUtils.getDelivery().post(() -> callback.onError(call, response, e));
                }
            }
        });
    }
}
