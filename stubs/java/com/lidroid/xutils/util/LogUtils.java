// Stand-in for xUtils 2 (com.lidroid): logging under one tag.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
    /**
     * A fixed tag in this stub, unlike xUtils, which tags each line with its caller.
     */
    private static final String TAG = "xUtils";

    public static void e(String content) {
        Log.e(TAG, String.valueOf(content));
    }

    public static void e(String content, Throwable tr) {
        Log.e(TAG, String.valueOf(content), tr);
    }

    public static void i(String content) {
        Log.i(TAG, String.valueOf(content));
    }
}
