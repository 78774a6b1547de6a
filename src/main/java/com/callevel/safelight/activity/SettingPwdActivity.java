/*
 * Collects a new password twice, checks that both entries are non-empty after trimming and
 * identical, and posts the first to URLCONN.SETPWD under the key newpwd with request code 100.
 * When the response comes back and URLCONN.fail does not return true, onSuccess opens MainActivity
 * with needSetAlias set and then calls finishAll on the application instance.
 */
package com.callevel.safelight.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.callevel.safelight.R;
import com.callevel.safelight.base.NetActivity;
import com.callevel.safelight.utils.Constant;
import com.callevel.safelight.utils.URLCONN;
import com.callevel.safelight.view.SafeLightApplication;

import org.json.JSONObject;

public class SettingPwdActivity extends NetActivity {


    private EditText etFirst;
    private EditText etSecond;
    private LinearLayout llLogin;
    private SharedPreferences.Editor editor;

    @Override
    public void onSuccess(JSONObject data, int requestCode, boolean success) {
        // If URLCONN.fail returns true, the response is dropped and no request code is handled.
        if (URLCONN.fail(data, this)) {
            return;
        }
        switch (requestCode) {
            case 100:
                // MainActivity is started and the toast shown before finishAll is called on the
                // application instance.
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("needSetAlias", true);
                startActivity(intent);
                Toast.makeText(mContext, "密码设置成功", Toast.LENGTH_SHORT).show();
                SafeLightApplication.getInstance().finishAll();
                break;


        }

    }

    @Override
    public void onFailure(String error, int requestCode) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_pwd);
        init();
    }


    private void init() {
        editor = Constant.getSp(this).edit();
        etFirst = findViewById(R.id.etFirst);
        etSecond = findViewById(R.id.etSecond);
        llLogin = findViewById(R.id.llLogin);

        llLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String first, second;
                first = etFirst.getText().toString().trim();
                second = etSecond.getText().toString().trim();
                // Trimming first means an entry of only spaces counts as empty.
                if (TextUtils.isEmpty(first) || TextUtils.isEmpty(second)) {
                    Toast.makeText(mContext, "密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Compared after trimming, so entries that differ only in leading or trailing
                // spaces count as equal, and the trimmed value is sent.
                if (!first.equals(second)) {
                    Toast.makeText(mContext, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Request code 100 is the one case onSuccess handles.
                sendPost(URLCONN.SETPWD, new String[]{"newpwd"}, new String[]{first}, 100);
            }
        });
    }


    private void setEdit() {
        editor.putBoolean("login", true);
        editor.commit();
        Constant.isLogin = true;
    }


}
