package com.dortano.bluetoothle;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The SDK's service. Its manifest entry carries the cloud key pair as meta-data (AccessKey,
 * SecretKey), which initSDK reads; bound, it hands out the BLE connection.
 */
public class SN_BluetoothLeService extends Service {
    public class LocalBinder extends Binder {
        public SN_BluetoothLeConnection getConnection() {
            return SN_BluetoothLeConnection.getBlueToothBleConnection();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }
}
