package com.callevel.safelight.base;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.callevel.safelight.view.SafeLightApplication;

/**
 * Root of the app's activities: each one is listed with the application while it lives, so
 * SafeLightApplication.finishAll can close them all.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        SafeLightApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SafeLightApplication.getInstance().removeActivity(this);
    }
}
