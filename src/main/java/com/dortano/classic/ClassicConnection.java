/*
 * Runs a classic Bluetooth serial link to a meter in steps: pair waits for a bond and then
 * connects, connect opens the RFCOMM socket on its own thread, and the caller then calls
 * onConnected and startReading. startReading starts a reader that feeds ReceiveCommand, the
 * receive pump, and a writer that drains SendCommand. All outcomes go out as DeviceEventHandler
 * codes.
 */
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
import com.dortano.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The RFCOMM (serial port) link to a classic meter. pair bonds first and connects once bonded
 * (a failed bond -> 4106); connect opens the socket on a thread (-> 4102, failure -> 4101);
 * startReading feeds what arrives to ReceiveCommand, runs its pump and writes out what SendCommand
 * queues. The link going down, dropped or disconnected, -> 4104; close ends it silently.
 */
@SuppressLint("MissingPermission")
public class ClassicConnection {
    /**
     * The standard Serial Port Profile UUID, used to open the RFCOMM channel to the meter.
     */
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final Context context;
    private final BluetoothAdapter adapter;
    /**
     * Set only after a connect succeeds and cleared only by release; volatile because the connect,
     * reader and caller threads all read it.
     */
    private volatile BluetoothSocket socket;
    private BluetoothDevice pairing;
    /**
     * Set by close so the reader's exit does not report a drop; disconnect leaves it false, so
     * 4104 is still sent then.
     */
    private volatile boolean closed;
    private Thread reader, writer, pump;
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Bond broadcasts for other devices, or arriving when no pairing is pending, are
            // ignored.
            if (pairing == null || device == null || !pairing.getAddress().equals(device.getAddress())) {
                return;
            }
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            // Only the final states act; BOND_BONDING, sent while the bond is in progress, passes
            // through with the receiver still registered.
            if (state == BluetoothDevice.BOND_BONDED || state == BluetoothDevice.BOND_NONE) {
                stopPairing();
                if (state == BluetoothDevice.BOND_BONDED) {
                    connect(device);
                } else {
                    DeviceEventHandler.sendMessage(4106);
                }
            }
        }
    };

    public ClassicConnection(Context context, BluetoothAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    public void pair(BluetoothDevice device) {
        // The receiver is registered only when no pairing is pending, so pairing again before the
        // first ends does not register it twice.
        if (pairing == null) {
            context.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        }
        pairing = device;
        // createBond returns false when the bond cannot start, e.g. when one is already in
        // progress; the pairing ends at once with 4106.
        if (!device.createBond()) {
            stopPairing();
            DeviceEventHandler.sendMessage(4106);
        }
    }

    private void stopPairing() {
        if (pairing != null) {
            pairing = null;
            // pairing is cleared before unregistering, and the check above makes a second call do
            // nothing, so the receiver is never unregistered twice.
            context.unregisterReceiver(bondReceiver);
        }
    }

    public void connect(final BluetoothDevice device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Discovery is cancelled first because it slows a new connection down.
                    adapter.cancelDiscovery();
                    BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    // connect blocks until the link is up or fails, which is why it runs on its
                    // own thread.
                    s.connect();
                    // The socket is published only after connect succeeds, so startReading never
                    // gets a half-open socket.
                    socket = s;
                    DeviceEventHandler.sendMessage(4102);
                } catch (IOException e) {
                    LogUtil.log("ClassicConnection", "connect: " + e);
                    DeviceEventHandler.sendMessage(4101);
                }
            }
        }).start();
    }

    public void onConnected() {
        // 4105 is sent only when the caller calls this; the connect thread itself sends only 4102
        // or 4101.
        DeviceEventHandler.sendMessage(4105);
    }

    public void startReading() {
        final BluetoothSocket s = socket;
        if (s == null) {
            // Without a connected socket nothing starts.
            return;
        }
        // Cleared so a drop on this new session is reported, even after an earlier close.
        closed = false;
        SendCommand.sendStart = SendCommand.sendPointer;
        pump = ReceiveCommand.startPump();
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[256];
                try {
                    InputStream in = s.getInputStream();
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        ReceiveCommand.receive(buf, n, null);
                    }
                    // End of stream is thrown as an error, so a clean end and a broken link share
                    // the same release and 4104 path.
                    throw new IOException("stream ended");
                } catch (IOException e) {
                    // Release happens before the report, so socket is already null when 4104 is
                    // handled.
                    release(s);
                    if (!closed) {
                        DeviceEventHandler.sendMessage(4104);
                    }
                }
            }
        });
        writer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = s.getOutputStream();
                    while (!Thread.currentThread().isInterrupted()) {
                        // Up to 256 bytes per write; when nothing is queued it sleeps 20 ms before
                        // asking again.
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
            }
        });
        reader.start();
        writer.start();
    }

    public void disconnect() {
        if (writer != null) {
            // The reader gets no interrupt; it ends when release below closes the socket its read
            // is waiting on.
            writer.interrupt();
        }
        if (pump != null) {
            ReceiveCommand.stop();
            pump = null;
        }
        release(socket);
    }

    /** Closes this socket if it is still the link's; its reader then ends. */
    private synchronized void release(BluetoothSocket s) {
        // Only the socket the link still holds is closed, so the reader of an old socket cannot
        // clear a newer one. synchronized makes the reader and disconnect close it once between
        // them.
        if (s != null && s == socket) {
            socket = null;
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void close() {
        // closed is set before disconnect, so the reader's exit that follows sends no 4104; a
        // pending pairing is dropped as well.
        closed = true;
        disconnect();
        stopPairing();
    }
}
