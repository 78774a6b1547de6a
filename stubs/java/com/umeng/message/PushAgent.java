// Stand-in for Umeng push (com.umeng.message), a push service that cannot run here: a plain
// stand-in that registers devices, keeps aliases and delivers messages handed to deliver() as the
// service would, on the main thread.
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.umeng.message.entity.UMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> aliases = new HashMap<>();
    private String deviceToken;
    private UmengMessageHandler messageHandler;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void onAppStart() {
    }

    public void register(final IUmengRegisterCallback callback) {
        if (deviceToken == null) {
            deviceToken = UUID.randomUUID().toString().replace("-", "");
        }
        main.post(() -> callback.onSuccess(deviceToken));
    }

    public String getRegistrationId() {
        return deviceToken;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public void addAlias(String alias, String type, final UTrack.ICallBack callBack) {
        final boolean ok = deviceToken != null && !TextUtils.isEmpty(alias);
        if (ok) {
            aliases.put(type, alias);
        }
        main.post(() -> callBack.onMessage(ok, ok ? "alias set" : "not registered or empty alias"));
    }

    public void deleteAlias(String alias, String type, final UTrack.ICallBack callBack) {
        final boolean ok = alias != null && alias.equals(aliases.get(type));
        if (ok) {
            aliases.remove(type);
        }
        main.post(() -> callBack.onMessage(ok, ok ? "alias removed" : "no such alias"));
    }

    public String getAlias(String type) {
        return aliases.get(type);
    }

    /** Delivers a message as the push service does; a device that has not registered gets none. */
    public boolean deliver(final UMessage msg) {
        if (deviceToken == null || messageHandler == null) {
            return false;
        }
        main.post(() -> messageHandler.dealWithNotificationMessage(context, msg));
        return true;
    }
}
