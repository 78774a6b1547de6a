/*
 * Builds the profile screen: it fills the version and related-family labels, requests user info to
 * show a display name, and routes each row click. A click opens another screen, switches the host
 * tab, calls getApp(true) or opens a logout dialog. createView inflates the layout and runs init,
 * which reads the package version, asks for the install-packages permission on Android 8.0 and
 * later, wires the listeners and sends request 100. Logout removes the push alias stored under
 * "uid", clears the login flag and finishes all tracked activities. change() lets the host refresh
 * the family label.
 */
package com.callevel.safelight.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.callevel.safelight.R;
import com.callevel.safelight.activity.FeedBackActivity;
import com.callevel.safelight.activity.LoginActivity;
import com.callevel.safelight.activity.MainActivity;
import com.callevel.safelight.activity.SetVoiceActivity;
import com.callevel.safelight.activity.ShareActivity;
import com.callevel.safelight.activity.YsZcActivity;
import com.callevel.safelight.base.Netfragment;
import com.callevel.safelight.utils.Constant;
import com.callevel.safelight.utils.URLCONN;
import com.callevel.safelight.view.SafeLightApplication;
import com.callevel.safelight.view.TuichuDialog;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的----主页面
 */
public class MeFragment extends Netfragment implements View.OnClickListener {
    private View view;
    private TextView tvName, tvAbout, tvVersion;
    private ImageView ivHead;
    private LinearLayout ll1, ll2, ll4, llBg, llLogin, llSm, llShare;
    /**
     * Host cast once in createView; the ll2 branch of onClick and change() rely on it.
     */
    private MainActivity activity;
    private PackageInfo info;
    /**
     * Preferences file "safelight" opened in createView; logout and change() read from it, while
     * init uses a local sp from Constant.getSp instead.
     */
    private SharedPreferences sp;
    /**
     * Editor taken from Constant.getSp in init; logout writes the login flag through it.
     */
    private SharedPreferences.Editor editor;

    @Override
    public void onSuccess(JSONObject jsonObject, int type, boolean ifcache) {
        if (URLCONN.fail(jsonObject, getActivity())) {
            return;
        }
        // Only type 100, sent by getUserName, is handled; an empty linkname is replaced by a
        // placeholder before display.
        if (type == 100) {
            if (jsonObject.has("userInfo")) {
                try {
                    JSONObject userInfo = jsonObject.getJSONObject("userInfo");
                    if (userInfo.has("linkname")) {
                        String name = userInfo.getString("linkname");
                        if (TextUtils.isEmpty(name)) {
                            name = "无昵称";
                        }
                        if (tvName != null) {
                            tvName.setText(name);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onFailure(String s, int type) {

    }

    @Override
    protected View createView(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.fragment_me, null);
        activity = (MainActivity) getActivity();
        sp = activity.getSharedPreferences("safelight", Activity.MODE_PRIVATE);
        init();
        return view;
    }

    private void init() {
        // This local hides the field for the rest of init, so the family label below reads from
        // Constant.getSp, not from the "safelight" file.
        SharedPreferences sp = Constant.getSp(getActivity());
        editor = sp.edit();
        PackageManager pm = getActivity().getPackageManager();
        try {
            // Flag 0 asks only for basic package data, of which just versionName is used; if the
            // lookup fails, info stays null and the version label keeps its layout text.
            info = pm.getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        getPermision();
        llShare = view.findViewById(R.id.llShare);
        ivHead = view.findViewById(R.id.ivHead);
        ll1 = view.findViewById(R.id.ll1);
        ll2 = view.findViewById(R.id.ll2);
        ll4 = view.findViewById(R.id.ll4);
        llBg = view.findViewById(R.id.llBg);
        tvVersion = view.findViewById(R.id.tvVersion);
        tvName = view.findViewById(R.id.tvName);
        tvAbout = view.findViewById(R.id.tvAbout);
        llLogin = view.findViewById(R.id.llLogin);
        llSm = view.findViewById(R.id.llSm);

        ll1.setOnClickListener(this);
        ll2.setOnClickListener(this);
        ll4.setOnClickListener(this);
        llLogin.setOnClickListener(this);
        llSm.setOnClickListener(this);
        view.findViewById(R.id.llFeedBack).setOnClickListener(this);
        llShare.setOnClickListener(this);
        if (info != null) {
            tvVersion.setText("V" + info.versionName);
        }
        if (sp != null) {
            if (tvAbout != null) {
                tvAbout.setText("关联家属: " + sp.getString("name1", ""));
            }
        }
        // Sent last, after tvName has been looked up, so onSuccess can write the name into it.
        getUserName();
    }

    private void getPermision() {
        if (getActivity() == null) {
            return;
        }
        /**
         * 8.0以上需要请求安装未知应用程序权限
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean b = getActivity().getPackageManager().canRequestPackageInstalls();
            if (!b) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 20);
            }
        }
    }

    /**
     * 获取用户名
     */
    private void getUserName() {
        // Type 100 routes the reply to onSuccess; HomeFragment sends the same URL with type 1000
        // for its alias handling.
        sendPost(URLCONN.INFO, new String[]{}, new String[]{}, 100);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llShare:
                startActivity(new Intent(getActivity(), ShareActivity.class));
                break;
            case R.id.ll1:
                // A local of the same name hides the field in this branch; it takes the host at
                // click time.
                MainActivity activity = (MainActivity) getActivity();
                activity.setSelect(0);
                activity.setCheck(1);
                break;
            case R.id.ll2:
                this.activity.getApp(true);
                break;
            case R.id.llSm:
                startActivity(new Intent(getActivity(), YsZcActivity.class));
                break;
            case R.id.ll4:
                startActivity(new Intent(getActivity(), SetVoiceActivity.class));
                break;
            case R.id.llFeedBack:
                startActivity(new Intent(getActivity(), FeedBackActivity.class));
                break;
            case R.id.llLogin:
                // The logout steps run only if the dialog calls dothing; closing it otherwise
                // leaves the session as it is.
                TuichuDialog dialog = new TuichuDialog(getActivity());

                dialog.setTitle("确定退出当前账号吗?");
                dialog.setDoSomeThingsListener(new TuichuDialog.DoSomeThings() {
                    @Override
                    public void dothing() {
                        PushAgent instance = PushAgent.getInstance(getActivity());
                        String id = sp.getString("uid","");
                        Log.e("ysf别名移除","uid："+id);

                        // The result of deleteAlias is only logged; navigation goes on without
                        // waiting for the callback.
                        instance.deleteAlias(id,"zy",new UTrack.ICallBack(){
                            @Override
                            public void onMessage(boolean b, String s) {
                                Log.e("ysf别名移除","isSuccess:"+b+"&&"+s);
                            }
                        });


                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        // commit writes the flag synchronously, so it is stored before finishAll
                        // closes the tracked activities.
                        editor.putBoolean("login", false);
                        editor.commit();
                        SafeLightApplication.getInstance().finishAll();
                    }
                });
                dialog.show();

                break;
            default:
                break;
        }

    }

    /**
     * Refreshes the family label from the "safelight" field; nothing happens until createView has
     * set view and sp.
     */
    public void change() {
        if (view != null) {
            if (tvAbout != null && sp != null) {
                tvAbout.setText("关联家属: " + sp.getString("name1", ""));
            }
        }
    }
}
