// Stand-in for Umeng push (com.umeng.message): receives the messages the push service delivers.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
    public void dealWithNotificationMessage(Context context, UMessage msg) {
    }
}
