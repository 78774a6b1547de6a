/*
 * Runs a timed BLE scan and reports through DeviceEventHandler. setScanning(true) clears the seen
 * addresses, starts the scan, posts a stop after SCAN_PERIOD ms and sends 4097; each result whose
 * address is new in this scan is posted as 4099; the timeout stops the scan and sends 4100.
 * Stopping by hand sends nothing.
 */
package com.dortano.bluetoothle;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;

import com.dortano.domain.BlueToothInfo;
import com.dortano.handler.DeviceEventHandler;

import java.util.HashSet;
import java.util.Set;

/**
 * Scans for BLE meters: started -> 4097, each new device -> 4099 with its BlueToothInfo, and after
 * SCAN_PERIOD the scan ends -> 4100.
 */
@SuppressLint("MissingPermission")
public class BleScanner {
    /**
     * In milliseconds: each scan stops itself after 10 seconds unless stopped earlier.
     */
    static final long SCAN_PERIOD = 10000;
    private final Handler handler;
    private final BluetoothAdapter adapter;
    /**
     * Addresses already reported in the current scan; it is cleared at each start, so a device
     * found again in a later scan is reported again.
     */
    private final Set<String> seen = new HashSet<>();
    private boolean scanning;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // The scan is stopped before 4100 is sent, so a listener reacting to 4100 can start a
            // new scan.
            setScanning(false);
            DeviceEventHandler.sendMessage(4100);
        }
    };
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            // Set.add is false for an address already seen, so repeat results of one device are
            // dropped.
            if (seen.add(address)) {
                DeviceEventHandler.post(4099, new BlueToothInfo(result.getDevice().getName(), address, result.getRssi(), true));
            }
        }
    };

    public BleScanner(Handler handler, BluetoothAdapter adapter) {
        this.handler = handler;
        this.adapter = adapter;
    }

    public void setScanning(boolean enable) {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // A start request is ignored while a scan is running or when the adapter gives no LE
        // scanner, as it does while Bluetooth is off; no 4097 is sent then.
        if (enable && !scanning && scanner != null) {
            seen.clear();
            scanning = true;
            scanner.startScan(callback);
            handler.postDelayed(timeout, SCAN_PERIOD);
            DeviceEventHandler.sendMessage(4097);
        } else if (!enable && scanning) {
            scanning = false;
            // Removing the timeout keeps a stopped scan from later sending a 4100.
            handler.removeCallbacks(timeout);
            if (scanner != null) {
                scanner.stopScan(callback);
            }
        }
    }
}
