/*
 * An IntentService that, for each intent, replaces its previous notification with a new empty one.
 * It passes the intent's "badgeCount" extra to ShortcutBadger so the launcher icon can show that
 * number. Intents are handled one at a time on the service's worker thread, and the notification
 * id counter is kept across them.
 */
package com.callevel.safelight.view;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.callevel.safelight.R;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeIntentService extends IntentService {

    private NotificationManager mNotificationManager;
    /**
     * The counter starts at 0 and is raised once per handled intent, so the first notification
     * posted uses id 1.
     */
    private int notificationId = 0;


    public BadgeIntentService() {
        super("BadgeIntentService");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Set before super.onStart hands the intent to the worker thread, which uses it at once.
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        super.onStart(intent, startId);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            int count;
            // If the extra is missing, the count defaults to 0.
            count = intent.getIntExtra("badgeCount", 0);
            // The old notification is cancelled before the id advances, so only one badge
            // notification is up at a time. For example, the second intent cancels id 1 and posts
            // id 2.
            mNotificationManager.cancel(notificationId);
            notificationId++;

            Notification notification = new Notification.Builder(getApplicationContext())
                    .setContentTitle("")
                    .setContentText("").setSmallIcon(R.mipmap.logo33).build();
            ShortcutBadger.applyNotification(getApplicationContext(), notification, count);
            mNotificationManager.notify(notificationId, notification);
        }
    }

}
