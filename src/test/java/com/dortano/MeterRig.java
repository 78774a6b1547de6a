/*
 * Builds a Bluetooth rig around the SDK's SN_MainHandler: the constructor wipes the SDK's static
 * state, grants permissions, enables Robolectric's adapter, starts recording SDK broadcasts and
 * calls initSDK. classicMeter or bleMeter then creates a GlucoseMeter and a daemon thread that
 * waits for the SDK to open a socket or GATT connection and wires the meter to it, so bytes the
 * meter emits reach the phone and bytes the phone writes reach meter.fromPhone. Tests drive the
 * rest with discoverClassic, bond, advertise and tick, wait with waitFor, and call close to stop
 * the wiring loop and the sender thread.
 */
package com.dortano;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.dortano.bluetoothle.SN_BluetoothLeConnection;
import com.dortano.comm.BleSender;
import com.dortano.comm.ProtobufCommand;
import com.dortano.comm.ProtobufState;
import com.dortano.comm.ReceiveCommand;
import com.dortano.comm.ReceiveState;
import com.dortano.comm.SendCommand;
import com.dortano.config.DeviceConfig;
import com.dortano.core.CoreMessenger;
import com.dortano.handler.ConnectionState;
import com.dortano.handler.SN_MainHandler;
import com.dortano.protocols.ProtocolVersion;
import com.dortano.utils.TickTimer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import standin.meter.GlucoseMeter;

/**
 * Puts the SDK and the meter stand-in on Robolectric's Bluetooth: the meter's RFCOMM streams are the
 * socket's pipes, its GATT side answers the phone's characteristic writes with notifications.
 * Collects the SDK's broadcasts.
 */
public class MeterRig {
    public final Application app = RuntimeEnvironment.getApplication();
    public final SN_MainHandler sdk;
    public final BluetoothAdapter adapter;
    /**
     * Filled by the receiver registered in the constructor, which runs on the main thread, so
     * entries appear only when the main looper runs.
     */
    public final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Set by the latest classicMeter or bleMeter call.
     */
    public GlucoseMeter meter;
    public BluetoothDevice device;
    /**
     * A single thread keeps the meter's replies in order and off the thread that produced them.
     */
    private final ExecutorService toPhone = Executors.newSingleThreadExecutor();
    /**
     * Input feeder of the wired socket; written by the wiring thread and used by sender tasks and
     * dropClassic, hence volatile; null while no socket is wired.
     */
    private volatile OutputStream feeder;
    /**
     * Set by close to let the classic wiring loop exit.
     */
    private volatile boolean closing;

    public MeterRig(ProtocolVersion version) {
        // Static state is cleared before the SDK handle is fetched, so nothing from an earlier
        // test's connection carries over.
        freshProcess();
        sdk = SN_MainHandler.getBlueToothInstance();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, "android.permission.READ_PRIVILEGED_PHONE_STATE",
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        IntentFilter filter = new IntentFilter(SN_MainHandler.ACTION_SN_CONNECTION_STATE_CHANGED);
        filter.addAction(SN_MainHandler.ACTION_SN_MC_STATE);
        filter.addAction(SN_MainHandler.ACTION_SN_ERROR_STATE);
        // The receiver is registered before initSDK so broadcasts sent during initialisation are
        // recorded too.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        sdk.initSDK(app, version);
    }

    /** The last value broadcast under this action's extra, or -1. */
    public int last(String action, String extra) {
        // Searches from the newest intent back, so only the latest broadcast of the action counts;
        // -1 also comes back when that intent lacks the extra, as getIntExtra's default.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i).getIntExtra(extra, -1);
            }
        }
        return -1;
    }

    public int lastConnectionState() {
        return last(SN_MainHandler.ACTION_SN_CONNECTION_STATE_CHANGED, SN_MainHandler.EXTRA_CONNECT_STATUS);
    }

    /**
     * A classic meter: its RFCOMM streams are wired to each socket the SDK creates, and end when
     * the SDK closes that socket, as a real socket's streams do.
     */
    public BluetoothDevice classicMeter(String address, String protocol, boolean bonded) {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("SN Meter");
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        // Makes the shadow's createBond report success, whatever bond state was set above.
        shadowOf(device).setCreatedBond(true);
        meter = new GlucoseMeter(protocol, (characteristic, data) -> {
            // Checking isShutdown keeps output after close away from execute, which rejects tasks
            // on a shut executor.
            if (!toPhone.isShutdown()) {
                toPhone.execute(() -> {
                    try {
                        // Write failures, such as a feeder closed when the link dropped, are
                        // swallowed.
                        feeder.write(data);
                        feeder.flush();
                    } catch (Exception ignored) {
                    }
                });
            }
        });
        Thread wiring = new Thread(() -> {
            BluetoothSocket wired = null;
            while (!closing) {
                // ShadowBluetoothDevice keeps the socket last created in a static field, read here
                // by reflection on each round.
                BluetoothSocket socket = (BluetoothSocket) field(ShadowBluetoothDevice.class, null, "bluetoothSocket");
                // Once the wired socket is no longer connected, closing the feeder ends the SDK's
                // input stream, as a real socket's would.
                if (wired != null && !wired.isConnected() && feeder != null) {
                    try {
                        feeder.close();
                    } catch (java.io.IOException ignored) {
                    }
                    feeder = null;
                }
                // A different socket object means the SDK connected again; each one is wired once,
                // and wired remembers which.
                if (socket != null && socket != wired) {
                    wired = socket;
                    feeder = shadowOf(socket).getInputStreamFeeder();
                    InputStream sink = shadowOf(socket).getOutputStreamSink();
                    // Hands each chunk the phone writes, up to 256 bytes, to the meter with no
                    // characteristic; the loop ends at end of stream or on any error.
                    new Thread(() -> {
                        byte[] buf = new byte[256];
                        try {
                            for (int n; (n = sink.read(buf)) > 0; ) {
                                meter.fromPhone(null, java.util.Arrays.copyOf(buf, n));
                            }
                        } catch (Exception ignored) {
                        }
                    }).start();
                    // Called after feeder is set, so anything the meter sends at this point has a
                    // stream to go to.
                    meter.connected();
                    // Resets the shadow's static state after wiring; wired still tells this socket
                    // apart from a later one.
                    ShadowBluetoothDevice.reset();
                }
                pause();
            }
        });
        // Daemon, so a wiring loop left running does not keep the JVM alive.
        wiring.setDaemon(true);
        wiring.start();
        return device;
    }

    /** Classic discovery finds the meter, as the phone's Bluetooth stack reports it. */
    public void discoverClassic() {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // Discovery is announced as started before the device is found; EXTRA_RSSI is a short
        // extra, hence the cast.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -55));
    }

    /** Pairing finished on the phone: the bond state broadcast the SDK waits for. */
    public void bond(int state) {
        // The shadow's bond state is set before the broadcast so a getBondState call made on
        // receipt agrees with it.
        shadowOf(device).setBondState(state);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    /** Ends the meter's side of the RFCOMM link, as when it goes out of range. */
    public void dropClassic() throws Exception {
        // The SDK's reads then see end of stream.
        feeder.close();
    }

    /** A BLE meter: it advertises to the SDK's scan and serves GATT once the SDK connects. */
    public BluetoothDevice bleMeter(String address, String protocol) {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("SN BLE Meter");
        // Only TRIVIDIA_BLE gets the UUIDs from GlucoseMeter; any other protocol gets the fee7
        // service with fec8 to notify and fec7 to write.
        boolean glucose = protocol.equals("TRIVIDIA_BLE");
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(glucose ? "00001808-0000-1000-8000-00805f9b34fb"
                : "0000fee7-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(glucose ? GlucoseMeter.MEASUREMENT
                : "0000fec8-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(glucose ? GlucoseMeter.RECORD_ACCESS
                : "0000fec7-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        // One-element arrays let the lambdas see values that the wiring thread fills in later.
        final BluetoothGattCallback[] sdkSide = new BluetoothGattCallback[1];
        final BluetoothGatt[] gatt = new BluetoothGatt[1];
        meter = new GlucoseMeter(protocol, (characteristic, data) -> {
            // Output with no characteristic, or for MEASUREMENT, goes out on the notify
            // characteristic; anything else on the write one.
            BluetoothGattCharacteristic c = characteristic == null || characteristic.equals(GlucoseMeter.MEASUREMENT) ? notify : write;
            // Split into pieces of at most 20 bytes, each delivered as its own change callback on
            // the calling thread: 45 bytes arrive as 20, 20 and 5.
            for (int i = 0; i < data.length; i += 20) {
                byte[] piece = new byte[Math.min(20, data.length - i)];
                System.arraycopy(data, i, piece, 0, piece.length);
                c.setValue(piece);
                sdkSide[0].onCharacteristicChanged(gatt[0], c);
            }
        });
        Thread wiring = new Thread(() -> {
            // Polls until the SDK's connection singleton exists and holds a gatt; field returns
            // null while the singleton is null, so the loop waits through both.
            while ((gatt[0] = (BluetoothGatt) field(SN_BluetoothLeConnection.getBlueToothBleConnection(), "gatt")) == null) {
                pause();
            }
            ShadowBluetoothGatt shadow = shadowOf(gatt[0]);
            sdkSide[0] = shadow.getGattCallback();
            // Characteristic writes now reach the meter, while connection and discovery events
            // pass through to the SDK; callbacks not overridden here fall to
            // BluetoothGattCallback's empty defaults.
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    sdkSide[0].onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    sdkSide[0].onServicesDiscovered(g, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    meter.fromPhone(c.getUuid().toString(), c.getValue());
                }
            });
            // The service is added before the connection is reported, so discovery after
            // connecting finds it; the meter learns of the link last.
            shadow.addDiscoverableService(service);
            shadow.notifyConnection(address);
            meter.connected();
        });
        wiring.setDaemon(true);
        wiring.start();
        return device;
    }

    /** The meter's advertisement reaches the SDK's running BLE scan. */
    public void advertise() {
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Every callback registered with the shadow scanner gets one result for the device,
            // with RSSI -60, no scan record and timestamp 0.
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
        }
    }

    /** Ticks the SDK's 1-second timer as if that many seconds went by. */
    public void seconds(int n) {
        tick("timer1s", n);
    }

    public void tick(String timer, int n) {
        // Reads the named static TickTimer from SN_MainHandler; the looper idles after each tick
        // so work a tick posts runs before the next.
        TickTimer t = (TickTimer) field(SN_MainHandler.class, null, timer);
        for (int i = 0; i < n; i++) {
            t.tick();
            ShadowLooper.idleMainLooper();
        }
    }

    public void close() {
        // Lets the classic wiring loop exit before the SDK closes its connection.
        closing = true;
        ShadowLooper.idleMainLooper();
        sdk.close();
        // shutdownNow drops queued writes and interrupts a running one; later meter output is
        // skipped by the isShutdown check.
        toPhone.shutdownNow();
    }

    /**
     * The SDK keeps its state in statics, which a new app process starts afresh: each test starts
     * from that state.
     */
    private static void freshProcess() {
        // Waits up to 3 s for each thread named ReceiveCommand to end before the statics it may
        // use are reset.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("ReceiveCommand")) {
                try {
                    t.join(3000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Object fields go back to null and the flags below to false, followed by the listed start
        // states, counters and config modes.
        for (String name : new String[]{"instance", "connectedDeviceAddress", "historyCallBack", "classicConnection",
                "bleConnection", "classicSearcher", "bleScanner"}) {
            set(SN_MainHandler.class, name, null);
        }
        for (String name : new String[]{"bleSupported", "autoConnect", "connectTimeoutPending", "reconnectPending",
                "autoSendEnabled", "isUploadBusy"}) {
            set(SN_MainHandler.class, name, false);
        }
        set(SN_MainHandler.class, "connectionState", ConnectionState.STATE_NON);
        set(ReceiveCommand.class, "state", ReceiveState.SYN_FE);
        set(ProtobufCommand.class, "state", ProtobufState.SYN_FE);
        set(ProtobufCommand.class, "count", 0);
        set(SendCommand.class, "sendStart", 0);
        set(SendCommand.class, "sendPointer", 0);
        set(CoreMessenger.class, "session", null);
        ((List<?>) field(CoreMessenger.class, null, "pending")).clear();
        set(BleSender.class, "records", null);
        set(SN_BluetoothLeConnection.class, "instance", null);
        DeviceConfig.uploadMode = 0;
        DeviceConfig.connectMode = 0;
    }

    /**
     * Static fields only, since null is passed as receiver; a misspelled or removed name raises
     * AssertionError and fails the test at once.
     */
    private static void set(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Object field(Object owner, String name) {
        // A null owner gives null, which lets bleMeter poll a singleton not created yet.
        return owner == null ? null : field(owner.getClass(), owner, name);
    }

    static Object field(Class<?> type, Object owner, String name) {
        try {
            // getDeclaredField finds only fields declared on type itself, not inherited ones;
            // owner is null for statics.
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void pause() {
        try {
            // Sleeps 5 ms between polling rounds; an interrupt becomes an unchecked exception.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until the condition holds; the meter answers from other threads. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 s of wall time; each round idles the main looper so broadcasts and
        // messages posted from the meter's threads are delivered, then sleeps 5 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            pause();
        }
    }
}
