package com.dortano.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Serializable;

/**
 * The bridge from every part of the SDK to SN_MainHandler: each event becomes a message there,
 * its argument in the Bundle under msgarg (an int, a Byte or a Serializable) or msgbuf (bytes).
 */
public class DeviceEventHandler {
    private static Handler handler;

    public static void setHandler(Handler h) {
        handler = h;
    }

    public static void sendMessage(int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    public static void post(int what) {
        sendMessage(what);
    }

    public static void post(int what, int arg) {
        Bundle b = new Bundle();
        b.putInt("msgarg", arg);
        send(what, b);
    }

    public static void post(int what, Object arg) {
        Bundle b = new Bundle();
        if (arg instanceof Byte) {
            b.putByte("msgarg", (Byte) arg);
        } else if (arg instanceof byte[]) {
            b.putByteArray("msgbuf", (byte[]) arg);
        } else if (arg instanceof Integer) {
            b.putInt("msgarg", (Integer) arg);
        } else {
            b.putSerializable("msgarg", (Serializable) arg);
        }
        send(what, b);
    }

    private static void send(int what, Bundle b) {
        if (handler != null) {
            Message msg = handler.obtainMessage(what);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }
}
