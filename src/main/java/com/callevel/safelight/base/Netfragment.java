/*
 * Base fragment that builds its view once and routes form POST requests back to subclasses.
 * createView runs in onCreate, and each later onCreateView hands out that same view again.
 * sendPost pairs parameter names with values by index and adds a token header when one exists. It
 * then runs the request through OkHttpUtils with a ResultCallBack that carries the caller's where
 * code. That callback parses the body as JSON and calls the subclass's onSuccess, or calls
 * onFailure on a parse or request error, so subclasses switch on where to tell their requests
 * apart.
 */
package com.callevel.safelight.base;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.callevel.safelight.utils.Constant;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.model.HttpParams;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Netfragment extends Fragment {

    public SharedPreferences sp;
    private View mainView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here rather than in onCreateView, so one view instance survives view recreation
        // and a subclass's createView runs once per fragment instance.
        mainView = createView(LayoutInflater.from(getActivity()));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //这里做一个小处理，减少树的建立
        ViewGroup parent = (ViewGroup) mainView.getParent();
        // A view can have only one parent, so it is detached from the old container first;
        // otherwise adding it again would throw IllegalStateException.
        if (parent != null) {
            parent.removeView(mainView);
        }
        return mainView;
    }

    protected abstract View createView(LayoutInflater inflater);

    public abstract void onFailure(String msg,int where);

    public abstract void onSuccess(JSONObject obj,int where,boolean isSession);

    public void sendPost(String url,String[] params,String[] paramValues,int where){
        String token = Constant.token;
        String url2 = Constant.url+url;
       HttpParams httpParams = new HttpParams();
        // An index past the end of paramValues throws inside the try, so that pair is skipped and
        // the remaining pairs are still sent.
        for (int i = 0; i < params.length; i++) {
            try {
                httpParams.put(params[i],paramValues[i]);
            } catch (Exception e) {
                e.printStackTrace();
           }
        }
        Log.e("zying","请求连接:"+url2);
        Log.e("zying","请求参数: "+httpParams.toString());
        if (TextUtils.isEmpty(token)){
            OkHttpUtils.post(url2)
                    .tag(this)
                    .params(httpParams)
                    .execute(new ResultCallBack(where));
        } else {
            OkHttpUtils.post(url2)
                    .tag(this)
                    .headers("API-User-Token",token)
                    .params(httpParams)
                    .execute(new ResultCallBack(where));
        }
    }

    public class ResultCallBack extends StringCallback {
        private int where;
        public ResultCallBack(int where) {
            this.where = where;
        }

        @Override
        public void onSuccess(String s, Call call, Response response) {
            Log.e("zying", "onSuccess:" + s);
            try {
                JSONObject reader = new JSONObject(s);
                // isSession is always false on this path.
                Netfragment.this.onSuccess(reader,where,false);
            } catch (JSONException e) {
                Netfragment.this.onFailure("",where);
                e.printStackTrace();
            }
        }

        @Override
        public void onError(Call call, Response response, Exception e) {
            super.onError(call, response, e);
            if (response != null) {
                Log.e("zying", "onError: " + e.toString() + "response " + response.code());
            } else {
                Log.e("zying", "onError: " + e.toString());
            }
            Netfragment.this.onFailure("",where);
        }
    }

}
