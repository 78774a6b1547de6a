/*
 * Starts MainActivity after a real login on the seeded backend, and checks its home tiles, person
 * switching, tabs, update dialog, back key and logout. start logs in, opens MainActivity with
 * needSetAlias set, and waits until the elder list is filled or a toast appears. Tests then read
 * public activity fields such as oldList, needSetAlias and shouldDownload. pendingTile follows the
 * pending reports on the server, so deleting one and broadcasting the status action lowers it.
 * Some waits rely on the seed's version entry being newer than the app, which makes an update
 * dialog appear after login.
 */
package com.callevel.safelight;

import static com.callevel.safelight.AppTestSupport.context;
import static com.callevel.safelight.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.callevel.safelight.activity.LoginActivity;
import com.callevel.safelight.activity.MainActivity;
import com.callevel.safelight.bean.Homebean;
import com.callevel.safelight.bean.ShowWeekBean;
import com.callevel.safelight.utils.Constant;
import com.callevel.safelight.utils.PushHelper;
import com.callevel.safelight.utils.URLCONN;
import com.callevel.safelight.view.AppRefreshDialog;
import com.callevel.safelight.view.BadgeIntentService;
import com.umeng.message.PushAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.stream.Collectors;

/** The main screen, its tabs and what they open, from MainActivity with a stored login. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshBackend();
    }

    private MainActivity start(String phone, String pwd) throws Exception {
        AppTestSupport.loggedIn(phone, pwd);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(context(), MainActivity.class).putExtra("needSetAlias", true)).setup().get();
        // An account with no elders leaves oldList empty and shows a toast instead, so either ends
        // the wait.
        waitFor(() -> main.oldList.size() > 0 || ShadowToast.shownToastCount() > 0);
        return main;
    }

    private int pendingTile(MainActivity main) {
        // Position 1 of the grid adapter is the tile these tests read as the pending count.
        return ((Homebean) ((GridView) main.findViewById(R.id.gw)).getAdapter().getItem(1)).num;
    }

    @Test
    public void mainPicksTheFirstElderFillsTheHomeTilesAndBadge() throws Exception {
        // Push is initialised before start so the alias step can complete and needSetAlias can
        // turn false.
        PushHelper.init(context());
        MainActivity main = start(AppTestSupport.PHONE, AppTestSupport.PWD);
        assertFalse(main.isFinishing());
        assertEquals(4, ((RadioGroup) main.findViewById(R.id.rg)).getChildCount());
        assertEquals("王大爷", ((TextView) main.findViewById(R.id.tvName)).getText().toString());
        // The first elder's code goes under name and its display name under name1.
        assertEquals("p1", Constant.getSp(context()).getString("name", ""));
        assertEquals("王大爷", Constant.getSp(context()).getString("name1", ""));
        waitFor(() -> pendingTile(main) == 3);
        // The badge service is started with the same count the tile shows, 3 for this seed.
        Intent badge = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BadgeIntentService.class.getName(), badge.getComponent().getClassName());
        assertEquals(3, badge.getIntExtra("badgeCount", 0));
        waitFor(() -> !main.needSetAlias);
        // The alias is set under the type zy to the user value from the seed.
        assertEquals("u1", PushAgent.getInstance(context()).getAlias("zy"));
    }

    @Test
    public void anAccountWithoutEldersIsTold() throws Exception {
        start("13700000003", "111111");
        assertEquals("您暂时没有老人信息", ShadowToast.getTextOfLatestToast());
        // The stored person becomes the empty string, not absent; the default x would come back if
        // the key were never written.
        assertEquals("", Constant.getSp(context()).getString("name", "x"));
    }

    @Test
    public void switchingPersonStoresAndRefreshes() throws Exception {
        MainActivity main = start(AppTestSupport.PHONE, AppTestSupport.PWD);
        // rb2 shows the tab whose header has llRight; clicking it opens a popup list of the
        // elders.
        main.findViewById(R.id.rb2).performClick();
        main.findViewById(R.id.llRight).performClick();
        PopupWindow pop = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView lv = (ListView) pop.getContentView();
        // Row 1 picks the second elder, which is stored and shown at once, before any reload.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        assertEquals("p2", Constant.getSp(context()).getString("name", ""));
        assertEquals("赵奶奶", ((TextView) main.findViewById(R.id.tvName)).getText().toString());
        // Back on the home tab, the tiles reload for the new person, whose pending count is 1.
        main.findViewById(R.id.rb1).performClick();
        waitFor(() -> pendingTile(main) == 1);
    }

    @Test
    public void backOnceWarnsBeforeExit() throws Exception {
        MainActivity main = start(AppTestSupport.PHONE, AppTestSupport.PWD);
        // onKeyDown returns true, so the first back press is consumed and only warns instead of
        // finishing.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出平安灯", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerVersionDownloadsAndRefusesAnUnsignedPackage() throws Exception {
        start(AppTestSupport.PHONE, AppTestSupport.PWD);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AppRefreshDialog);
        Dialog refresh = ShadowDialog.getLatestDialog();
        assertEquals("修复已知问题，提升稳定性", ((TextView) refresh.findViewById(R.id.tvDesc)).getText().toString());
        // llOk starts the download, and a progress dialog with a pro bar replaces the update
        // dialog.
        refresh.findViewById(R.id.llOk).performClick();
        ProgressBar progress = ShadowDialog.getLatestDialog().findViewById(R.id.pro);
        // The download reaches 100, but the package is then refused, a failure toast shows, and
        // the file under aaa does not remain.
        waitFor(() -> "应用更新失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(100, progress.getProgress());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "aaa/safelight-2.apk").exists());
    }

    @Test
    public void checkingFromMeWhenCurrentSaysSo() throws Exception {
        File dir = Files.createTempDirectory("seed").toFile();
        File seed = new File(dir, "seed.txt");
        // A copy of the seed has its version line rewritten so that the check reports the app as
        // current.
        Files.write(seed.toPath(), Files.readAllLines(new File("stubs/backend/seed.txt").toPath()).stream()
                .map(l -> l.startsWith("version|") ? "version|1|safelight-2.apk|3500|当前版本" : l).collect(Collectors.toList()));
        AppTestSupport.freshBackend(seed);
        MainActivity main = start(AppTestSupport.PHONE, AppTestSupport.PWD);
        main.findViewById(R.id.rb4).performClick();
        // ll2 exists only once the me tab's fragment has inflated its view, so the lookup is
        // polled.
        waitFor(() -> main.findViewById(R.id.ll2) != null);
        main.findViewById(R.id.ll2).performClick();
        waitFor(() -> "当前已是最新版，无需升级".equals(ShadowToast.getTextOfLatestToast()));
        // A current version leaves shouldDownload false and shows the up-to-date toast instead of
        // a dialog.
        assertFalse(main.shouldDownload);
    }

    @Test
    public void weekTabShowsTodaysAlarmsOnItsWeekday() throws Exception {
        MainActivity main = start(AppTestSupport.PHONE, AppTestSupport.PWD);
        main.findViewById(R.id.rb3).performClick();
        waitFor(() -> main.findViewById(R.id.lv) != null);
        ListView lv = main.findViewById(R.id.lv);
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7; adding 5 modulo 7 maps Monday 2 to 0 and
        // Sunday 1 to 6, so row 0 of the week list is Monday.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        waitFor(() -> ((ShowWeekBean) lv.getAdapter().getItem(today)).msg != null);
        // Today's alarms are numbered and joined by newlines into one message.
        assertEquals("1、卧室长时间无活动\n2、离家未关门", ((ShowWeekBean) lv.getAdapter().getItem(today)).msg);
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()),
                ((ShowWeekBean) lv.getAdapter().getItem(today)).date);
    }

    @Test
    public void meTabShowsTheUserAndLogsOut() throws Exception {
        PushHelper.init(context());
        MainActivity main = start(AppTestSupport.PHONE, AppTestSupport.PWD);
        waitFor(() -> !main.needSetAlias);
        main.findViewById(R.id.rb4).performClick();
        // tvName occurs both in the header and inside llBg, so the lookup is scoped to llBg to
        // read the user's name.
        waitFor(() -> "张女士".equals(((TextView) main.findViewById(R.id.llBg).findViewById(R.id.tvName)).getText().toString()));
        assertEquals("V1.0", ((TextView) main.findViewById(R.id.tvVersion)).getText().toString());
        main.findViewById(R.id.llLogin).performClick();
        // tvOk confirms the logout dialog, which clears the stored login and returns to
        // LoginActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Constant.getSp(context()).getBoolean("login", true));
        assertTrue(main.isFinishing());
        // The alias is removed asynchronously, so the test polls until it reads null.
        waitFor(() -> PushAgent.getInstance(context()).getAlias("zy") == null);
    }

    @Test
    public void statuBroadcastRefreshesTheCounts() throws Exception {
        MainActivity main = start(AppTestSupport.PHONE, AppTestSupport.PWD);
        waitFor(() -> pendingTile(main) == 3);
        // Alarm 101 is handled on the server directly; only the broadcast with its statu extra
        // makes the activity reload the counts, from 3 to 2.
        AppTestSupport.post(Constant.url + URLCONN.DELERROR, "alermid=101");
        context().sendBroadcast(new Intent("com.safelight.statu").putExtra("statu", "statu"));
        waitFor(() -> pendingTile(main) == 2);
    }
}
