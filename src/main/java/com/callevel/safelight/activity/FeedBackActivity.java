/*
 * Collects a feedback text and posts it with the account phone number, then reports the server's
 * answer. onCreate binds the views and click listeners. The submit click checks the input and
 * calls sendPost, and the inherited request handling answers through onSuccess or onFailure.
 * Either a toast keeps the screen open, or a success closes it.
 */
package com.callevel.safelight.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.callevel.safelight.R;
import com.callevel.safelight.base.NetActivity;
import com.callevel.safelight.utils.Constant;
import com.callevel.safelight.utils.URLCONN;
import com.callevel.safelight.utils.Utils;

import org.json.JSONObject;

public class FeedBackActivity extends NetActivity implements View.OnClickListener {
    private TextView tvCancel,tvSub;
    private EditText etFeedback;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        init();
        event();
    }

    private void init() {
        setTitleAndBack("意见反馈");
        sp = Constant.getSp(this);
        editor = sp.edit();
        etFeedback = findViewById(R.id.etFeedback);
        tvCancel = findViewById(R.id.tvCancel);
        tvSub = findViewById(R.id.tvSub);
    }

    private void event() {
        tvSub.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    /**
     * Any nonzero ret counts as refused and shows the server's msg; only ret 0 closes the screen.
     * resultCode is not checked, since this screen sends one kind of request.
     */
    @Override
    protected void onSuccess(JSONObject obj, int resultCode, boolean success) {
        if (obj.optInt("ret")!=0){
            ToastUtils.showShort(obj.optString("msg"));
        }else{
            ToastUtils.showShort("反馈成功");
            finish();
        }
    }

    @Override
    public void onFailure(String e, int resultCode) {
        ToastUtils.showShort("操作失败，请重试"+e);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvCancel:
                finish();
                break;
            case R.id.tvSub:
                // Trimmed before the check, so text of only spaces is refused like an empty field.
                String feedback=etFeedback.getText().toString().trim();
                if (Utils.isEmpty(feedback)){
                    ToastUtils.showShort("请输入您的意见反馈");
                    return;
                }
                // Read from the phone saved at login; with no saved value the account number is
                // sent as an empty string.
                String phone=sp.getString("phone","");
                sendPost(URLCONN.URL+URLCONN.yjfk,new String[]{"acctNo","feedback"},
                        new String[]{phone, feedback}, 101);
                break;
        }
    }
}
