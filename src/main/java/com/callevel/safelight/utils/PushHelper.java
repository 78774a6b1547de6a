package com.callevel.safelight.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.callevel.safelight.view.SafeLightApplication;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

/**
 * Registers with the push service. Each pushed message is an alarm: it plays the sound chosen in
 * the voice settings and tells the open screens, through the com.safelight.statu broadcast, to
 * refresh.
 */
public class PushHelper {
    public static void init(Context context) {
        PushAgent agent = PushAgent.getInstance(context);
        agent.setMessageHandler(new UmengMessageHandler() {
            @Override
            public void dealWithNotificationMessage(Context ctx, UMessage msg) {
                SafeLightApplication.getInstance().playAlarm();
                ctx.sendBroadcast(new Intent("com.safelight.statu").setPackage(ctx.getPackageName()).putExtra("statu", "statu"));
            }
        });
        agent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Log.i("PushHelper", "registered: " + deviceToken);
            }

            @Override
            public void onFailure(String errCode, String errDesc) {
                Log.e("PushHelper", "register failed: " + errCode + " " + errDesc);
            }
        });
    }
}
