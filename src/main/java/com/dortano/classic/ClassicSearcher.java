/*
 * Turns the system's classic Bluetooth discovery broadcasts into DeviceEventHandler messages.
 * start registers one receiver for the found, started and finished actions on the given context,
 * and stop unregisters it. start only listens; it does not begin discovery itself.
 */
package com.dortano.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dortano.domain.BlueToothInfo;
import com.dortano.handler.DeviceEventHandler;

/** Follows classic discovery: started posts 4097, each device found 4099 with its BlueToothInfo, finished 4100. */
public class ClassicSearcher {
    private final Context context;
    /**
     * Lets stop skip unregisterReceiver when start never ran or stop already ran, since Android
     * throws for a receiver it does not hold.
     */
    private boolean registered;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                DeviceEventHandler.sendMessage(4097);
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Short.MIN_VALUE (-32768) is used when the broadcast carries no signal strength.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                if (device != null) {
                    // Marked as not BLE because these broadcasts come from classic discovery.
                    // getName may be null for a device that has not reported a name.
                    DeviceEventHandler.post(4099, new BlueToothInfo(device.getName(), device.getAddress(), rssi, false));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                DeviceEventHandler.sendMessage(4100);
            }
        }
    };

    public ClassicSearcher(Context context) {
        this.context = context;
    }

    public void start() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);
        registered = true;
    }

    public void stop() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}
