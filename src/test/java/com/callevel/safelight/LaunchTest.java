/*
 * Checks the first launch with no stored login. MainActivity hands off to LoginActivity and
 * finishes itself. LoginActivity then shows the privacy dialog, whose content text carries the
 * policy title in book-title brackets.
 */
package com.callevel.safelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.callevel.safelight.activity.LoginActivity;
import com.callevel.safelight.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void forgetConsent() {
        // Clearing the default SPUtils store with commit drops any stored consent, so the dialog
        // shows again in every test.
        SPUtils.getInstance().clear(true);
    }

    @Test
    public void notLoggedInLandsOnLoginWithPrivacyDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The taken intent is reused below to start LoginActivity the way the system would.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        Robolectric.buildActivity(LoginActivity.class, next).setup();
        // getLatestDialog gives the last dialog created, here the one LoginActivity opened during
        // setup.
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        assertTrue(((TextView) privacy.findViewById(R.id.tv_content)).getText().toString().contains("《隐私政策》"));
    }
}
