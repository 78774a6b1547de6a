package com.dortano.utils;

import android.util.Log;

public class LogUtil {
    public static boolean enabled = true;

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
