/*
 * Base fragment that builds its own view once in onCreate, then sends HTTP requests through xUtils
 * and hands each JSON reply to the subclass under a request id called what. Each send keeps the
 * returned HttpHandler both in its callback and in the shared vector. A finished request leaves
 * the vector through dismissDialog or onFailure, and onDestroy cancels whatever is still held.
 * Body fields and files are staged by a setBodyParams overload and consumed by the next POST.
 * onCreateView hands back the same view each time, so the view built and filled in onCreate is
 * reused.
 */
package com.callevel.safelight.base;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.callevel.safelight.utils.Constant;
import com.callevel.safelight.utils.HttputilHelp;
import com.callevel.safelight.view.CustomProgressDialog;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetWorkFragment extends Fragment {

    /**
     * Handlers of requests not yet finished; their count drives the dialog logic, and leftovers
     * are cancelled in onDestroy.
     */
    private Vector<HttpHandler<String>> vector;
    private CustomProgressDialog progressDialog;
    /**
     * The host activity, read once in onCreate; the dialog and its state checks go through it.
     */
    protected Activity mContext;
    private HttpUtils httpUtils;
    /**
     * Built once by createView in onCreate and returned by every onCreateView.
     */
    private View mainView;
    private boolean existsFile;
    private File[] uploadFile;
    private List<NameValuePair> bodyParams;
    private String[] fileKey;
    private boolean existsBodyParam;
    private Gson gs;

    private SharedPreferences urlFSp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from getActivity, so the fragment must already be attached when onCreate runs.
        mContext = getActivity();
        gs = new Gson();
        progressDialog = new CustomProgressDialog(mContext);
        vector = new Vector<HttpHandler<String>>();
        // The view is inflated without a parent container and before onCreateView, so requestData
        // can already find views in it.
        mainView = createView(LayoutInflater.from(mContext));
        urlFSp = Constant.getSp(getActivity());
        // Injection needs mainView, so it follows createView; requestData runs last, after
        // injection.
        ViewUtils.inject(this, mainView);

        requestData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Plain holder of one JSONArray under the name result.
     */
    class ToJson {
        private JSONArray result;

        public JSONArray getResult() {
            return result;
        }

        public void setResult(JSONArray result) {
            this.result = result;
        }
    }

    /**
     * 设置数据
     */
    protected void requestData() {
    }

    /**
     * create view， just like on activity`s onCreate
     *
     * @param inflater
     * @return
     */
    protected abstract View createView(LayoutInflater inflater);

    /**
     * 设置断接网络的提示对话框是否可取消
     *
     * @param msg
     */
    public void setProgressCancelable(boolean cancelable) {
        progressDialog.setCancelable(cancelable);

    }

    public void setProgressDialogMessage(String msg) {
        progressDialog.setMessage(msg);

    }

    /**
     * 【底层方法】再次根据参数 断接网络 所返回的数据
     *
     * @param method
     * @param url
     * @param what   服务区分id
     */
    public void sendConnection(HttpRequest.HttpMethod method, String url, int what, String setHeadOfToken) {

        // This form never shows the dialog or captures a cookie, and sends no query values.
        HttpCallBack httpCallBack = new HttpCallBack(what, false, false);
        RequestParams params = new RequestParams();
        // Any non-null setHeadOfToken adds Constant.token, under the underscore name when the base
        // URL equals Constant.url2 and the hyphen name otherwise.
        if (setHeadOfToken != null) {
            if ((Constant.BaseUrl + "").equals(Constant.url2)) {
                params.addHeader("DOUZI_ACCESS_TOKEN", Constant.token);
            } else {
                params.addHeader("DOUZI-ACCESS-TOKEN", Constant.token);
            }
        }
        // Staged fields and files are attached only to a POST and their flags reset, so each
        // staging serves one request.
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
        httpUtils.configCurrentHttpCacheExpiry(0);
        httpUtils.configDefaultHttpCacheExpiry(0);
        // send returns the handler at once; storing it in the callback lets that callback remove
        // exactly this request from vector later.
        HttpHandler<String> response = httpUtils.send(method, url, params, httpCallBack);
        httpCallBack.handler = response;
        LogUtils.e("请求：" + url);
        vector.add(response);
    }


    /**
     * 【底层方法】根据参数 断接网络 所返回的数据
     *
     * @param method
     * @param url
     * @param key    参数key
     * @param param  参数
     * @param what   服务区分id
     */
    public void sendConnection(HttpRequest.HttpMethod method, String url, String[] key, String param[], int what, boolean isDialogShow, boolean isGetSetCookie) {

        HttpCallBack httpCallBack = new HttpCallBack(what, isDialogShow, isGetSetCookie);
        RequestParams params = new RequestParams();
        // These fixed headers go on every request built here, with the key and param arrays as
        // query values.
        for (int i = 0; i < param.length; i++) {
            params.addQueryStringParameter(key[i], param[i]);
        }
        // Added after the query values, on GET and POST alike.
        params.addHeader("Content-Type", "application/x-www-form-urlencoded");
        params.addHeader("Request-Type", "api-request");
        params.addHeader("Authentication", "magictoken");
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
        // A cache expiry of zero on both settings keeps replies from being served from cache.
        httpUtils = HttputilHelp.getHttpUtils();
        httpUtils.configCurrentHttpCacheExpiry(0);
        httpUtils.configDefaultHttpCacheExpiry(0);
        HttpHandler<String> response = httpUtils.send(method, url, params, httpCallBack);
        httpCallBack.handler = response;
        vector.add(response);
        LogUtils.e("请求：" + url);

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
            bodyParam += key[i] + "=" + param[i] + "&";
            bodyParams.add(nameValuePair);
        }
        // For keys {a} and values {1} the log line ends in a=1&, and the trailing & is cut; empty
        // arrays leave the prefix alone.
        if (bodyParam.lastIndexOf("&") > 0) {
            bodyParam = bodyParam.substring(0, bodyParam.length() - 1);
        }
        existsBodyParam = true;
        LogUtils.e(bodyParam);
    }

    /**
     * 设置 bodyparams 参数：将第一个参数值包装为 {"result" : ...} 后作为body
     * loadNum 为 2 时把 "[[" 和 "]]" 替换为单层括号
     *
     * @param key   参数key
     * @param param
     */
    public void setBodyParams(String[] key, String[] param, int loadNum) {
        // Wraps param[0] as {"result" :value}. With loadNum 2 a value such as [[1,2]] first
        // becomes [1,2], giving {"result" :[1,2]}; any other loadNum leaves param[0] unchanged. An
        // empty param array fails on param[0] before the length check is reached.
        StringBuffer stringBuffer = new StringBuffer();
        String replace = param[0];
        if (loadNum == 2) {
            if (replace.contains("[[") || replace.contains("]]")) {
                replace = replace.replace("[[", "[").replace("]]", "]");
            }
        }
        stringBuffer.append("{\"result\" :").append(replace).append("}");

        Log.e("YSF", stringBuffer.toString());

        if (key.length != param.length) {
            throw new IllegalArgumentException("check your BodyParams key or value length!");
        }
        bodyParams = new ArrayList<NameValuePair>();
        String bodyParam = "body参数：";
        // Only key[0] is sent, carrying the wrapped text; further keys and values pass the length
        // check but go unused.
        NameValuePair nameValuePair = new BasicNameValuePair(key[0], stringBuffer.toString());
        bodyParams.add(nameValuePair);

        if (bodyParams.lastIndexOf("&") > 0) {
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
        // The arrays are kept by reference until the next POST reads them.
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
        sendConnection(HttpRequest.HttpMethod.GET, url, key, param, what, isDialogShow, false);
    }

    public void sendConnection(String url,
                               String[] key, String[] param, int what, boolean isDialogShow, boolean isGetSetCookie) {
        // One of two overloads that pass cookie capture through; the other uses id 0.
        sendConnection(HttpRequest.HttpMethod.GET, url, key, param, what, isDialogShow, isGetSetCookie);
    }

    public void sendConnection(String url, String[] key, String[] param, int what) {
        sendConnection(HttpRequest.HttpMethod.GET, url, key, param, what, false, false);
    }

    public void sendConnection(HttpRequest.HttpMethod method, String url, String[] key, String[] param, int what, String setHeadOfToken) {
        // Prefixes the static Constant.BaseUrl rather than reading preferences, and uses the form
        // that can add the token header.
        sendConnection(method, Constant.BaseUrl + url, what, setHeadOfToken);
    }


    /**
     * @param url                    URL
     * @param key                    参数key
     * @param param                  参数值
     */
    public void sendConnection(String url, String[] key, String[] param) {
        // Id 0 is shared by this and the next two overloads, so their replies cannot be told apart
        // by what.
        sendConnection(HttpRequest.HttpMethod.GET, url, key, param, 0, false, false);
    }

    public void sendConnection(String url,
                               String[] key, String[] param, final boolean isDialogShow) {
        sendConnection(HttpRequest.HttpMethod.GET, url, key, param, 0, isDialogShow, false);
    }

    public void sendConnection(String url,
                               String[] key, String[] param, final boolean isDialogShow, boolean isGetSetCookie) {
        sendConnection(HttpRequest.HttpMethod.GET, url, key, param, 0, isDialogShow, isGetSetCookie);
    }


    /**
     * （无参）根据参数 断接网络 所返回的数据
     */
    public void sendConnection(String url, int what, boolean isDialogShow) {
        // Empty arrays add no query values; the fixed headers are still sent.
        sendConnection(HttpRequest.HttpMethod.GET, url, new String[0], new String[0], what, isDialogShow, false);
    }

    public void sendConnection(String url, int what) {
        sendConnection(HttpRequest.HttpMethod.GET, url, new String[0], new String[0], what, false, false);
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
     */
    protected abstract void onSuccess(JSONObject jsonObject, int what, boolean isReturnByGsonBean);


    /**
     * http请求回调
     */
    private class HttpCallBack extends RequestCallBack<String> {
        private int what;
        private boolean isDialogShow;
        private boolean isGetSetCookie;
        /** This request's handler, set once it is sent; callbacks come later on the main thread. */
        private HttpHandler<String> handler;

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
            // Requests sent with isDialogShow false still sit in vector and can hold the dialog
            // open after a shown request finishes.
            if (isDialogShow) {
                NetWorkFragment.this.showDialog();
            }
            LogUtils.i("请求：" + getRequestUrl());
            NetWorkFragment.this.onStart(what);

        }

        /**
         * 取消断接网络
         */
        @Override
        public void onCancelled() {
            NetWorkFragment.this.onCancelled(what);
        }

        /**
         * 加载中
         */
        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            NetWorkFragment.this.onLoading(total, current, isUploading, what);
        }

        /**
         * 断接网络失败
         */
        @Override
        public void onFailure(HttpException error, String msg) {
            LogUtils.e(msg, error);
            // Callers always receive this fixed message, never the library's. The dialog is hidden
            // at once and this request's handler leaves vector.
            vector.remove(handler);
            progressDialog.dismiss();
            NetWorkFragment.this.onFailure("请求连接失败 请重试", what);
        }

        /**
         * 断接网络成功
         */
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            String msg = responseInfo.result;
            // Logs how many parts the reply splits into at semicolons, before the dialog is
            // updated.
            LogUtils.e("changdu" + msg.split(";").length);
            LogUtils.e("返回:" + msg);
            // Runs before parsing, so the dialog and vector are updated whatever the reply holds.
            NetWorkFragment.this.dismissDialog(handler);
            // With cookie capture on, a non-empty token replaces the static Constant.token and is
            // committed to preferences at once.
            if (isGetSetCookie) {
                String token = getToken(responseInfo);
                if (token != null) {
                    Constant.token = token;
                    urlFSp.edit().putString("token", token).commit();
                }
            }
            try {
                // Reply text that is not a JSON object goes to onFailure as the raw text, while
                // network failures get the fixed message.
                JSONObject jo = new JSONObject(msg);
                NetWorkFragment.this.onSuccess(jo, what, false);
            } catch (JSONException e) {
                e.printStackTrace();
                if (msg != null) {
                    NetWorkFragment.this.onFailure(msg, what);
                }
            }
        }
    }

    /**
     * Checks Set-Cookie headers for the first whose text contains the marker. For text
     * name=abc;Path=/ the split on = gives name, abc;Path and /, and the part of the second piece
     * before ; is returned: abc. An empty value gives null without checking later headers.
     */
    private String getToken(ResponseInfo<String> responseInfo) {
        Header[] header = responseInfo.getHeaders("Set-Cookie");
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

    /**
     * Removes the handler of the request that finished; the others stay to be cancelled in
     * onDestroy.
     */
    public void dismissDialog(HttpHandler<String> handler) {
        // With several requests pending, only this handler is removed and the dialog stays; the
        // last one hides it and empties vector.
        if (vector.size() > 1) {
            vector.remove(handler);
        } else {
            // The host activity's state decides, since a fragment has no window of its own.
            if (!mContext.isDestroyed()) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            vector.clear();
        }
    }

    public void showDialog() {
        // Skipped when already showing, so repeated starts do not show it twice, or while the host
        // activity is finishing.
        if (!progressDialog.isShowing() && !mContext.isFinishing()) {
            progressDialog.show();
        }
    }

    /**
     * Optional hooks with empty bodies; subclasses override only the events they need.
     */
    protected void onCancelled(int what) {
    }

    protected void onLoading(long total, long current, boolean isUploading, int what) {

    }

    protected void onStart(int what) {

    }

    /**
     * Looks inside mainView, not the host activity; gives null before onCreate has built it.
     */
    public View findViewById(int resId) {
        if (mainView == null) {
            return null;
        } else {
            return mainView.findViewById(resId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept across onCreateView calls may still hang on its former container, so it is
        // detached first and the new container can add it.
        ViewGroup parent = (ViewGroup) mainView.getParent();
        if (parent != null) {
            parent.removeView(mainView);
        }
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels each request whose handler is still held in vector when the fragment is
        // destroyed.
        for (HttpHandler<String> response : vector) {
            response.cancel();
        }
    }

}
