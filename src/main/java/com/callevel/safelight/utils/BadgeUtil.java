package com.callevel.safelight.utils;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.callevel.safelight.view.BadgeIntentService;

/** Puts the unread count on the launcher icon through BadgeIntentService, which posts a notification carrying it. */
public class BadgeUtil {
    public static void setBadgeCount(Notification notification, Context context, int count) {
        if (context == null) {
            return;
        }
        context.startService(new Intent(context, BadgeIntentService.class).putExtra("badgeCount", count));
    }
}
