package com.dortano.handler;

import com.dortano.core.CoreMessenger;

/** Uploads the readings not yet in the cloud, then frees the upload for the next turn. */
public class UploadTask implements Runnable {
    public UploadTask(SN_MainHandler handler) {
    }

    @Override
    public void run() {
        try {
            CoreMessenger.uploadPending();
        } finally {
            SN_MainHandler.isUploadBusy = false;
        }
    }
}
