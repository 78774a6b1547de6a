// Stand-in for Umeng analytics (com.umeng.analytics): a plain stand-in for the analytics service;
// it counts page starts and pauses here and sends nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static int resumed, paused;

    public static void onResume(Context context) {
        resumed++;
    }

    public static void onPause(Context context) {
        paused++;
    }

    public static void onKillProcess(Context context) {
    }
}
