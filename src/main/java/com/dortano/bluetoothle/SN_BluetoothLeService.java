package com.dortano.bluetoothle;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The SDK's service entry: its manifest declaration carries the cloud key pair as meta-data
 * (AccessKey, SecretKey), which initSDK reads. It is not bound.
 */
public class SN_BluetoothLeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
