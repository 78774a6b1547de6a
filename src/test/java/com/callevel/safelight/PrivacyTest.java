/*
 * Checks the privacy dialog that LoginActivity shows while the default SPUtils store lacks
 * consent, and the policy screen YsZcActivity. Agreeing in either place stores agree, after which
 * push registration yields an id. In the dialog, the clickable span in the content opens the
 * policy, and the close button finishes the activity.
 */
package com.callevel.safelight;

import static com.callevel.safelight.AppTestSupport.context;
import static com.callevel.safelight.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.callevel.safelight.activity.LoginActivity;
import com.callevel.safelight.activity.MainActivity;
import com.callevel.safelight.activity.YsZcActivity;
import com.umeng.message.PushAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The privacy dialog until agreed; agree, close and the policy link. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
    @Before
    public void forgetConsent() {
        // Consent is wiped before each test so the dialog always appears on the first
        // LoginActivity.
        SPUtils.getInstance().clear(true);
    }

    @Test
    public void agreeingStoresConsentRegistersPushAndStopsAsking() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        // tv_determine is the agree button.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_determine).performClick();
        assertTrue(SPUtils.getInstance().getBoolean("agree"));
        // Push registration completes asynchronously after agreeing, so the id is polled.
        waitFor(() -> PushAgent.getInstance(context()).getRegistrationId() != null);
        // Resetting the dialog record lets the null below show that the second LoginActivity
        // opened no dialog.
        ShadowDialog.reset();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void closingFinishesTheAppAndTheLinkOpensThePolicy() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog.findViewById(R.id.tv_content);
        // The first ClickableSpan in the content is the policy link; calling onClick directly
        // avoids needing a laid-out touch.
        ClickableSpan link = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0];
        link.onClick(content);
        assertEquals(YsZcActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        dialog.findViewById(R.id.tv_close).performClick();
        // Closing without agreeing finishes LoginActivity.
        assertTrue(login.isFinishing());
    }

    @Test
    public void thePolicyAskingForConsentOffersItsAgreeRow() {
        // The needAgree extra makes the policy screen show its llAgree row.
        Intent ask = new Intent(context(), YsZcActivity.class).putExtra("needAgree", true);
        YsZcActivity policy = Robolectric.buildActivity(YsZcActivity.class, ask).setup().get();
        View agree = policy.findViewById(R.id.llAgree);
        assertEquals(View.VISIBLE, agree.getVisibility());
        agree.performClick();
        assertTrue(SPUtils.getInstance().getBoolean("agree"));
        // Agreeing here also moves on to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(policy).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> PushAgent.getInstance(context()).getRegistrationId() != null);
    }
}
