package com.dortano.core;

import com.dortano.comm.FrameCodec;
import com.dortano.config.DeviceConfig;
import com.dortano.handler.SN_MainHandler;
import com.dortano.utils.LogUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Opens a session with the cloud using the key pair and the phone's IMEI. A meter's pending auth
 * (its sequence number) waits until a session opens, by whichever connect, and is answered then.
 */
public class ConnectionManager {
    private static boolean connecting;
    private static Integer waitingAuth;

    public static synchronized void connect(final Integer seq) {
        if (seq != null) {
            waitingAuth = seq;
        }
        if (connecting) {
            return;
        }
        connecting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean open = CoreMessenger.isConnected() || openSession();
                synchronized (ConnectionManager.class) {
                    connecting = false;
                }
                if (open) {
                    answerAuth();
                }
            }
        }).start();
    }

    /** Answers the meter's auth that waits for the session, if one does. */
    private static void answerAuth() {
        Integer seq;
        synchronized (ConnectionManager.class) {
            seq = waitingAuth;
            waitingAuth = null;
        }
        if (seq != null) {
            FrameCodec.respondAuth(seq);
        }
    }

    /** Opens the session now; false when the cloud cannot be reached or refuses the keys. */
    static boolean openSession() {
        JSONObject answer = post("/sdk/session", "accessKey", DeviceConfig.accessKey,
                "secretKey", DeviceConfig.secretKey, "imei", SN_MainHandler.IMEI);
        if (answer == null || answer.optInt("ret", -1) != 0) {
            LogUtil.log("ConnectionManager", "session refused: " + answer);
            return false;
        }
        CoreMessenger.setSession(answer.optString("session"));
        answerAuth();
        return true;
    }

    /** A form POST to the cloud; null when it cannot be reached or does not answer JSON. */
    static JSONObject post(String path, String... form) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i + 1 < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=')
                        .append(URLEncoder.encode(form[i + 1] == null ? "" : form[i + 1], "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(CoreMessenger.getService() + path).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    read.write(buf, 0, n);
                }
            }
            return new JSONObject(read.toString("UTF-8"));
        } catch (Exception e) {
            LogUtil.log("ConnectionManager", path + ": " + e);
            return null;
        }
    }
}
