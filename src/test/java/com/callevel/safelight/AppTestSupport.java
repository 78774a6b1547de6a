package com.callevel.safelight;

import static org.junit.Assert.fail;

import android.content.Context;

import com.callevel.backend.Backend;
import com.callevel.safelight.utils.Constant;
import com.callevel.safelight.utils.URLCONN;
import com.lzy.okhttputils.OkHttpUtils;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Starts a fresh backend stand-in for each test, on the ports of the safelight.url settings (free ports
 * that the build reserves), and logs in the way LoginActivity stores it.
 */
public class AppTestSupport {
    public static final String PHONE = "13800000001", PWD = "123456";
    public static Backend backend;

    public static Backend freshBackend() throws Exception {
        return freshBackend(new File("stubs/backend/seed.txt"));
    }

    public static Backend freshBackend(File seed) throws Exception {
        if (backend != null) {
            backend.stop();
        }
        // Connections kept alive to the stopped server would fail the next requests.
        OkHttpUtils.getOkHttpClient().connectionPool().evictAll();
        backend = new Backend(seed);
        backend.start(URI.create(Constant.url).getPort(), URI.create(Constant.url2).getPort());
        Constant.token = "";
        Constant.reportBean.clear();
        return backend;
    }

    public static JSONObject post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("API-User-Token", Constant.token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Logs in on the primary server and stores what LoginActivity stores. */
    public static void loggedIn(String phone, String pwd) throws Exception {
        String token = post(Constant.url + URLCONN.PWDLOGIN, "phone=" + phone + "&pwd=" + pwd).getString("token");
        Constant.getSp(context()).edit().putBoolean("login", true).putString("phone", phone)
                .putString("token", token).putString("urls", Constant.url).commit();
        Constant.token = token;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits until no request is under way and its answer has been handled. */
    public static void settle() {
        waitFor(() -> OkHttpUtils.getOkHttpClient().dispatcher().runningCallsCount() == 0);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, for answers that arrive from the network. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
