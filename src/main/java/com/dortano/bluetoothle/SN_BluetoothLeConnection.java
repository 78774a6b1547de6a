/*
 * A single shared GATT connection to a BLE meter. connect closes any earlier link and opens a new
 * one; when connected the services are discovered, notifying characteristics are subscribed, the
 * first writable one is kept, and the writer and receive pump threads start before 4105 is sent.
 * Incoming values go to ReceiveCommand, and the writer sends what SendCommand queues. A drop stops
 * both threads and sends 4104.
 */
package com.dortano.bluetoothle;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.dortano.comm.ReceiveCommand;
import com.dortano.comm.SendCommand;
import com.dortano.core.CoreMessenger;
import com.dortano.handler.DeviceEventHandler;

import java.util.UUID;

/**
 * The GATT link to a BLE meter: every notifying characteristic is subscribed and its values go to
 * ReceiveCommand.receive with the characteristic's UUID; what SendCommand queues is written to
 * the first writable characteristic in 20-byte pieces. Connected -> 4105, dropped -> 4104.
 */
@SuppressLint("MissingPermission")
public class SN_BluetoothLeConnection {
    /**
     * The Client Characteristic Configuration descriptor, which must be written for the meter to
     * send notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static SN_BluetoothLeConnection instance;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writable;
    /**
     * writer sends queued bytes; pump is the thread ReceiveCommand.startPump returns. Both are
     * replaced on each discovery and cleared by stopThreads.
     */
    private Thread writer, pump;

    public static synchronized SN_BluetoothLeConnection getBlueToothBleConnection() {
        if (instance == null) {
            instance = new SN_BluetoothLeConnection();
        }
        return instance;
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // 4105 waits until the services are discovered, since the characteristics are not
                // known before that.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                stopThreads();
                DeviceEventHandler.sendMessage(4104);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Reset so each discovery picks the first writable characteristic anew, in service and
            // characteristic order.
            writable = null;
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int p = c.getProperties();
                    if ((p & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                        // Notification is enabled locally, and the descriptor write below asks the
                        // meter to send; without it no values arrive.
                        g.setCharacteristicNotification(c, true);
                        BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
                        if (d != null) {
                            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            g.writeDescriptor(d);
                        }
                    }
                    // Only the first writable characteristic found is kept; later ones are
                    // ignored.
                    if (writable == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writable = c;
                    }
                }
            }
            // Threads start only after the scan of characteristics, so the writer never runs
            // before writable is set or found to be null.
            startThreads();
            DeviceEventHandler.sendMessage(4105);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] value = c.getValue();
            if (value != null) {
                // The UUID goes with the bytes, so the receiver can tell which characteristic they
                // came from.
                ReceiveCommand.receive(value, value.length, c.getUuid().toString());
            }
        }
    };

    public void connect(String address) {
        // Any earlier link is closed and its threads stopped before a new one is opened, so one
        // instance never keeps two GATT links.
        close();
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .connectGatt(CoreMessenger.getContext(), false, callback);
    }

    /** Writes to the characteristic with this UUID, or to the writable one when none has it; one write at a time. */
    public synchronized boolean write(UUID uuid, byte[] value) {
        // The writable characteristic is the fallback. If several services hold the UUID, the last
        // one found wins.
        BluetoothGattCharacteristic target = writable;
        if (gatt != null) {
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
                if (c != null) {
                    target = c;
                }
            }
        }
        if (gatt == null || target == null) {
            return false;
        }
        target.setValue(value);
        // Returns false with no link or no target; otherwise it returns whether the write was
        // queued by the GATT layer, not whether the meter got it.
        return gatt.writeCharacteristic(target);
    }

    private void startThreads() {
        stopThreads();
        // Moves SendCommand's start to its current pointer before the writer starts taking queued
        // bytes.
        SendCommand.sendStart = SendCommand.sendPointer;
        writer = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    // At most 20 bytes per write, the payload of one default BLE write.
                    byte[] next = SendCommand.takeQueued(20);
                    if (next.length > 0 && writable != null) {
                        write(writable.getUuid(), next);
                    }
                    try {
                        // 20 ms between pieces while data waits, 50 ms between polls when idle; an
                        // interrupt during the sleep ends the thread.
                        Thread.sleep(next.length > 0 ? 20 : 50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        writer.start();
        pump = ReceiveCommand.startPump();
    }

    private void stopThreads() {
        if (writer != null) {
            writer.interrupt();
            writer = null;
        }
        if (pump != null) {
            // The pump thread is ended through ReceiveCommand.stop, not by interrupt.
            ReceiveCommand.stop();
            pump = null;
        }
    }

    public void disconnect() {
        // Threads stop at once; the GATT link stays open until the meter's drop arrives, which
        // then sends 4104.
        stopThreads();
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void close() {
        stopThreads();
        if (gatt != null) {
            // gatt is cleared, so later writes return false until connect is called again.
            gatt.close();
            gatt = null;
        }
    }
}
