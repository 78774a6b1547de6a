package com.dortano.device;

import android.bluetooth.BluetoothDevice;

/** The meter chosen for the next connect and whether it is reached over BLE. */
public class DeviceManager {
    private static BluetoothDevice device;
    private static boolean bleDevice;

    public static void connect(BluetoothDevice target, int signal, boolean isBle) {
        device = target;
        bleDevice = isBle;
    }

    public static BluetoothDevice getDevice() {
        return device;
    }

    public static boolean isBleDevice() {
        return bleDevice;
    }
}
