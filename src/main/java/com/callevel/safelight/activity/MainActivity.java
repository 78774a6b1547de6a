/*
 * Hosts the main screen with four tabs: a RadioGroup swaps the home, notice, week and me fragments
 * through switchFragment, and setTitles and setVis adjust the title bar for each tab. On creation
 * it loads login state from preferences into Constant and sends two requests: a people-list
 * request (what 100) and a version check (what 1008). onSuccess fills oldList, picks the current
 * peopleId and familyid, saves them to preferences and calls change() on every fragment. When the
 * server reports a higher version code, a dialog starts a background download whose progress
 * reaches the UI through handler messages. The finished package is offered for install only if its
 * signatures match the installed app.
 */
package com.callevel.safelight.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.blankj.utilcode.util.SPUtils;
import com.callevel.safelight.R;
import com.callevel.safelight.base.NetActivity;
import com.callevel.safelight.bean.Homebean;
import com.callevel.safelight.fragment.HomeFragment;
import com.callevel.safelight.fragment.MeFragment;
import com.callevel.safelight.fragment.NoticeFragment;
import com.callevel.safelight.fragment.WeekFragment;
import com.callevel.safelight.utils.Constant;
import com.callevel.safelight.utils.URLCONN;
import com.callevel.safelight.utils.Utils;
import com.callevel.safelight.view.AppRefreshDialog;
import com.callevel.safelight.view.BelowPop;
import com.callevel.safelight.view.PrivacyDialog;
import com.callevel.safelight.view.SafeLightApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends NetActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Assigned in init from Constant.getSp. The key "name" holds the selected peopleId and "name1"
     * holds its display name.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * Fragment currently shown in R.id.fl. switchFragment hides it before showing the next one, so
     * it has to stay equal to the visible fragment.
     */
    private Fragment currtFragmetn;

    private TextView tvTitle;
    private TextView tvName;
    private ImageView ivRight;
    private RelativeLayout llRight;
    private LinearLayout llBack;
    private TextView tvtv;
    private WeekFragment weekFragment;


    private HomeFragment homeFragment;
    public NoticeFragment noticeFragment;
    private MeFragment meFragment;
    private RadioGroup group;
    /**
     * People returned by the what-100 request. It is passed to BelowPop on the notice and week
     * tabs, and setName receives a choice from there.
     */
    public List<Homebean> oldList;
    public String peopleId;
    /**
     * Set true once the people list is non-empty. setVis shows tvName only when this holds and the
     * tab uses mode 0.
     */
    private boolean show;
    /**
     * Names are appended on every list response and the list is never cleared, so repeated
     * responses accumulate duplicates.
     */
    private List<String> strings;
    /**
     * Tab number from 1 to 4, set by setTitles. onClick uses it to decide what the right-hand
     * button does.
     */
    private int currentItem;
    private LocaBreadCast breadCast;
    private String statu;
    private IntentFilter filter;
    public String familyid;
    /**
     * Read from the launching intent, with false when the extra is absent.
     */
    public boolean needSetAlias;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        needSetAlias=getIntent().getBooleanExtra("needSetAlias", false);
        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 20);
        breadCast=new LocaBreadCast();
        filter=new IntentFilter();
        filter.addAction("com.safelight.statu");
        // Listens for the "com.safelight.statu" action until onDestroy unregisters it.
        registerReceiver(breadCast,filter);
        // init has to run before the playback check below, because init assigns sp and editor.
        // When the user is not logged in, init returns early, but sp is already set by then.
        init();
        //停止播放
        boolean isplaying = sp.getBoolean("isplaying", true);
        if (isplaying) {
            editor.putBoolean("isplaying", false).apply();
            if (SafeLightApplication.getInstance() != null) {
                SafeLightApplication.getInstance().stopPlay();
            }
        }

        String[] permission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Storage permissions use request code 100. Any exception is ignored so that onCreate
        // still completes.
        try {
            requestPermission(permission, 100);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the MobclickAgent.onPause call in onPause, so each visible period of the
        // screen is reported.
        MobclickAgent.onResume(mContext);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(mContext);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes an open download progress dialog so that it does not outlive the activity window.
        if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
            mDownloadDialog.dismiss();
        }
        // Matches the registerReceiver call in onCreate. That call runs even when init redirects
        // to login, so this unregister always has a receiver to remove.
        unregisterReceiver(breadCast);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reads the "safelight" preferences directly into a local variable that shadows the field.
        SharedPreferences sp = getSharedPreferences("safelight", context.MODE_PRIVATE);
        // The saved id is used only when no person was selected in memory.
        if (TextUtils.isEmpty(peopleId)){
            peopleId = sp.getString("name", "");
        }

        // Returning to this screen refreshes all four fragments and stops any playback.
        setChange();
        if (SafeLightApplication.getInstance() != null) {
            SafeLightApplication.getInstance().stopPlay();
        }
    }

    private void init() {
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            // Compared with the server's vercode in onSuccess. If the lookup fails it stays 0, so
            // any positive server code counts as newer.
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        oldList = new ArrayList<>();
        strings = new ArrayList<>();
        sp = Constant.getSp(this);
        editor = sp.edit();
        Constant.isLogin = sp.getBoolean("login", false);
        Constant.phone = sp.getString("phone", "13900000000");
        Constant.token = sp.getString("token", "");
        peopleId = sp.getString("name", "");
        //跳转登录页面
        if (!Constant.isLogin) {
            startActivity(new Intent(this, LoginActivity.class));
            SafeLightApplication.getInstance().finishAll();
            return;
        }
        // The privacy dialog appears on every launch until the "agree" flag in SPUtils is true.
        if (!SPUtils.getInstance().getBoolean("agree")){
            PrivacyDialog privacyDialog=new PrivacyDialog(this);
            privacyDialog.show();
        }
        tvtv = findViewById(R.id.tvtv);
        llBack = findViewById(R.id.llBack);
        llBack.setVisibility(View.GONE);
        llBack.setOnClickListener(this);
        tvTitle = findViewById(R.id.tvTitle);
        tvName = findViewById(R.id.tvName);
        ivRight = findViewById(R.id.ivRight);
        llRight = findViewById(R.id.llRight);
        llRight.setOnClickListener(this);
        // Starts the title bar in home mode to match homeFragment, which is added just below.
        setTitles(1);

        group = findViewById(R.id.rg);
        group.setOnCheckedChangeListener(this);
        homeFragment = new HomeFragment();
        noticeFragment = new NoticeFragment();
        weekFragment = new WeekFragment();
        meFragment = new MeFragment();
        // Only the home fragment is added now; the other fragments are added the first time
        // switchFragment shows them.
        currtFragmetn = homeFragment;
        getSupportFragmentManager().beginTransaction().add(R.id.fl, currtFragmetn).commit();
        // Both responses come back through onSuccess, with what 100 for the people list and 1008
        // for the version check. getApp(false) keeps the version check silent when the app is
        // already current.
        getOldMan();
        getApp(false);

    }



    private boolean updata;

    private String verdesc;

    private AppRefreshDialog dialog;

    public void initRefeshDialog() {
        // The dialog is built once with the verdesc value current at that time, and later calls
        // reuse it.
        if (dialog == null) {
            dialog = new AppRefreshDialog(this, "" + verdesc);
            dialog.setOkListener(new AppRefreshDialog.OkListener() {
                @Override
                public void dothings() {
                    //更新
                    showDownloadDialog();
                    // showDownloadDialog has to come first, because it assigns mProgress and
                    // tvPro, which the handler uses as soon as downLoadApk posts progress.
                    downLoadApk();
                }
            });
        }
        dialog.show();
    }

    /**
     * Forwards the item index to noticeFragment.
     */
    public void setSelect(int i) {
        noticeFragment.setItem(i);
    }

    /**
     * index is the child position inside the RadioGroup. Checking the button fires
     * onCheckedChanged, which performs the actual tab switch.
     */
    public void setCheck(int index) {
        if (group != null) {
            ((RadioButton) group.getChildAt(index)).setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.llBack:
                setCheck(0);
                break;
            case R.id.llRight:
                // On tab 1 this checks child 3 of the group. On tabs 2 and 3 it opens BelowPop
                // with oldList, anchored to tvtv. On tab 4 it does nothing.
                if (currentItem==1){
                    setCheck(3);
                }else if (currentItem==2){
                    BelowPop.showPop(oldList,tvtv, this);
                }else if (currentItem==3){
                    BelowPop.showPop(oldList,tvtv, this);
                }
                break;
        }
    }

    public void switchFragment(Fragment fragment) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // When the fragment is already current, the method returns without committing the
        // transaction it opened.
        if (currtFragmetn == fragment) {
            return;
        }
        // The first visit adds the fragment; later visits only show it, so a fragment keeps its
        // state between tab switches.
        if (!fragment.isAdded()) {
            // 隐藏当前的fragment，add下一个到Activity中
            fragmentTransaction.hide(currtFragmetn).add(R.id.fl, fragment).commit();

        } else {
            // 隐藏当前的fragment，显示下一个
            fragmentTransaction.hide(currtFragmetn).show(fragment).commit();

        }
        currtFragmetn = fragment;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb1:
                switchFragment(homeFragment);
                setTitles(1);
                break;
            case R.id.rb2:
                switchFragment(noticeFragment);
                setTitles(2);
                break;
            case R.id.rb3:
                switchFragment(weekFragment);
                setTitles(3);
                break;
            case R.id.rb4:
                switchFragment(meFragment);
                setTitles(4);
                break;
        }
    }

    /**
     * Maps tabs to setVis modes: tab 1 uses mode 1, which shows ivRight; tabs 2 and 3 use mode 0;
     * tab 4 uses mode 2.
     */
    public void setTitles(int position) {
        currentItem=position;
        switch (position) {
            case 1:
                setVis("首页", 1);
                break;
            case 2:
                setVis("通知", 0);
                break;
            case 3:
                setVis("周报", 0);
                break;
            case 4:
                setVis("我", 2);
                break;
        }
    }

    public void setVis(String title, int i) {
        tvTitle.setText(title);
        // llBack is hidden in every mode. Only ivRight and tvName vary.
        if (i == 1) {
            llBack.setVisibility(View.GONE);
            ivRight.setVisibility(View.VISIBLE);
            tvName.setVisibility(View.GONE);
        } else {
            llBack.setVisibility(View.GONE);
            ivRight.setVisibility(View.GONE);
            if (i == 0) {
                // tvName appears only in mode 0, and only after a non-empty people list has set
                // show.
                if (show) {
                    tvName.setVisibility(View.VISIBLE);
                } else {
                    tvName.setVisibility(View.GONE);
                }
            } else {
                tvName.setVisibility(View.GONE);
            }


        }

    }

    @Override
    protected void onSuccess(JSONObject json, int what, boolean isReturnByGsonBean) {
        try {
            if (what == 100) {
                // URLCONN.fail returning true means the response is an error, so nothing below
                // runs.
                if (URLCONN.fail(json, this))
                    return;
                // oldList is reset first, so a response without "list" leaves it empty instead of
                // keeping the old entries.
                oldList = new ArrayList<>();
                Gson gson = new Gson();
                if (json.has("list")) {
                    oldList = gson.fromJson(json.getJSONArray("list").toString(), new TypeToken<List<Homebean>>() {
                    }.getType());
                    String si = sp.getString("name", "");
                    if (oldList != null && oldList.size() > 0) {
                        boolean isChoose = false;
                        String name = "";
                        for (int i = 0; i < oldList.size(); i++) {
                            strings.add(oldList.get(i).name);
                            // Finds the entry whose peopleid equals the saved id. If several
                            // entries match, the last one wins.
                            if (oldList.get(i).peopleid.equals(si)) {
                                name = oldList.get(i).name;
                                isChoose = true;
                                peopleId = si;
                                familyid=oldList.get(i).familyid;
                            }
                        }
                        show = true;
                        // When no id is saved, or the saved id is not in the list, the first entry
                        // is chosen. Otherwise the saved id is kept. For example, with saved "7"
                        // and ids "3","7" it keeps "7"; with saved "9" it falls back to "3".
                        if (TextUtils.isEmpty(si)) {
                            tvName.setText(oldList.get(0).name);
                            name = oldList.get(0).name;
                            peopleId = oldList.get(0).peopleid;
                            familyid=oldList.get(0).familyid;
                        } else if (!isChoose) {
                            tvName.setText(oldList.get(0).name);
                            name = oldList.get(0).name;
                            peopleId = oldList.get(0).peopleid;
                            familyid=oldList.get(0).familyid;
                        } else {
                            tvName.setText(name);
                            peopleId = si;
                        }
                        // The choice is committed synchronously before setChange refreshes the
                        // fragments.
                        editor.putString("name", peopleId);
                        editor.putString("name1", name);
                        editor.commit();
                        setChange();
                    } else {
                        // An empty list clears the saved id and sets show false, so setVis keeps
                        // tvName hidden on every tab.
                        Toast.makeText(context, "您暂时没有老人信息", Toast.LENGTH_SHORT).show();
                        editor.putString("name", "");
                        editor.commit();
                        show = false;
                        tvName.setVisibility(View.GONE);
                    }
                }
            } else if (what == 1008) {
                if (json.has("version")) {
                    JSONObject o = json.getJSONObject("version");
                    if (o != null) {
                        code = o.getInt("vercode");
                        apppath = o.getString("apppath");
                        // appsize is the server value times 1024. A zero value falls back to 3500
                        // × 1024 = 3,584,000, which downLoadApk uses when the server sends no
                        // content length.
                        appsize = 1024 * o.getInt("appsize");
                        verdesc = "" + o.getString("verdesc");
                        if (appsize == 0) {
                            appsize = 1024 * 3500;
                        }

                        // For example, installed 5 and server 6 opens the update dialog. Equal
                        // codes only show a toast, and only when getApp was called with true.
                        if (code > versionCode) {
                            shouldDownload = true;
                            initRefeshDialog();
                        } else {
                            shouldDownload = false;
                            if (shouldToast) {
                                Utils.toastShort(mContext, "当前已是最新版，无需升级");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onFailure(String msg, int what) {

    }

    /**
     * Posts Constant.phone. The response arrives in onSuccess with what 100.
     */
    public void getOldMan() {
        sendPost(URLCONN.GETOLDMAN, new String[]{"phone"}, new String[]{Constant.phone}, 100);
    }
      /**
       * The notice fragment is refreshed with false. This is also the order used by setName and by
       * the list response.
       */
      private  void setChange(){
          homeFragment.change();
          noticeFragment.change(false);
          weekFragment.change();
          meFragment.change();
      }

    public void setName(String name, String pid,String familyid_) {
        // The new person is applied only when tvName already shows text.
        if (!TextUtils.isEmpty(tvName.getText().toString())) {
            familyid=familyid_;
            peopleId = pid;
            tvName.setText(name);
            editor.putString("name", pid);
            editor.putString("name1", name);
            editor.commit();
            setChange();
        }

    }

    private int versionCode;
    private int code;
    public String apppath;
    private int appsize;
    private int progress;


    private void downLoadApk() {    //创建子线程下载文件
        new Thread(new Runnable() {
            @Override
            public void run() {                //主要的下载文件过程
                try {
                    String url = apppath;                //下载链接
                    // The APK is saved as <external storage>/aaa/<last path segment of apppath>.
                    // The DOWNLOAD_FINISH handler rebuilds the same path, so the two expressions
                    // must stay in sync.
                    String root = Environment.getExternalStorageDirectory() + "/";
                    long length;                //下载文件大小
                    URL url1 = new URL(url);                //实例化URL类对象
                    HttpURLConnection conn = (HttpURLConnection) url1.openConnection();                //连接该URL地址并开启链接
                    conn.setRequestProperty("Accept-Encoding", "identity");   //解决得到的长度时-1
                    length = conn.getContentLength();                    //大小获取

                    // When the server gives no usable length, the size from the version check is
                    // used instead.
                    if (length <= 0) {
                        length = appsize;
                    }
                    Log.e("ying", "length" + length);
                    StringBuilder sb = new StringBuilder(root);                //创建不存在的文件夹
                    sb.append("aaa/");
                    File file = new File(sb.toString());
                    // The first run creates the folder. Later runs remove any APK of the same name
                    // left from a previous download.
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    else {
                        //先删除，再创建新的文件
                        String apkPath1 = sb.toString();
                        Log.e("YSF",apppath.substring(apppath.lastIndexOf("/") + 1));
                        File file1 = new File(apkPath1 + apppath.substring(apppath.lastIndexOf("/") + 1));
                        if (file1.exists()) {
                            file1.delete();
                        }
                    }

                    File apkFile = new File(sb + apppath.substring(apppath.lastIndexOf("/") + 1));
                    InputStream is = conn.getInputStream();            //得到数据流
                    if (!apkFile.exists()) {
                        apkFile.createNewFile();
                    }
                    FileOutputStream fos = new FileOutputStream(apkFile);            //得到输出流
                    int count = 0;                                        // 已读取的字节数
                    byte buf[] = new byte[1024];
                    // Each read adds to count, recomputes progress and posts DOWNLOAD. A read of 0
                    // or less posts DOWNLOAD_FINISH and leaves the loop before writing.
                    do {
                        int numread = is.read(buf);
                        if (numread > 0) {
                            count += numread;
                        }
                        // For example, 1,792,000 bytes of 3,584,000 gives 50. If the length was
                        // underestimated the value can pass 100, and the handler then shows the
                        // completed text.
                        progress = (int) (((float) count / length) * 100);
                        Log.e("ying", "count" + count);
                        Log.e("ying", "length" + length);
                        Log.e("ying", "progress" + progress);
                        handler.sendEmptyMessage(DOWNLOAD);                //更新进度条
                        if (numread <= 0) { //下载完成
                            handler.sendEmptyMessage(DOWNLOAD_FINISH); //下载完成
                            break;
                        }
                        fos.write(buf, 0, numread);                    //将读取的内容写入文件中
                    } while (true);

                    fos.close();
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("YSF", e.getMessage());
                    // Any failure during connection, reading or writing posts DOWNLOAD_FAIL.
                    handler.sendEmptyMessage(DOWNLOAD_FAIL); //失败
                }
            }
        }).start();
    }

    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("正在更新");
        View v = LayoutInflater.from(MainActivity.this).inflate(R.layout.pro, null);
        mProgress = v.findViewById(R.id.pro);
        tvPro = v.findViewById(R.id.tv1);
        builder.setView(v);

        mDownloadDialog = builder.create();                //创建对话框
        // The dialog cannot be cancelled, so it stays open until the handler dismisses it on
        // finish, failure or signature mismatch.
        mDownloadDialog.setCancelable(false);
        // dialog is the update prompt from initRefeshDialog. It is hidden before the progress
        // dialog appears.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        try {
            mDownloadDialog.show();                //显示对话框
        } catch (Exception e) {
        }


    }
    private Dialog mDownloadDialog;
    private ProgressBar mProgress;
    private TextView tvPro;
    /**
     * The download thread posts these values as message codes, and handleMessage switches on them.
     */
    private static final int DOWNLOAD_FINISH = 2; //下载完成
    private static final int DOWNLOAD = 1; //下载中
    private static final int DOWNLOAD_FAIL = 3;   //下载失败
    private boolean shouldToast;
    public boolean shouldDownload;

    /**
     * The flag decides whether a version that is already current is reported to the user. The
     * request is sent with no parameters.
     */
    public void getApp(boolean shouldToast) {
        this.shouldToast = shouldToast;
        sendPost(URLCONN.URL + "/api/system/findVersion.do", new String[]{}, new String[]{}, 1008);

    }

    /**
     * The handler is created while the activity is constructed, so its messages are handled on the
     * main thread, where the views can be updated.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DOWNLOAD:
                    //更新进度条
                    mProgress.setProgress(progress);
                    if (progress < 100)
                        tvPro.setText("已下载  " + progress + "%");
                    else {

                        tvPro.setText("下载完成");

                    }

                    break;
                case DOWNLOAD_FINISH:
                    //下载完成，调用系统安装
                    String apkPath = Environment.getExternalStorageDirectory() + "/aaa/" + apppath.substring(apppath.lastIndexOf("/") + 1);
                    Intent i = new Intent();
                    File file = new File(apkPath);
                    // When the signatures do not match, the file is deleted and a failure toast is
                    // shown without starting an install.
                    if (!hasSameSignature(file)) {
                        file.delete();
                        Toast.makeText(mContext, "应用更新失败", Toast.LENGTH_SHORT).show();
                        mDownloadDialog.dismiss();
                        break;
                    }
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setAction(Intent.ACTION_VIEW);

                    // From Android N on, file URIs cannot be shared with other apps, so a
                    // FileProvider content URI with read grants is used. Older versions use the
                    // plain file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Uri contentUri = FileProvider.getUriForFile(MainActivity.this, "com.callevel.safelight.provider", file);
                        i.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    } else {
                        i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    }
                    startActivity(i);

                    updata=false;
                    mDownloadDialog.dismiss();

                    break;
                case DOWNLOAD_FAIL:
                    //下载失败
                    Toast.makeText(mContext, "应用更新失败", Toast.LENGTH_SHORT).show();
                    mDownloadDialog.dismiss();
                    break;

            }
        }
    };

    private boolean hasSameSignature(File apk) {
        try {
            PackageManager pm = getPackageManager();
            // Reads the signatures of the downloaded archive and of the installed package. A
            // missing archive, empty signatures or a different package name all return false.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            // Arrays.equals compares the two signature arrays element by element and in order. Any
            // exception counts as a mismatch.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Time of the last back press, used for the press-twice-to-exit check.
     */
    private long currentTime = 0;

    public class LocaBreadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent!=null){
                // A null intent leaves statu holding its previous value.
                statu=intent.getStringExtra("statu");
            }
            if (!TextUtils.isEmpty(statu)){
                // Only the value "statu" triggers a refresh, and only the home and notice
                // fragments are refreshed.
                if (statu.equals("statu")) {
                    Log.e("ying", "进广播了");
                    homeFragment.change();
                    noticeFragment.change(false);
                }
            }


        }
    }

    public String about="";
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            long nowTime = System.currentTimeMillis();
            // The window is 2000 ms. A press at t=0 shows the toast; a second press at 1500 ms
            // exits, while one at 2500 ms shows the toast again and restarts the window.
            if (nowTime - currentTime > 2000) {
                Toast.makeText(mContext, "再按一次退出平安灯", Toast.LENGTH_SHORT).show();
                currentTime = nowTime;
                return true;
            } else {
                // 退出app之前再关闭友盟统计
                MobclickAgent.onKillProcess(mContext);
                //杀完进程
                android.os.Process.killProcess(android.os.Process.myPid());
                finish();
            }
        }
        return super.onKeyDown( keyCode,  event);
    }
}
