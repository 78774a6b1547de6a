package com.callevel.safelight.base;

import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.callevel.safelight.utils.Constant;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.model.HttpParams;
import com.lzy.okhttputils.request.PostRequest;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that POSTs to whole URLs, with the login token in the API-User-Token header as
 * Netfragment sends it, and hands each answer to onSuccess or, when the request fails or the body
 * is not a JSON object, to onFailure, keyed by the caller's request code.
 */
public abstract class NetActivity extends NetWorkActivity {

    /** The token sent with each request; none when empty. */
    protected String token() {
        return Constant.token;
    }

    public void sendPost(String url, String[] params, String[] paramValues, final int where) {
        HttpParams httpParams = new HttpParams();
        for (int i = 0; i < params.length && i < paramValues.length; i++) {
            httpParams.put(params[i], paramValues[i]);
        }
        Log.e("zying", "请求连接:" + url + " 参数: " + httpParams);
        PostRequest request = OkHttpUtils.post(url).tag(this).params(httpParams);
        if (!TextUtils.isEmpty(token())) {
            request.headers("API-User-Token", token());
        }
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    NetActivity.this.onSuccess(new JSONObject(s), where, false);
                } catch (JSONException e) {
                    NetActivity.this.onFailure(e.getMessage(), where);
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                NetActivity.this.onFailure("" + e.getMessage(), where);
            }
        });
    }

    public void requestPermission(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }
}
