package com.callevel.safelight.base;

/**
 * NetActivity for the login screens: their requests go out without a token, since a login is what
 * gets one.
 */
public abstract class NetLoginActivity extends NetActivity {
    @Override
    protected String token() {
        return null;
    }
}
