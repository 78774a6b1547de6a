// Stand-in for xUtils 2 (com.lidroid): ViewUtils.inject fills fields marked @ViewInject.
package com.lidroid.xutils;

import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

public class ViewUtils {
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ViewInject {
        int value();
    }

    public static void inject(Object handler, View view) {
        for (Field f : handler.getClass().getDeclaredFields()) {
            ViewInject vi = f.getAnnotation(ViewInject.class);
            if (vi != null) {
                try {
                    f.setAccessible(true);
                    f.set(handler, view.findViewById(vi.value()));
                } catch (IllegalAccessException ignored) {
                }
            }
        }
    }
}
