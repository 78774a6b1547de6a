/*
 * Keeps the last toast it made in a static field so cancel can dismiss it; a null context shows
 * nothing.
 */
package com.dortano.utils;

import android.content.Context;
import android.widget.Toast;

/** One toast at a time: cancel drops the one showing. */
public class ToastUtil {
    private static Toast toast;

    public static void show(Context context, String text) {
        if (context == null) {
            return;
        }
        // Only the newest toast is kept, so cancel cannot reach earlier ones.
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
