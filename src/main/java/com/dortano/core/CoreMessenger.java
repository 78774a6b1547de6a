package com.dortano.core;

import android.content.Context;

import com.dortano.domain.BloodSugarData;
import com.dortano.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's link to the maker's cloud: readings wait here until a session is open and the cloud
 * has stored them. The cloud's address is the setting dortano.cloud (a system property), by default
 * this machine.
 */
public class CoreMessenger {
    private static Context context;
    private static volatile String session;
    private static final List<BloodSugarData> pending = new ArrayList<>();

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    /** The cloud address once the SDK is initialised, null before. */
    public static String getService() {
        return context == null ? null : System.getProperty("dortano.cloud", "http://localhost:8801");
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isConnected() {
        return session != null;
    }

    static void setSession(String s) {
        session = s;
    }

    public static void upload(BloodSugarData data, boolean history, Runnable done) {
        List<BloodSugarData> one = new ArrayList<>();
        one.add(data);
        upload(one, history, done);
    }

    public static void upload(List<BloodSugarData> data, boolean history, final Runnable done) {
        synchronized (pending) {
            pending.addAll(data);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadPending();
                if (done != null) {
                    done.run();
                }
            }
        }).start();
    }

    /** The float as written, 6.6 rather than 6.599999904632568. */
    private static double decimal(float f) {
        return Double.parseDouble(Float.toString(f));
    }

    /**
     * Sends every waiting reading in one request, one upload at a time. They stay waiting while the
     * cloud cannot be reached, and the session is then opened anew; a refused session is reopened
     * once.
     */
    public static synchronized void uploadPending() {
        List<BloodSugarData> batch;
        synchronized (pending) {
            batch = new ArrayList<>(pending);
        }
        if (batch.isEmpty() || getService() == null) {
            return;
        }
        try {
            JSONArray readings = new JSONArray();
            for (BloodSugarData d : batch) {
                readings.put(new JSONObject().put("time", d.getCreatTime().getTime()).put("value", decimal(d.getBloodSugarValue()))
                        .put("temperature", decimal(d.getTemperature())).put("code", d.getCode())
                        .put("history", d.getIsHistory()).put("num", d.getDataNum()));
            }
            for (int attempt = 0; attempt < 2; attempt++) {
                if (!isConnected() && !ConnectionManager.openSession()) {
                    return;
                }
                JSONObject answer = ConnectionManager.post("/sdk/upload", "session", session, "readings", readings.toString());
                if (answer == null) {
                    session = null;
                    return;
                }
                if (answer.optInt("ret", -1) == 0) {
                    synchronized (pending) {
                        pending.removeAll(batch);
                    }
                    return;
                }
                session = null;
            }
        } catch (JSONException e) {
            LogUtil.log("CoreMessenger", "upload: " + e);
        }
    }
}
