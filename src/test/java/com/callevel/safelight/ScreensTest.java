/*
 * Drives the feedback, voice settings, share, vital signs and statistics activities under
 * Robolectric against AppTestSupport's backend, asserting on toasts, drawables, chart values, list
 * rows and stored preferences. Each test builds its activity with setup(), clicks views directly,
 * then uses waitFor to let the backend's asynchronous answers land before checking. setUp runs
 * before every test so each one starts logged in with person p1 stored in preferences; the share
 * and vital signs tests switch to p2 and the statistics test to p3 through setName. utilToast and
 * text read toasts shown in a custom view, shown reads which resource an ImageView displays, and
 * rows counts the statistics list.
 */
package com.callevel.safelight;

import static com.callevel.safelight.AppTestSupport.context;
import static com.callevel.safelight.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callevel.safelight.activity.FeedBackActivity;
import com.callevel.safelight.activity.SetVoiceActivity;
import com.callevel.safelight.activity.ShareActivity;
import com.callevel.safelight.activity.TjbbActivity;
import com.callevel.safelight.activity.TzjcActivity;
import com.callevel.safelight.utils.Constant;
import com.github.mikephil.charting.charts.LineChart;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Feedback, voice settings, share, vital signs and statistics. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void setUp() throws Exception {
        // Each test starts from a new backend, so feedback recorded by one test cannot show up in
        // the next one's get(0).
        AppTestSupport.freshBackend();
        AppTestSupport.loggedIn(AppTestSupport.PHONE, AppTestSupport.PWD);
        // commit writes synchronously, so the activities built afterwards already read p1 under
        // name and the value stored next to it under name1.
        Constant.getSp(context()).edit().putString("name", "p1").putString("name1", "王大爷").commit();
    }

    @Test
    public void feedbackIsCheckedSentAndClosed() {
        // setup() runs create, start and resume, so the layout is inflated and findViewById works
        // straight away.
        FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        a.findViewById(R.id.tvSub).performClick();
        // An empty field is refused with a toast; the test waits for any toast to appear before
        // reading its text, since it may come from posted work.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("请输入您的意见反馈", utilToast());
        ((EditText) a.findViewById(R.id.etFeedback)).setText("报警声音太小");
        a.findViewById(R.id.tvSub).performClick();
        // On success the activity finishes itself, which is the signal that the toast and the
        // backend's record can be checked.
        waitFor(a::isFinishing);
        assertEquals("反馈成功", utilToast());
        // The backend keeps each feedback as an array whose second element is the typed text;
        // being fresh, it holds this one entry at index 0.
        assertEquals("报警声音太小", AppTestSupport.backend.feedback.get(0)[1]);
    }

    @Test
    public void feedbackShowsTheServersRefusal() {
        // Overrides the token that the login in setUp stored, before the activity is built and
        // sends anything.
        Constant.token = "";
        FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.etFeedback)).setText("建议");
        a.findViewById(R.id.tvSub).performClick();
        // The backend's refusal reaches the user as its expired-login message in a toast.
        waitFor(() -> "登录已过期，请重新登录".equals(utilToast()));
        // Unlike the success path, a refusal leaves the activity open.
        assertTrue(!a.isFinishing());
    }

    /** The text of the latest toast that utilcode's ToastUtils shows in a view of its own. */
    private static String utilToast() {
        return ShadowToast.getLatestToast() == null ? null : text(ShadowToast.getLatestToast().getView());
    }

    /**
     * Depth-first: a view is checked before its children, children in order, and the first
     * TextView's text wins; null when the subtree has none. A view that is neither a TextView nor
     * a ViewGroup gives null at once because the loop condition fails.
     */
    private static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = text(((ViewGroup) v).getChildAt(i));
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static int shown(ImageView iv) {
        // Robolectric records the resource id each drawable was loaded from, so comparing it with
        // R.mipmap ids tells which image is on screen.
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void voiceSettingsFollowTheTypeAndLengthRules() {
        // Trace of the checks: iv1 starts selected; clicking iv5 then gives a toast; iv3 followed
        // by save without a length is refused; iv6 then shows selected next to iv3 while iv1
        // clears; clicking iv1 clears iv6 again; iv4 then save stores voice_type 3 and
        // voice_length 30 and finishes the screen.
        SetVoiceActivity a = Robolectric.buildActivity(SetVoiceActivity.class).setup().get();
        assertEquals(R.mipmap.selected, shown(a.findViewById(R.id.iv1)));
        a.findViewById(R.id.iv5).performClick();
        assertEquals("默认铃声不需要设置时长", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.iv3).performClick();
        a.findViewById(R.id.llSave).performClick();
        assertEquals("您还没有选择时长", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.iv6).performClick();
        assertEquals(R.mipmap.selected, shown(a.findViewById(R.id.iv3)));
        assertEquals(R.mipmap.no_selected, shown(a.findViewById(R.id.iv1)));
        assertEquals(R.mipmap.selected, shown(a.findViewById(R.id.iv6)));
        a.findViewById(R.id.iv1).performClick();
        assertEquals(R.mipmap.no_selected, shown(a.findViewById(R.id.iv6)));
        a.findViewById(R.id.iv4).performClick();
        a.findViewById(R.id.llSave).performClick();
        // Reading with a default of -1 makes a missing key fail the assertion instead of matching
        // by chance.
        assertEquals(3, Constant.getSp(context()).getInt("voice_type", -1));
        assertEquals(30, Constant.getSp(context()).getInt("voice_length", -1));
        assertTrue(a.isFinishing());
    }

    /** Share shows the stored person (from Me) or the one that vital signs hands on. */
    @Test
    public void shareFillsThePageOfItsPersonAndNeedsWeChat() {
        ShareActivity a = Robolectric.buildActivity(ShareActivity.class).setup().get();
        TextView tit = a.findViewById(R.id.tvTit);
        // The title fills only once the backend answers, so waiting for any text keeps the
        // assertions off an empty view.
        waitFor(() -> tit.length() > 0);
        assertEquals("阳光社区", tit.getText().toString());
        assertEquals("30", ((TextView) a.findViewById(R.id.tvCount)).getText().toString());
        assertEquals("66%", ((TextView) a.findViewById(R.id.tvBfb)).getText().toString());
        // Robolectric's package manager has no WeChat package installed here, so the button
        // answers with a toast.
        a.findViewById(R.id.tvWx).performClick();
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());

        TzjcActivity vital = Robolectric.buildActivity(TzjcActivity.class).setup().get();
        // setName switches the vital signs screen to person p2 before its share button is clicked.
        vital.setName("赵奶奶", "p2", "");
        vital.findViewById(R.id.tvShare).performClick();
        // The intent the vital signs screen started is handed to buildActivity, so this share page
        // shows p2's figures, not those of p1 from preferences.
        ShareActivity b = Robolectric.buildActivity(ShareActivity.class, shadowOf(vital).getNextStartedActivity()).setup().get();
        TextView tit2 = b.findViewById(R.id.tvTit);
        waitFor(() -> tit2.length() > 0);
        assertEquals("幸福社区", tit2.getText().toString());
        assertEquals("6", ((TextView) b.findViewById(R.id.tvCount)).getText().toString());
        assertEquals("赵奶奶老人，您的活力指数战胜了", ((TextView) b.findViewById(R.id.tvOldName)).getText().toString());
    }

    /** WeChat counts as installed when its package carries the signature that its SDK checks for. */
    @Test
    public void shareSendsThePageToWeChatWhenInstalled() throws Exception {
        // Reads the signature the WeChat SDK compares against from its private static field, so
        // the installed package carries exactly the value the SDK expects.
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature((String) sig.get(null))};
        // With a package of that name and signature installed, the SDK's installed check passes
        // and the click below starts an activity instead of showing the toast.
        shadowOf(context().getPackageManager()).installPackage(wechat);
        ShareActivity a = Robolectric.buildActivity(ShareActivity.class).setup().get();
        a.findViewById(R.id.tvPyq).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        // Only the target package of the started intent is checked, showing the page was handed to
        // WeChat.
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
    }

    @Test
    public void vitalSignsFillTheChartsAndShowTheTipOnFailure() {
        TzjcActivity a = Robolectric.buildActivity(TzjcActivity.class).setup().get();
        LineChart status = a.findViewById(R.id.lines), heart = a.findViewById(R.id.lines1);
        // Waits on the heart chart's first value reaching 62; the status chart is then read
        // without a wait of its own.
        waitFor(() -> heart.getData() != null && heart.getData().getDataSets()[0].getValues().get(0).getY() == 62);
        // A delta of 0 means the plotted values must match exactly.
        assertEquals(150, status.getData().getDataSets()[0].getValues().get(0).getY(), 0);
        assertEquals(50, status.getData().getDataSets()[0].getValues().get(5).getY(), 0);
        assertEquals(-1, status.getData().getDataSets()[0].getValues().get(6).getY(), 0);
        assertEquals(View.GONE, a.findViewById(R.id.tvTips).getVisibility());
        // Switching to p2 makes the tips view visible, which stays gone while p1's charts are
        // filled.
        a.setName("赵奶奶", "p2", "");
        TextView tips = a.findViewById(R.id.tvTips);
        waitFor(() -> tips.getVisibility() == View.VISIBLE);
        assertEquals("暂无体征数据", tips.getText().toString());
    }

    @Test
    public void statisticsFollowTheChosenDate() {
        TjbbActivity a = Robolectric.buildActivity(TjbbActivity.class).setup().get();
        // The list loads asynchronously; p1 gets 2 rows for the date shown on opening.
        waitFor(() -> rows(a) == 2);
        XRecyclerView rv = a.findViewById(R.id.rv);
        rv.refresh();
        // Rows are counted again only once the refresh header reaches state 3, so the count is
        // taken after the reload rather than before it.
        waitFor(() -> rv.getDefaultRefreshHeaderView().getState() == 3);
        assertEquals(2, rows(a));
        TextView date = a.findViewById(R.id.tvDate);
        // After the tv1 click the list must drop to 1 row, the label must read yesterday in
        // yyyy-MM-dd, and tv1 must be selected.
        a.findViewById(R.id.tv1).performClick();
        waitFor(() -> rows(a) == 1);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(day.format(c.getTime()), date.getText().toString());
        assertTrue(a.findViewById(R.id.tv1).isSelected());

        a.findViewById(R.id.tvDate).performClick();
        // The picker dialog's content view holds a LinearLayout whose child 1 is the DatePicker
        // and whose child 0 is a row; clicking child 2 of that row confirms the picked date.
        Dialog picker = ShadowDialog.getLatestDialog();
        ViewGroup root = (ViewGroup) picker.findViewById(android.R.id.content);
        LinearLayout content = (LinearLayout) root.getChildAt(0);
        ((DatePicker) content.getChildAt(1)).updateDate(2026, 1, 3);
        ((LinearLayout) content.getChildAt(0)).getChildAt(2).performClick();
        assertEquals("2026-02-03", date.getText().toString());
        // Lets pending work from the date change run before the person is switched.
        AppTestSupport.settle();

        // Switching to p3 must end with the tips view visible and the no-data text in it.
        a.setName("孙爷爷", "p3", "");
        TextView tips = a.findViewById(R.id.tvTips);
        waitFor(() -> tips.getVisibility() == View.VISIBLE);
        assertEquals("暂无数据", tips.getText().toString());
    }

    private static int rows(TjbbActivity a) {
        XRecyclerView rv = a.findViewById(R.id.rv);
        // -1 when the list view is not found, else the adapter's item count.
        return rv == null ? -1 : rv.getAdapter().getItemCount();
    }
}
