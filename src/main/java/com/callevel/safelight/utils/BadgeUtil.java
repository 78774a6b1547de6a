package com.callevel.safelight.utils;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.callevel.safelight.view.BadgeIntentService;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Puts the unread count on the launcher icon: on a notification the caller already has, or
 * through BadgeIntentService, which posts one carrying the count.
 */
public class BadgeUtil {
    public static void setBadgeCount(Notification notification, Context context, int count) {
        if (context == null) {
            return;
        }
        if (notification != null) {
            ShortcutBadger.applyNotification(context, notification, count);
        } else {
            context.startService(new Intent(context, BadgeIntentService.class).putExtra("badgeCount", count));
        }
    }
}
