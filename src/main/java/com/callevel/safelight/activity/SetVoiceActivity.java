/*
 * Lets the user pick one of four reminder sounds and, for types 1 to 3, a duration of 10 or 30,
 * then stores both as voice_type and voice_length in the preferences from Constant.getSp. The
 * stored values are loaded into the type and length fields when the screen opens. Each click edits
 * those fields and calls setStatus to redraw the check marks, and only the save button writes them
 * back. No network request is made, so the NetActivity callbacks stay empty.
 */
package com.callevel.safelight.activity;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callevel.safelight.R;
import com.callevel.safelight.base.NetActivity;
import com.callevel.safelight.utils.Constant;
import com.callevel.safelight.utils.Utils;

import org.json.JSONObject;

/*
 * type
 * 0 : 默认铃声，不需要设置时长
 * 1 - 3 : 其他铃声，时长为 10 或 30
 * */
public class SetVoiceActivity extends NetActivity implements View.OnClickListener {
    /**
     * iv1 to iv4 select type 0 to 3; iv5 and iv6 select a length of 10 or 30.
     */
    private ImageView iv1, iv2, iv3, iv4, iv5, iv6;
    private LinearLayout llSave;
    private SharedPreferences sp;
    /**
     * Working copies of the choice; they change on every click but reach the preferences only on
     * save.
     */
    private int type, length;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_voice);
        String[] permission = {Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        try {
            // Uses request code 15; any exception thrown by the request is swallowed so the screen
            // still opens.
            requestPermission(permission, 15);
        } catch (Exception e) {

        }
        setTitleAndBack("提醒声音设置");
        init();
    }

    private void init() {
        sp = Constant.getSp(this);
        type = sp.getInt("voice_type", 0);
        length = sp.getInt("voice_length", 0);
        iv1 = findViewById(R.id.iv1);
        iv2 = findViewById(R.id.iv2);
        iv3 = findViewById(R.id.iv3);
        iv4 = findViewById(R.id.iv4);
        iv5 = findViewById(R.id.iv5);
        iv6 = findViewById(R.id.iv6);
        llSave = findViewById(R.id.llSave);
        setStatus();
        iv1.setOnClickListener(this);
        iv2.setOnClickListener(this);
        iv3.setOnClickListener(this);
        iv4.setOnClickListener(this);
        iv5.setOnClickListener(this);
        iv6.setOnClickListener(this);
        llSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv1:
                type = 0;
                setStatus();
                break;
            case R.id.iv2:
                type = 1;
                setStatus();
                break;
            case R.id.iv3:
                type = 2;
                setStatus();
                break;
            case R.id.iv4:
                type = 3;
                setStatus();
                break;
            case R.id.iv5:
                // With type 0 this click only shows a toast and leaves length unchanged.
                if (type == 0) {
                    Utils.toastShort(SetVoiceActivity.this, "默认铃声不需要设置时长");
                    return;
                }
                length = 10;
                setStatus();
                break;
            case R.id.iv6:
                if (type == 0) {
                    Utils.toastShort(SetVoiceActivity.this, "默认铃声不需要设置时长");
                    return;
                }
                length = 30;
                setStatus();
                break;
            case R.id.llSave:
                // Type 0 always saves length 0 and drops any duration held in memory. Other types
                // need length 10 or 30: picking type 1 without touching iv5 or iv6 leaves length
                // 0, so saving stops here with a toast.
                if (type == 0) {
                    length = 0;
                } else {
                    if (length == 0) {
                        Utils.toastShort(SetVoiceActivity.this, "您还没有选择时长");
                        return;
                    }
                }
                sp.edit().
                        putInt("voice_type", type).
                        putInt("voice_length", length).
                        apply();
                Utils.toastShort(SetVoiceActivity.this, "保存成功");
                finish();
                break;
        }
    }

    /**
     * Rebuilds all six marks from type and length instead of toggling one, so an earlier selection
     * never stays marked.
     */
    private void setStatus() {
        removeAll();
        if (length == 10) {
            iv5.setImageResource(R.mipmap.selected);
        } else if (length == 30) {
            iv6.setImageResource(R.mipmap.selected);
        }
        if (type == 1) {
            iv2.setImageResource(R.mipmap.selected);
        } else if (type == 2) {
            iv3.setImageResource(R.mipmap.selected);
        } else if (type == 3) {
            iv4.setImageResource(R.mipmap.selected);
        } else {
            iv1.setImageResource(R.mipmap.selected);
            iv5.setImageResource(R.mipmap.no_selected);
            iv6.setImageResource(R.mipmap.no_selected);

        }
    }

    private void removeAll() {
        iv1.setImageResource(R.mipmap.no_selected);
        iv2.setImageResource(R.mipmap.no_selected);
        iv3.setImageResource(R.mipmap.no_selected);
        iv4.setImageResource(R.mipmap.no_selected);
        iv5.setImageResource(R.mipmap.no_selected);
        iv6.setImageResource(R.mipmap.no_selected);
    }


    @Override
    public void onFailure(String error, int requestCode) {

    }

    @Override
    protected void onSuccess(JSONObject data, int requestCode, boolean success) {

    }
}
