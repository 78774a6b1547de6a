/*
 * Drives LoginActivity's form against a freshly seeded backend on the configured ports, and checks
 * what it starts, toasts and stores. Replies come back on OkHttp's threads and are handled on the
 * main looper, which waitFor keeps idling, so every network step ends in a wait. The tests expect
 * the seed to hold the default phone and password on the primary server, a second phone that only
 * the backup accepts, and a fixed SMS code. Form checks are expected to refuse locally, before any
 * request is queued.
 */
package com.callevel.safelight;

import static com.callevel.safelight.AppTestSupport.context;
import static com.callevel.safelight.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.callevel.safelight.activity.LoginActivity;
import com.callevel.safelight.activity.MainActivity;
import com.callevel.safelight.activity.SettingPwdActivity;
import com.callevel.safelight.utils.Constant;
import com.callevel.safelight.utils.URLCONN;
import com.lzy.okhttputils.OkHttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Password login with the backup retry, SMS code login, setting the password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        // A new backend per test also clears the token and the report list, so no test sees
        // another test's login.
        AppTestSupport.freshBackend();
        // The activity is built after the backend, so any request it makes at start already
        // reaches the new server.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private Intent submit(String phone, String pwd) {
        ((EditText) login.findViewById(R.id.etPhone)).setText(phone);
        ((EditText) login.findViewById(R.id.etPwd)).setText(pwd);
        login.findViewById(R.id.llLogin).performClick();
        // Either outcome ends the wait: refusals only toast, successes start an activity, and
        // waitFor fails after ten seconds if neither happens.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0);
        // getNext removes the intent from the queue, so later checks see only newer starts; this
        // returns null when only a toast came.
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void passwordLoginStoresTheLoginAndOpensMain() {
        Intent next = submit(AppTestSupport.PHONE, AppTestSupport.PWD);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences sp = Constant.getSp(context());
        assertTrue(sp.getBoolean("login", false));
        assertEquals(AppTestSupport.PHONE, sp.getString("phone", ""));
        // The stored server is the one that accepted the login, here the primary.
        assertEquals(Constant.url, sp.getString("urls", ""));
        assertEquals(sp.getString("token", ""), Constant.token);
    }

    @Test
    public void noUserOnThePrimaryIsRetriedOnTheBackup() {
        // The primary refuses this phone, so the activity retries on url2 and stores that server
        // instead.
        Intent next = submit("13900000002", "654321");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Constant.url2, Constant.getSp(context()).getString("urls", ""));
    }

    @Test
    public void formChecksRefuseBeforeSending() {
        // With both fields empty, the phone check fires first. The dispatcher counts show that
        // nothing was queued or running.
        login.findViewById(R.id.llLogin).performClick();
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, OkHttpUtils.getOkHttpClient().dispatcher().runningCallsCount()
                + OkHttpUtils.getOkHttpClient().dispatcher().queuedCallsCount());
        ((EditText) login.findViewById(R.id.etPhone)).setText(AppTestSupport.PHONE);
        login.findViewById(R.id.llLogin).performClick();
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.etPhone)).setText("1380000");
        ((EditText) login.findViewById(R.id.etPwd)).setText("x");
        // A seven-digit phone with some password gets past the empty checks and reaches the format
        // check.
        login.findViewById(R.id.llLogin).performClick();
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        submit(AppTestSupport.PHONE, "bad");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsCodeStartsTheCountdownAndCodeLoginOpensSetPassword() throws Exception {
        // After ll2 the password field carries the SMS code: submitting 8888 through it below
        // leads to SettingPwdActivity.
        login.findViewById(R.id.ll2).performClick();
        ((EditText) login.findViewById(R.id.etPhone)).setText(AppTestSupport.PHONE);
        TextView second = login.findViewById(R.id.tvSecond);
        login.findViewById(R.id.llMa).performClick();
        // The countdown text only ends in (s) once the code request has been answered, so this
        // waits for the reply, which starts at 60.
        waitFor(() -> second.getText().toString().endsWith("(s)"));
        assertEquals("60(s)", second.getText().toString());

        Intent next = submit(AppTestSupport.PHONE, "8888");
        assertEquals(SettingPwdActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AppTestSupport.PHONE, next.getStringExtra("phone"));
        // ll1 returns to password mode. The mask keeps only the input class, so variation flags
        // don't affect the comparison.
        login.findViewById(R.id.ll1).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) login.findViewById(R.id.etPwd)).getInputType() & InputType.TYPE_MASK_CLASS);

        ActivityController<SettingPwdActivity> c = Robolectric.buildActivity(SettingPwdActivity.class, next).setup();
        SettingPwdActivity set = c.get();
        ((EditText) set.findViewById(R.id.etFirst)).setText("abc123");
        ((EditText) set.findViewById(R.id.etSecond)).setText("abc124");
        set.findViewById(R.id.llLogin).performClick();
        // Mismatched entries are refused locally with a toast and no request.
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
        ((EditText) set.findViewById(R.id.etSecond)).setText("abc123");
        set.findViewById(R.id.llLogin).performClick();
        // Saving the password goes to the server, so the test waits for the started activity.
        waitFor(() -> shadowOf(set).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        assertTrue(set.isFinishing());
        // Logging in directly with the new password shows that the server stored it; ret 0 is what
        // the backend answers on success.
        assertEquals(0, AppTestSupport.post(Constant.url + URLCONN.PWDLOGIN, "phone=" + AppTestSupport.PHONE + "&pwd=abc123").getInt("ret"));
    }

    @Test
    public void aCodeRequestWithoutAnAnswerCanBeSentAgain() throws Exception {
        login.findViewById(R.id.ll2).performClick();
        ((EditText) login.findViewById(R.id.etPhone)).setText(AppTestSupport.PHONE);
        // With the server stopped, the first code request fails; settle waits until no call runs
        // and the failure has been handled on the main looper.
        AppTestSupport.backend.stop();
        login.findViewById(R.id.llMa).performClick();
        AppTestSupport.settle();
        // freshBackend also evicts pooled connections, so the second request reaches the new
        // server.
        AppTestSupport.freshBackend();
        login.findViewById(R.id.llMa).performClick();
        TextView second = login.findViewById(R.id.tvSecond);
        // The countdown starting shows that the failed request did not leave the code button
        // unusable.
        waitFor(() -> second.getText().toString().endsWith("(s)"));
    }
}
