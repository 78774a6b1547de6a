/*
 * Reacts to connectivity broadcasts. Once the active network is connected, it opens a cloud
 * session through ConnectionManager.connect(null), which carries no meter auth, and sends message
 * 8209 to the handler it was built with to request an upload.
 */
package com.dortano.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dortano.core.ConnectionManager;
import com.dortano.core.CoreMessenger;

/** When the network comes back, reopens the cloud session and starts an upload of what waits. */
public class ConnectivityReceiver extends BroadcastReceiver {
    private final SN_MainHandler handler;

    public ConnectivityReceiver(SN_MainHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return;
        }
        if (!CoreMessenger.isConnected()) {
            ConnectionManager.connect(null);
        }
        // UploadTask clears this flag when it ends, so no second upload is queued while one is
        // running.
        if (!SN_MainHandler.isUploadBusy) {
            handler.sendEmptyMessage(8209);
        }
    }
}
