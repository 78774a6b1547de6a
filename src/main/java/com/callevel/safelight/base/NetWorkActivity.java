/*
 * Base activity that sends HTTP requests through a shared xUtils HttpUtils and hands each JSON
 * reply back to the subclass under a request id called what. A caller may first stage form fields
 * or files with setBodyParams, then call a sendConnection overload; every overload ends in the
 * eight-argument form, which attaches the staged body only to a POST and then clears it. The inner
 * HttpCallBack turns library events into the abstract onSuccess and onFailure hooks and the
 * optional onStart, onLoading and onCancelled ones. It shares the progress dialog and the vector
 * of pending ids with the activity, so onCreate must have run before any request is sent.
 */
package com.callevel.safelight.base;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.callevel.safelight.R;
import com.callevel.safelight.utils.Constant;
import com.callevel.safelight.utils.HttputilHelp;
import com.callevel.safelight.view.CustomProgressDialog;
import com.githang.statusbar.StatusBarCompat;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetWorkActivity extends BaseActivity {
    /**
     * Fetched again from HttputilHelp on each send; the field only keeps the latest instance.
     */
    private HttpUtils httpUtils;
    /**
     * Set to this in onCreate, so inner classes and subclasses can reach this activity where a
     * Context is needed.
     */
    public NetWorkActivity context;
    /**
     * True after the file form of setBodyParams, until the next POST consumes fileKey and
     * uploadFile.
     */
    private boolean existsFile;
    private File[] uploadFile;
    private List<NameValuePair> bodyParams;
    private String[] fileKey;
    /**
     * The same one-shot flag for bodyParams; a GET leaves it set, so staged fields wait for the
     * next POST.
     */
    private boolean existsBodyParam;
    private CustomProgressDialog progressDialog;
    /**
     * Ids of requests counted as pending for the dialog; each send adds its what, and
     * dismissDialog or onFailure take entries off.
     */
    private Vector<Integer> vector;
    /**
     * Preferences from Constant.getSp, read for the base URL under urls and written with the
     * session token under token.
     */
    private SharedPreferences urlSp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        PushAgent.getInstance(context).onAppStart();
        urlSp = Constant.getSp(this);
        // A failure while building the dialog is only logged.
        try {
            progressDialog = new CustomProgressDialog(this);
            progressDialog.setMessage("载入中...");
        } catch (Exception e) {
            Log.e("YSFC", e.getMessage());
        }
        // Constant.BaseUrl is static, so each new activity resets it to the stored urls value, or
        // to Constant.url when none is stored.
        Constant.BaseUrl = urlSp.getString("urls", Constant.url);
        vector = new Vector<>();
    }

    @Override
    public void setContentView(int layoutResID) {
        // setupData runs right after the layout is set, so the views it touches already exist.
        super.setContentView(layoutResID);
        setupData();
    }

    public void setProgressCancelable(boolean cancelable) {
        progressDialog.setCancelable(cancelable);
    }

    public void setProgressDialogMessage(String msg) {
        progressDialog.setMessage(msg);
    }

    /**
     * 【底层方法】根据参数 断接网络 所返回的数据
     *
     * @param method
     * @param url
     * @param key   参数key
     * @param param 参数
     */
    public void sendConnection(HttpRequest.HttpMethod method, String url, String[] key, String[] param, int what, boolean isDialogShow, boolean isGetSetCookie, String setHeadOfToken) {
        // Keys and values pair by index, so unequal lengths are rejected before anything is
        // queued.
        if (key.length != param.length) {
            throw new IllegalArgumentException("check your Params key or value length!");
        }
        // The id is queued before sending, so dismissDialog counts this request as pending.
        vector.add(what);
        HttpCallBack httpCallBack = new HttpCallBack(what, isDialogShow, isGetSetCookie);
        RequestParams params = new RequestParams();
        for (int i = 0; i < param.length; i++) {
            params.addQueryStringParameter(key[i], param[i]);
        }
        // Any non-null setHeadOfToken adds Constant.token, and its own text is never used. The
        // header name uses underscores when the base URL equals Constant.url2 and hyphens
        // otherwise.
        if (setHeadOfToken != null) {
            if ((Constant.BaseUrl + "").equals(Constant.url2)) {
                params.addHeader("DOUZI_ACCESS_TOKEN", Constant.token);
            } else {
                params.addHeader("DOUZI-ACCESS-TOKEN", Constant.token);
            }
        }
        // Staged fields and files go out only with a POST, and each flag is reset, so the next
        // POST sends nothing unless staged again.
        if (method == HttpRequest.HttpMethod.POST) {
            if (existsBodyParam) {
                params.addBodyParameter(bodyParams);
                existsBodyParam = false;
            }
            if (existsFile) {
                for (int i = 0; i < fileKey.length; i++) {
                    params.addBodyParameter(fileKey[i], uploadFile[i]);
                }
                existsFile = false;
            }
        }
        httpUtils = HttputilHelp.getHttpUtils();
        // A cache expiry of zero on both the current and the default setting keeps replies from
        // being served from cache.
        httpUtils.configCurrentHttpCacheExpiry(0);
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(method, url, params, httpCallBack);
    }

    /**
     * 设置 bodyparams 参数
     *
     * @param key   参数key
     * @param param
     */
    public void setBodyParams(String[] key, String[] param) {
        if (key.length != param.length) {
            throw new IllegalArgumentException("check your BodyParams key or value length!");
        }
        bodyParams = new ArrayList<NameValuePair>();
        String bodyParam = "body参数：";
        for (int i = 0; i < key.length; i++) {
            NameValuePair nameValuePair = new BasicNameValuePair(key[i], param[i]);
            // Builds a log line only: keys {a, b} with values {1, 2} give the prefix followed by
            // a=1&b=2&.
            bodyParam += key[i] + "=" + param[i] + "&";
            bodyParams.add(nameValuePair);
        }
        // Cuts the trailing & once at least one pair was added; with empty arrays the prefix has
        // no & and is left as is.
        if (bodyParam.lastIndexOf("&") > 0) {
            bodyParam = bodyParam.substring(0, bodyParam.length() - 1);
        }
        existsBodyParam = true;
        LogUtils.e(bodyParam);
    }

    /**
     * 设置BodyParams的File
     *
     * @param key
     * @param param
     */
    public void setBodyParams(String[] key, File[] param) {
        if (key.length != param.length) {
            throw new IllegalArgumentException("check your BodyFile key or value length!");
        }
        // The arrays themselves are stored, so changes made to them before the POST reach the
        // request.
        fileKey = key;
        uploadFile = param;
        String bodyParam = "bodyfile参数：";
        for (int i = 0; i < key.length; i++) {
            bodyParam += key[i] + "=" + param[i].getName() + "&";
        }
        existsFile = true;
        LogUtils.e(bodyParam);
    }

    /**
     * @param url                    URL
     * @param what                   服务区分id
     * @param key                    参数key
     * @param param                  参数值
     */
    public void sendConnection(String url, String[] key, String[] param, int what, boolean isDialogShow) {
        // GET with no token header and no cookie capture; url is used exactly as given.
        sendConnection(HttpRequest.HttpMethod.GET, url, key, param, what, isDialogShow, false, null);
    }

    public void sendConnection(String url, String[] key, String[] param, int what) {
        sendConnection(HttpRequest.HttpMethod.GET, url, key, param, what, false, false, null);
    }

    public void sendConnection(HttpRequest.HttpMethod method, String url, String[] key, String[] param, int what, String setHeadOfToken) {
        // Only this overload prefixes url with the stored base URL, read again from preferences on
        // each call, and only this one can add the token header.
        sendConnection(method, urlSp.getString("urls", Constant.url) + url, key, param, what, false, false, setHeadOfToken);
    }

    public void sendConnection(String url, String[] key, String[] param) {
        // Uses id 0, so replies to several such calls cannot be told apart by what.
        sendConnection(HttpRequest.HttpMethod.GET, url, key, param, 0, false, false, null);
    }

    public void sendConnection(String url, String[] key, String[] param, final boolean isDialogShow) {
        sendConnection(HttpRequest.HttpMethod.GET, url, key, param, 0, isDialogShow, false, null);
    }

    /**
     * （无参）根据参数 断接网络 所返回的数据
     */
    public void sendConnection(String url, int what, boolean isDialogShow) {
        // Empty arrays pass the length check and add no query values.
        sendConnection(HttpRequest.HttpMethod.GET, url, new String[0], new String[0], what, isDialogShow, false, null);
    }

    public void sendConnection(String url, int what) {
        sendConnection(HttpRequest.HttpMethod.GET, url, new String[0], new String[0], what, false, false, null);
    }

    /**
     * http请求回调
     */
    private class HttpCallBack extends RequestCallBack<String> {
        private int what;
        private boolean isDialogShow;
        private boolean isGetSetCookie;

        public HttpCallBack(int what, boolean isDialogShow, boolean isGetSetCookie) {
            this.what = what;
            this.isDialogShow = isDialogShow;
            this.isGetSetCookie = isGetSetCookie;
        }

        /**
         * 开始断接网络
         */
        @Override
        public void onStart() {
            // Requests sent with isDialogShow false still sit in vector, so they can keep the
            // dialog open after a shown request ends.
            if (isDialogShow) {
                showDialog();
            }
            LogUtils.e("请求：" + getRequestUrl());
            NetWorkActivity.this.onStart(what);
        }

        /**
         * 取消断接网络
         */
        @Override
        public void onCancelled() {
            NetWorkActivity.this.onCancelled(what);
        }

        /**
         * 加载中
         */
        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            NetWorkActivity.this.onLoading(total, current, isUploading, what);
        }

        /**
         * 断接网络失败
         */
        @Override
        public void onFailure(HttpException error, String msg) {
            LogUtils.e(msg, error);
            // Failure hides the dialog at once, even if other requests are still pending, and
            // drops this request's entry from vector.
            vector.remove(Integer.valueOf(what));
            progressDialog.dismiss();
            NetWorkActivity.this.onFailure(msg, what);
        }

        /**
         * 断接网络成功
         */
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            String msg = responseInfo.result;
            LogUtils.e("返回:" + msg + "statusCode:" + responseInfo.statusCode);
            // Runs before the reply is parsed, so the dialog and vector are settled before
            // onSuccess.
            dismissDialog();
            // Only with cookie capture on does a non-empty token replace Constant.token and get
            // written to preferences with commit.
            if (isGetSetCookie) {
                String token = getToken(responseInfo);
                if (token != null) {
                    Constant.token = token;
                    urlSp.edit().putString("token", token).commit();
                }
            }
            org.apache.http.Header[] headers = responseInfo.getAllHeaders();
            if (headers != null) {
                for (org.apache.http.Header header : headers) {
                    System.out.println(header.getName() + "!!!!!" + header.getValue());
                }
            }
            try {
                // A reply that is not a JSON object goes to onFailure with the parser's message;
                // isReturnByGsonBean is false on this path.
                JSONObject jo = new JSONObject(msg);
                NetWorkActivity.this.onSuccess(jo, what, false);
            } catch (JSONException e) {
                e.printStackTrace();
                if (msg != null) {
                    NetWorkActivity.this.onFailure(e.getMessage(), what);
                }
            }
        }

        /**
         * 获取token
         *
         * @param responseInfo
         * @return
         */
        private String getToken(ResponseInfo<String> responseInfo) {
            // Checks Set-Cookie headers for the first whose text contains the marker. For text
            // name=abc;Path=/ the split on = gives name, abc;Path and /, and the part of the
            // second piece before ; is returned: abc. An empty value gives null without checking
            // later headers.
            org.apache.http.Header[] header = responseInfo.getHeaders("Set-Cookie");
            for (int i = 0; i < header.length; i++) {
                if (header[i].toString().contains("SPRING_SECURITY_REMEMBER_ME_COOKIE")) {
                    String[] result = header[i].toString().split("=");
                    String token = result[1].substring(0, result[1].indexOf(";"));
                    if (!TextUtils.isEmpty(token)) {
                        return token;
                    }
                    return null;
                }
            }
            return null;
        }

        public void dismissDialog() {
            // With more than one pending id, the first entry is dropped and the dialog stays;
            // entries are counted, not matched to this request. The last one hides the dialog and
            // empties vector.
            if (vector.size() > 1) {
                vector.remove(0);
            } else {
                // Skips dismissal once the window is destroyed.
                if (!isDestroyed()) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                vector.clear();
            }
        }

        public void showDialog() {
            // Skipped when already visible, so repeated starts do not show it twice, or while the
            // activity is finishing.
            if (!progressDialog.isShowing() && !isFinishing()) {
                progressDialog.show();
            }
        }
    }


    /**
     * 断接网络失败后所返回的内容
     *
     * @param msg
     */
    protected abstract void onFailure(String msg, int what);

    /**
     * 断接网络成功后所返回的内容
     *
     * @param jsonObject
     * @throws JSONException
     */
    protected abstract void onSuccess(JSONObject jsonObject, int what, boolean isReturnByGsonBean) throws JSONException;

    /**
     * Optional hooks with empty bodies; subclasses override only the events they need.
     */
    protected void onCancelled(int what) {
    }

    protected void onLoading(long total, long current, boolean isUploading, int what) {

    }

    protected void onStart(int what) {

    }

    protected void setupData() {
        // The default setupData only sets the status bar color; an override that should keep it
        // must call super.
        StatusBarCompat.setStatusBarColor(this, Color.parseColor("#0485cd"));
    }

    /**
     * 设置头部标题和返回按钮
     *
     * @param titleName
     */
    public void setTitleAndBack(String titleName) {
        ((TextView) findViewById(R.id.tvTitle)).setText(titleName);
        // Needs a layout with tvTitle and llBack set by setContentView first; the back view just
        // finishes this activity.
        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
