/*
 * Checks the pushed-alarm path and the badge service without real media. setUp makes every player
 * report a 60 second length, records each player's shadow, and collects com.safelight.statu
 * broadcasts. pushAlarm initialises push, waits for a registration id, delivers an empty UMessage
 * and waits until the newest player plays. The sound and length come from voice_type and
 * voice_length in the app's preferences.
 */
package com.callevel.safelight;

import static com.callevel.safelight.AppTestSupport.context;
import static com.callevel.safelight.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.callevel.safelight.activity.MainActivity;
import com.callevel.safelight.utils.Constant;
import com.callevel.safelight.utils.PushHelper;
import com.callevel.safelight.view.BadgeIntentService;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The badge service, and a pushed alarm playing the chosen sound. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final List<Intent> statu = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // 60000 ms is longer than the 10 second alarm chosen below, so playback stops on the app's
        // timer rather than at the end of the media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                statu.add(intent);
            }
        }, new IntentFilter("com.safelight.statu"));
    }

    /** Whether the latest media player that the app made plays. */
    private boolean playing() {
        // Each alarm creates a new player, so only the latest one tells whether sound is on now.
        return !players.isEmpty() && players.get(players.size() - 1).isReallyPlaying();
    }

    private void pushAlarm() {
        PushHelper.init(context());
        waitFor(() -> PushAgent.getInstance(context()).getRegistrationId() != null);
        // deliver returning true means the message was passed to the app's handler.
        assertTrue(PushAgent.getInstance(context()).deliver(new UMessage()));
        waitFor(this::playing);
    }

    @Test
    public void alarmPlaysForTheChosenLengthAndTellsTheScreens() {
        // commit writes synchronously, so the settings are in place before the alarm reads them.
        Constant.getSp(context()).edit().putInt("voice_type", 2).putInt("voice_length", 10).commit();
        pushAlarm();
        assertEquals("statu", statu.get(0).getStringExtra("statu"));
        assertTrue(Constant.getSp(context()).getBoolean("isplaying", false));
        // The main looper's clock is advanced by hand: after 9 of the 10 seconds the sound still
        // plays, and one more second stops it and clears isplaying.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertTrue(playing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(playing());
        assertFalse(Constant.getSp(context()).getBoolean("isplaying", true));
    }

    @Test
    public void startingMainStopsTheAlarm() throws Exception {
        AppTestSupport.freshBackend();
        AppTestSupport.loggedIn(AppTestSupport.PHONE, AppTestSupport.PWD);
        pushAlarm();
        // Creating MainActivity stops an alarm that is playing.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(playing());
    }

    @Test
    public void badgeServicePostsANotification() {
        // startCommand with flags 0 and start id 1 runs the service once with a badge count of 4.
        Robolectric.buildService(BadgeIntentService.class, new Intent().putExtra("badgeCount", 4)).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts exactly one notification.
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
    }
}
