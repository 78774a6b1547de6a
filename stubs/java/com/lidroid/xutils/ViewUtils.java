// Stand-in for xUtils 2 (com.lidroid): ViewUtils.inject fills a handler's annotated view fields;
// no field of the app is annotated, so there is nothing to fill.
package com.lidroid.xutils;

import android.view.View;

public class ViewUtils {
    public static void inject(Object handler, View view) {
    }
}
