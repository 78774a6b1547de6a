package com.callevel.safelight.view;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.callevel.safelight.R;
import com.callevel.safelight.utils.Constant;
import com.callevel.safelight.utils.PushHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open activities for finishAll and plays the alarm sound: voice_type 0 is the phone's
 * notification sound, played once; 1 to 3 are the app's tones, repeated for voice_length seconds.
 * isplaying is true while a sound plays.
 */
public class SafeLightApplication extends Application {
    /**
     * Set in onCreate, so getInstance returns null before the application is created.
     */
    private static SafeLightApplication instance;
    /**
     * Indexed by voice_type minus one, so types 1, 2 and 3 map to the first, second and third
     * tone.
     */
    private static final int[] TONES = {R.raw.alarm1, R.raw.alarm2, R.raw.alarm3};
    private final List<Activity> activities = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so stopPlay can cancel a pending timed stop with removeCallbacks.
     */
    private final Runnable stop = new Runnable() {
        @Override
        public void run() {
            stopPlay();
        }
    };
    private MediaPlayer player;

    public static SafeLightApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Utils.init(this);
        Constant.screenW = getResources().getDisplayMetrics().widthPixels;
        // Push registration waits until the saved agree flag is true.
        if (SPUtils.getInstance().getBoolean("agree")) {
            PushHelper.init(this);
        }
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishAll() {
        // The loop runs over a copy, so it is not disturbed if the list changes while activities
        // finish; the list is then cleared outright.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }

    public void playAlarm() {
        // Stopping first releases any sound still playing and cancels its timed stop, so a new
        // alarm replaces the old one.
        stopPlay();
        SharedPreferences sp = Constant.getSp(this);
        int type = sp.getInt("voice_type", 0);
        int length = sp.getInt("voice_length", 0);
        if (type >= 1 && type <= 3) {
            player = MediaPlayer.create(this, TONES[type - 1]);
        } else {
            player = MediaPlayer.create(this, Settings.System.DEFAULT_NOTIFICATION_URI);
        }
        // MediaPlayer.create gives null when the sound cannot be loaded; the method then returns
        // with isplaying left false by stopPlay.
        if (player == null) {
            return;
        }
        sp.edit().putBoolean("isplaying", true).apply();
        // A tone with a positive length loops until the stop runs, e.g. type 2 with length 30
        // plays alarm2 for 30000 ms. A tone with length 0, or the notification sound, plays once
        // and stops itself on completion.
        if (type >= 1 && type <= 3 && length > 0) {
            player.setLooping(true);
            handler.postDelayed(stop, length * 1000L);
        } else {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlay();
                }
            });
        }
        player.start();
    }

    public void stopPlay() {
        // The handler and player fields are touched from the main looper's stop Runnable and from
        // playAlarm, which calls this first.
        handler.removeCallbacks(stop);
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        // The flag is written false even when nothing was playing.
        Constant.getSp(this).edit().putBoolean("isplaying", false).apply();
    }
}
