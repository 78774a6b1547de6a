package com.dortano.classic;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dortano.comm.ReceiveCommand;
import com.dortano.comm.SendCommand;
import com.dortano.handler.DeviceEventHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The RFCOMM (serial port) link to a classic meter. pair bonds first and connects once bonded
 * (a failed bond -> 4106); connect opens the socket on a thread (-> 4102, failure -> 4101);
 * startReading feeds what arrives to ReceiveCommand, runs its pump and writes out what SendCommand
 * queues. A read that fails while connected is a drop -> 4104.
 */
@SuppressLint("MissingPermission")
public class ClassicConnection {
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final Context context;
    private final BluetoothAdapter adapter;
    private volatile BluetoothSocket socket;
    private BluetoothDevice pairing;
    private Thread reader, writer, pump;
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (pairing == null || device == null || !pairing.getAddress().equals(device.getAddress())) {
                return;
            }
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            if (state == BluetoothDevice.BOND_BONDED) {
                pairing = null;
                connect(device);
            } else if (state == BluetoothDevice.BOND_NONE) {
                pairing = null;
                DeviceEventHandler.sendMessage(4106);
            }
        }
    };

    public ClassicConnection(Context context, BluetoothAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
        context.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    public void pair(BluetoothDevice device) {
        pairing = device;
        if (!device.createBond()) {
            pairing = null;
            DeviceEventHandler.sendMessage(4106);
        }
    }

    public void connect(final BluetoothDevice device) {
        new Thread(() -> {
            try {
                adapter.cancelDiscovery();
                BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                s.connect();
                socket = s;
                DeviceEventHandler.sendMessage(4102);
            } catch (IOException e) {
                DeviceEventHandler.sendMessage(4101);
            }
        }).start();
    }

    public void onConnected() {
        DeviceEventHandler.sendMessage(4105);
    }

    public void startReading() {
        final BluetoothSocket s = socket;
        if (s == null) {
            return;
        }
        SendCommand.sendStart = SendCommand.sendPointer;
        pump = new Thread(ReceiveCommand::start);
        pump.start();
        reader = new Thread(() -> {
            byte[] buf = new byte[256];
            try {
                InputStream in = s.getInputStream();
                for (int n; (n = in.read(buf)) > 0; ) {
                    ReceiveCommand.receive(buf, n, null);
                }
                throw new IOException("stream ended");
            } catch (IOException e) {
                if (socket == s) {
                    DeviceEventHandler.sendMessage(4104);
                }
            }
        });
        writer = new Thread(() -> {
            try {
                OutputStream out = s.getOutputStream();
                while (!Thread.currentThread().isInterrupted()) {
                    byte[] next = SendCommand.takeQueued(256);
                    if (next.length > 0) {
                        out.write(next);
                        out.flush();
                    } else {
                        Thread.sleep(20);
                    }
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        reader.start();
        writer.start();
    }

    public void disconnect() {
        BluetoothSocket s = socket;
        socket = null;
        if (writer != null) {
            writer.interrupt();
        }
        if (pump != null) {
            ReceiveCommand.stop();
            pump = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void close() {
        disconnect();
        try {
            context.unregisterReceiver(bondReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }
}
