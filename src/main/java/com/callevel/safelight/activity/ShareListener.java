/*
 * Handles ShareSDK platform callbacks. A finished share shows a long success toast and an error
 * shows a long failure toast, both through the context of the ShareActivity given to the
 * constructor. A cancel does nothing.
 */
package com.callevel.safelight.activity;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.callevel.safelight.utils.Utils;

import java.util.HashMap;

class ShareListener implements PlatformActionListener {

    private final ShareActivity activity;

    ShareListener(ShareActivity shareActivity) {
        this.activity = shareActivity;
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        Utils.toastLong(activity.context, "分享成功");
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        Utils.toastLong(activity.context, "分享失败");
    }

    @Override
    public void onCancel(Platform platform, int i) {

    }
}
