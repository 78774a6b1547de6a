/*
 * Logs a user in by phone and password or by phone and SMS code, with tab clicks switching between
 * the two modes. Each click posts through sendPost with a request code: 100 for password login,
 * 101 for requesting a code and 102 for code login. onSuccess dispatches on that code. The fields
 * baseUrl, phone and pwd are shared by the clicks, the backup retry in getDatas and setEdit, so a
 * retry resends the values of the last click. canClick and timer together keep a second code
 * request from starting while one is pending or counting down.
 */
package com.callevel.safelight.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.SPUtils;
import com.callevel.safelight.R;
import com.callevel.safelight.base.NetLoginActivity;
import com.callevel.safelight.utils.Constant;
import com.callevel.safelight.utils.URLCONN;
import com.callevel.safelight.view.PrivacyDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends NetLoginActivity implements View.OnClickListener {
    private LoginActivity activity;
    private LinearLayout ll1, ll2, llLogin, llMa;
    private TextView tv1, tv2, tvSecond;
    private View v1, v2;
    private EditText etPhone, etPwd;
    /**
     * 1 means password mode and 2 means code mode; initBg and the login click both read it.
     */
    private int item = 1;
    private Timer timer;
    private TimerTask task;
    private Intent intent;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * pwd holds whatever the second field contains: a password in mode 1 or the SMS code in mode
     * 2.
     */
    private String phone, pwd, token;
    /**
     * False only from sending a code request until its answer or failure arrives.
     */
    private boolean canClick = true;
    /**
     * Seconds left in the resend countdown; set back to 60 when it reaches 0.
     */
    private int num = 60;
    private PushAgent mPushAgent;//获取友盟对象
    private Dialog dialog;
    /**
     * Server root for every request; starts at Constant.url and switches to Constant.url2 for the
     * backup retry.
     */
    private String baseUrl;

    @Override
    protected void onFailure(String e, int resultCode) {
        // A request that got no answer unblocks as an answer does.
        canClick = true;
    }

    @Override
    protected void onSuccess(JSONObject rs, int resultCode, boolean success) throws JSONException {
        // Errors are handled first: any nonzero ret stops after a dialog or toast, and only a zero
        // or absent ret reaches the dispatch on resultCode below.
        canClick = true;
        if (rs.has("ret")) {
            try {
                int ret = rs.getInt("ret");
                if (ret != 0) {
                    // A ret 2 whose msg is empty or equals the no-user text is retried once on the
                    // backup server; other ret 2 messages go straight to a dialog.
                    if (ret == 2) {
                        String message = null;
                        if (rs.has("msg")) {
                            // An empty msg is replaced by the no-user text so it takes the retry
                            // path.
                            if (rs.getString("msg").isEmpty()) {
                                message = "没有用户信息";
                            } else {
                                message = rs.getString("msg");
                            }

                            if (message.equals("没有用户信息")) {
                                //第一遍，如果是主IP，继续尝试备用IP，如果已经是备用IP，则提示没有用户信息
                                if (baseUrl.equals(Constant.url)) {
                                    // Example: a password login to Constant.url returns ret 2 with
                                    // an empty msg, and getDatas resends it to Constant.url2. If
                                    // that also answers no-user, baseUrl is no longer the primary,
                                    // so the else branch shows the dialog and resets baseUrl for
                                    // the next click.
                                    getDatas(resultCode);
                                } else {
                                    baseUrl = Constant.url;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                    builder.setMessage(message);
                                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            dialog.cancel();
                                        }
                                    });
                                    dialog = builder.create();
                                    dialog.show();
                                }
                            } else {
                                // The next click starts again from the primary server.
                                baseUrl = Constant.url;
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setMessage(message);
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        dialog.cancel();
                                    }
                                });
                                dialog = builder.create();
                                dialog.show();
                            }

                        }
                        // A ret 2 without a msg key returns here with no message shown.
                        return;
                    } else {
                        // Other nonzero ret codes only toast msg when present, with no retry.
                        if (rs.has("msg")) {
                            Toast.makeText(context, rs.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

                }
            } catch (JSONException e) {
                // If ret is not an int, the exception is only printed and the code below runs as
                // if ret were 0.
                e.printStackTrace();
            }
        }
        // Password login: keep the token if one was sent, save the session, then open the main
        // screen with needSetAlias and close this one.
        if (resultCode == 100) {
            if (rs.has("token")) {
                token = rs.getString("token");
            }
            setEdit();
            intent = new Intent(LoginActivity.this, MainActivity.class);
            intent.putExtra("needSetAlias",true);
            startActivity(intent);
            finish();
        } else if (resultCode == 101) {
            // Any earlier countdown is stopped first, so only the newest timer is kept in the
            // fields.
            stopTimer();
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, so the label change is posted to
                    // the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvSecond.setText(num + "(s)");
                            // Trace: the first tick shows 60(s) and leaves 59. The 61st tick shows
                            // 0(s) and at once replaces it with the resend text, so about 60
                            // seconds pass before llMa accepts a click again.
                            if (num == 0) {
                                num = 60;
                                tvSecond.setText("重新发送");
                                canClick = true;
                                stopTimer();
                                return;
                            }
                            num--;
                        }
                    });
                }
            };
            timer.schedule(task, 0, 1000);
        } else if (resultCode == 102) {
            // Code login: save the session and open SettingPwdActivity with the phone. Unlike case
            // 100, this screen is not finished, so going back returns here.
            if (rs.has("token")) {
                token = rs.getString("token");
            }
            setEdit();
            intent = new Intent(LoginActivity.this, SettingPwdActivity.class);
            intent.putExtra("phone", phone);
            intent.putExtra("needSetAlias",true);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mPushAgent = PushAgent.getInstance(this);
        init();

        // Shows the privacy dialog on every creation of this screen while the stored agree flag is
        // not true.
        if(!SPUtils.getInstance().getBoolean("agree")){
            PrivacyDialog p=new PrivacyDialog(this);

            p.show();
        }
    }

    private void init() {
        activity = this;
        sp = Constant.getSp(this);
        editor = sp.edit();

        baseUrl = Constant.url;

        ll1 = findViewById(R.id.ll1);
        ll2 = findViewById(R.id.ll2);
        tv1 = findViewById(R.id.tv1);
        tv2 = findViewById(R.id.tv2);
        v1 = findViewById(R.id.v1);
        v2 = findViewById(R.id.v2);
        etPhone = findViewById(R.id.etPhone);
        etPwd = findViewById(R.id.etPwd);
        String str = etPhone.getText().toString();
        // Moves the cursor behind any text already in the phone field.
        if (!TextUtils.isEmpty(str)) {
            etPhone.setSelection(str.length());
        }
        llLogin = findViewById(R.id.llLogin);
        llMa = findViewById(R.id.llMa);
        tvSecond = findViewById(R.id.tvSecond);
        event();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause so the analytics agent can track time on this screen.
        MobclickAgent.onResume(mContext);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(mContext);
    }

    private void event() {
        ll1.setOnClickListener(this);
        ll2.setOnClickListener(this);
        llLogin.setOnClickListener(this);
        llMa.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll1:
                // Password mode cannot be chosen between sending a code request and its answer;
                // the code tab has no such guard.
                if (canClick) {
                    if (item != 1) {
                        item = 1;
                        initBg();
                    }
                }
                break;
            case R.id.ll2:
                if (item != 2) {
                    item = 2;
                    initBg();
                }
                break;
            case R.id.llLogin:
                phone = etPhone.getText().toString().trim();
                pwd = etPwd.getText().toString().trim();
                // Checks run in the order empty phone, empty second field, phone length; each
                // shows one toast and stops.
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(mContext, "手机号不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(pwd)) {
                    if (item == 1) {
                        Toast.makeText(mContext, "密码不能为空", Toast.LENGTH_SHORT).show();
                    } else if (item == 2) {
                        Toast.makeText(mContext, "验证码不能为空", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // Only the length is checked, so any 11 characters pass.
                if (phone.length() != 11) {
                    Toast.makeText(mContext, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (item == 1) {
                    sendPost(baseUrl + URLCONN.PWDLOGIN,
                            new String[]{"phone", "pwd"},
                            new String[]{phone, pwd},
                            100);
                } else {
                    // In code mode, the second field's text is sent as the code parameter.
                    sendPost(baseUrl + URLCONN.MALOGIN, new String[]{"phone", "code"}, new String[]{phone, pwd}, 102);
                }
                break;
            case R.id.llMa:
                // No new code while the countdown of the last one runs.
                if (canClick && timer == null) {
                    phone = etPhone.getText().toString().trim();
                    if (TextUtils.isEmpty(phone)) {
                        Toast.makeText(mContext, "手机号不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (phone.length() != 11) {
                        Toast.makeText(mContext, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // This always flips to false, because the branch requires true; onSuccess or
                    // onFailure sets it back.
                    canClick = !canClick;
                    sendPost(baseUrl + URLCONN.GETCODE, new String[]{"phone"}, new String[]{phone}, 101);
                }
                break;
        }
    }

    /**
     * Nulls both fields after cancelling them; llMa tests timer for null, so this is what reopens
     * code requests.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Clearing etPwd on each switch keeps a typed password from being sent as a code, and the
     * reverse. Mode 1 masks the input as a password; mode 2 shows plain digits and reveals the
     * get-code button.
     */
    private void initBg() {
        if (item == 1) {
            tv1.setSelected(true);
            tv2.setSelected(false);
            v1.setVisibility(View.VISIBLE);
            v2.setVisibility(View.GONE);
            etPwd.setHint("请输入密码");
            etPwd.setText("");
            etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
            llMa.setVisibility(View.GONE);
        } else if (item == 2) {
            tv1.setSelected(false);
            tv2.setSelected(true);
            v1.setVisibility(View.GONE);
            v2.setVisibility(View.VISIBLE);
            etPwd.setHint("请输入验证码");
            etPwd.setText("");
            etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            etPwd.setInputType(InputType.TYPE_CLASS_NUMBER);
            llMa.setVisibility(View.VISIBLE);
        }
    }

    private void setEdit() {
        // commit writes synchronously, so the values are stored before the next screen starts.
        // urls keeps the server that answered, which may be the backup, and Constant.token is set
        // for later requests.
        editor.putBoolean("login", true);
        editor.putString("phone", phone);
        editor.putString("token", token);
        editor.putString("urls", baseUrl);
        editor.commit();
        Constant.token = token;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its task no longer touches this screen's views after destruction,
        // and closes a dialog that is still open.
        stopTimer();
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Resends the last request to the backup server with the phone and pwd of the last click.
     * baseUrl stays at the backup until a ret 2 dialog resets it, so later clicks also go there.
     */
    private void getDatas(int resultCode) {
        //发送备用IP
        baseUrl = Constant.url2;
        if (resultCode == 100) {
            sendPost(baseUrl + URLCONN.PWDLOGIN,
                    new String[]{"phone", "pwd"},
                    new String[]{phone, pwd},
                    100);
        } else if (resultCode == 101) {
            sendPost(baseUrl + URLCONN.GETCODE, new String[]{"phone"}, new String[]{phone}, 101);
        } else if (resultCode == 102) {
            sendPost(baseUrl + URLCONN.MALOGIN, new String[]{"phone", "code"}, new String[]{phone, pwd}, 102);
        }

    }
}
