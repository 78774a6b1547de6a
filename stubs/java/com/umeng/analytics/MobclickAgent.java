// Stand-in for Umeng analytics (com.umeng.analytics): a plain stand-in for the analytics service;
// it sends nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onKillProcess(Context context) {
    }
}
