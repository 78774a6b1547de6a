/*
 * Drives each public job of SN_MainHandler end to end under Robolectric. Each test builds a
 * MeterRig for one protocol, gives it a classic or BLE meter, calls one SDK method, and then polls
 * with waitFor until a callback list fills or the rig reports a state. After that it asserts on
 * the values. setUp replaces the backend from the seed before every test, so cloud readings and
 * the stored token start empty. The three lists record callback output in arrival order. JUnit
 * makes a new instance per test, so the lists never carry over.
 */
package com.dortano;

import static com.dortano.MeterRig.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;

import com.callevel.safelight.AppTestSupport;
import com.dortano.Impl.SC_BlueToothSearchCallBack;
import com.dortano.Impl.SC_CurrentDataCallBack;
import com.dortano.bluetoothle.SN_BluetoothLeService;
import com.dortano.config.DeviceConfig;
import com.dortano.core.CoreMessenger;
import com.dortano.domain.BloodSugarData;
import com.dortano.domain.BlueToothInfo;
import com.dortano.exception.SdkInitException;
import com.dortano.handler.SN_MainHandler;
import com.dortano.protocols.ProtocolVersion;
import com.dortano.utils.TickTimer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The SDK's jobs from SN_MainHandler, against the meter stand-in on Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    /**
     * Stays null until a test builds its own rig; tests that fail earlier skip the close in
     * tearDown.
     */
    private MeterRig rig;
    /**
     * Feedback codes from connectBlueTooth: 16 is what every connect waits for, and 17 is the
     * timeout code in bleConnectTimesOutWithFeedback17.
     */
    private final List<Integer> feedback = new ArrayList<>();
    /**
     * Both the current-result and the sync callbacks add here, so one count covers readings of
     * either kind.
     */
    private final List<BloodSugarData> current = new ArrayList<>();
    /**
     * Status codes in arrival order; shutdownReportsTheMeterState expects exactly 5 then 4.
     */
    private final List<Integer> status = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Stops any backend left by the previous test, including one a test stopped itself, and
        // evicts pooled connections before starting a new one.
        AppTestSupport.freshBackend();
    }

    @After
    public void tearDown() {
        if (rig != null) {
            rig.close();
        }
    }

    /**
     * One callback feeding current and status, shared by readCurrentTestData and
     * registerReceiveBloodSugarData.
     */
    private SC_CurrentDataCallBack<BloodSugarData> readings() {
        return new SC_CurrentDataCallBack<BloodSugarData>() {
            @Override
            public void onReceiveSucess(BloodSugarData data) {
                current.add(data);
            }

            @Override
            public void onStatusChange(int s) {
                status.add(s);
            }

            @Override
            public void onReceiveSyncData(BloodSugarData data) {
                current.add(data);
            }
        };
    }

    /**
     * The third argument true gives a bonded meter, so no pairing step happens. The 00:15:83
     * prefix is one that parseMacAddress maps to WL_WEIXIN.
     */
    private void connectClassic(ProtocolVersion v, String protocol) {
        rig = new MeterRig(v);
        rig.classicMeter("00:15:83:00:00:01", protocol, true);
        rig.sdk.connectBlueTooth(rig.device, false, feedback::add);
        // isConnected is asserted only after feedback 16 arrives, not straight after the connect
        // call.
        waitFor(() -> feedback.contains(16));
        assertTrue(rig.sdk.isConnected());
    }

    @Test
    public void initSdkReadsTheManifestKeysAndRefusesAMissingServiceEntry() {
        // The keys and BLE state are checked straight after the rig is built, with no initSDK call
        // by the test itself.
        rig = new MeterRig(ProtocolVersion.TRIVIDIA_BLE);
        assertEquals("safelight-demo-access", DeviceConfig.accessKey);
        assertEquals("safelight-demo-secret", DeviceConfig.secretKey);
        assertTrue(SN_MainHandler.isBleState());
        rig.sdk.close();
        // initSDK given only the app settles on WL_WEIXIN and not BLE, which is the same protocol
        // parseMacAddress falls back to.
        rig.sdk.initSDK(rig.app);
        assertEquals(ProtocolVersion.WL_WEIXIN, DeviceConfig.protocolVersion);
        assertFalse(SN_MainHandler.isBleState());
        rig.sdk.close();
        // TRIVIDIA_BLE with false still leaves BLE state off, so here the flag, not the protocol,
        // decides it.
        rig.sdk.initSDK(rig.app, ProtocolVersion.TRIVIDIA_BLE, false);
        assertFalse(SN_MainHandler.isBleState());
        rig.sdk.close();
        // With SN_BluetoothLeService removed from the package manager, the next initSDK must throw
        // SdkInitException; close runs before each re-init.
        shadowOf(rig.app.getPackageManager()).removeService(new ComponentName(rig.app, SN_BluetoothLeService.class));
        try {
            rig.sdk.initSDK(rig.app);
            fail("initialised without the service entry");
        } catch (SdkInitException expected) {
        }
    }

    @Test
    public void searchReportsTheMeterWhileSearching() {
        rig = new MeterRig(ProtocolVersion.WL_WEIXIN);
        rig.classicMeter("00:15:83:00:00:01", "WL_WEIXIN", true);
        List<BlueToothInfo> found = new ArrayList<>();
        // The cast gives found::add the search callback type.
        rig.sdk.searchBlueToothDevice((SC_BlueToothSearchCallBack<BlueToothInfo>) found::add);
        // Discovery is fed only once the SDK reports it is searching, so the found device is not
        // sent before the search exists.
        waitFor(() -> rig.sdk.isSearching());
        rig.discoverClassic();
        waitFor(() -> found.size() == 1);
        assertEquals("00:15:83:00:00:01", found.get(0).getAddress());
        // Connection state 1 while searching; stopSearch must return the SDK to idle.
        assertEquals(1, rig.lastConnectionState());
        rig.sdk.stopSearch();
        assertTrue(rig.sdk.isIdleState());
    }

    @Test
    public void classicFramedMeterConnectsAndReadsTheCurrentResult() {
        connectClassic(ProtocolVersion.WL_WEIXIN, "WL_WEIXIN");
        waitFor(() -> rig.meter.isInitialised());
        // 6.4 mmol at 23.5 °C, compared as floats within 0.001, and the first status change must
        // be 3.
        rig.meter.measure(6.4, 23.5);
        rig.sdk.readCurrentTestData(readings());
        waitFor(() -> current.size() == 1);
        assertEquals(6.4f, current.get(0).getBloodSugarValue(), 0.001);
        assertEquals(23.5f, current.get(0).getTemperature(), 0.001);
        assertEquals(Integer.valueOf(3), status.get(0));
    }

    @Test
    public void aMeterConnectedWhileTheCloudIsAwayIsAnsweredWhenTheNetworkComesBack() throws Exception {
        // With the backend down, the current result is held back: after 500 ms and an idled looper
        // nothing has arrived. A new backend plus a connectivity broadcast then releases it.
        AppTestSupport.backend.stop();
        connectClassic(ProtocolVersion.WL_WEIXIN, "WL_WEIXIN");
        rig.meter.measure(6.2, 24.0);
        rig.sdk.readCurrentTestData(readings());
        // A fixed sleep rather than waitFor, because the check is for the absence of a result.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue(current.isEmpty());
        AppTestSupport.freshBackend();
        rig.app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(() -> current.size() == 1);
        assertEquals(6.2f, current.get(0).getBloodSugarValue(), 0.001);
    }

    @Test
    public void classicHistoryPagesAndMeterCommands() {
        connectClassic(ProtocolVersion.WL_WEIXIN, "WL_WEIXIN");
        waitFor(() -> rig.meter.isInitialised() && CoreMessenger.isConnected());
        // Seven readings from 5.0 to 5.6. The second page reports page 2 of 2, so seven records
        // span two pages, and index 6 holding 5.6 shows the measuring order is kept.
        for (int i = 0; i < 7; i++) {
            rig.meter.measure(5 + i / 10.0, 24.0);
        }
        List<int[]> pages = new ArrayList<>();
        List<BloodSugarData> history = new ArrayList<>();
        rig.sdk.readHistoryDatas((data, page, total) -> {
            history.addAll(data);
            pages.add(new int[]{page, total});
        });
        // historyCallBack returning to null marks the end of the history job, so the clock command
        // does not start while that job is still open.
        waitFor(() -> pages.size() == 2 && SN_MainHandler.historyCallBack == null);
        assertEquals(2, pages.get(1)[0]);
        assertEquals(2, pages.get(1)[1]);
        assertEquals(7, history.size());
        assertEquals(5.6f, history.get(6).getBloodSugarValue(), 0.001);

        // Calendar.set with minutes leaves the seconds and milliseconds of now; only the month and
        // the day are compared.
        Calendar june = Calendar.getInstance();
        june.set(2026, Calendar.JUNE, 12, 9, 30);
        List<Date> set = new ArrayList<>();
        rig.sdk.setMCTime(june.getTime(), set::add);
        waitFor(() -> set.size() == 1);
        assertEquals(Calendar.JUNE, set.get(0).getMonth());
        assertEquals(12, set.get(0).getDate());
        assertEquals(Calendar.JUNE, rig.meter.clock().get(Calendar.MONTH));

        List<Byte> code = new ArrayList<>();
        // The meter must echo code 0x23 back through the callback.
        rig.sdk.modifyCode((byte) 0x23, code::add);
        waitFor(() -> code.size() == 1);
        assertEquals(Byte.valueOf((byte) 0x23), code.get(0));

        List<Integer> cleared = new ArrayList<>();
        // clearHistory reports 1, and the meter's store must be empty afterwards.
        rig.sdk.clearHistory(cleared::add);
        waitFor(() -> cleared.size() == 1);
        assertEquals(Integer.valueOf(1), cleared.get(0));
        assertTrue(rig.meter.stored().isEmpty());
    }

    @Test
    public void syncRecordsAreAcknowledgedAndErrorsBroadcast() {
        connectClassic(ProtocolVersion.WL_WEIXIN, "WL_WEIXIN");
        waitFor(() -> rig.meter.isInitialised());
        // measure returns the record; its number lands in acknowledged once the SDK answers the
        // pushed sync.
        rig.sdk.registerReceiveBloodSugarData(readings());
        int number = rig.meter.measure(7.7, 24.0).number;
        rig.meter.pushSync();
        waitFor(() -> rig.meter.acknowledged.contains(number));
        assertEquals(7.7f, current.get(0).getBloodSugarValue(), 0.001);

        // Error 3 is broadcast and the link stays up; error 16 is broadcast and the SDK then drops
        // to idle.
        rig.meter.error(3);
        waitFor(() -> rig.last(SN_MainHandler.ACTION_SN_ERROR_STATE, SN_MainHandler.EXTRA_ERROR_STATUS) == 3);
        assertTrue(rig.sdk.isConnected());
        rig.meter.error(16);
        waitFor(() -> rig.last(SN_MainHandler.ACTION_SN_ERROR_STATE, SN_MainHandler.EXTRA_ERROR_STATUS) == 16);
        waitFor(() -> rig.sdk.isIdleState());
    }

    @Test
    public void shutdownReportsTheMeterState() {
        connectClassic(ProtocolVersion.WL_WEIXIN, "WL_WEIXIN");
        waitFor(() -> rig.meter.isInitialised());
        rig.sdk.registerReceiveBloodSugarData(readings());
        // The MC-state broadcast must carry 254, the statuses must be exactly 5 then 4, and the
        // meter must be off.
        rig.sdk.shutDownMC();
        waitFor(() -> rig.last(SN_MainHandler.ACTION_SN_MC_STATE, SN_MainHandler.EXTRA_MC_STATUS) == 254);
        assertEquals(List.of(5, 4), status);
        assertTrue(!rig.meter.isOn());
    }

    @Test
    public void unbondedMeterIsPairedThenConnected() {
        rig = new MeterRig(ProtocolVersion.WL_WEIXIN);
        // false makes the meter unbonded, so the connect waits at state 2 until the bond
        // completes. It then gives feedback 16 and state 4.
        rig.classicMeter("00:15:83:00:00:02", "WL_WEIXIN", false);
        rig.sdk.connectBlueTooth(rig.device, false, feedback::add);
        waitFor(() -> rig.lastConnectionState() == 2);
        rig.bond(BluetoothDevice.BOND_BONDED);
        waitFor(() -> feedback.contains(16));
        assertEquals(4, rig.lastConnectionState());
    }

    @Test
    public void anUnexpectedDropReconnectsAndAUserDisconnectDoesNot() throws Exception {
        connectClassic(ProtocolVersion.WL_WEIXIN, "WL_WEIXIN");
        // An unexpected drop goes idle and reconnects within 5 rig seconds. After
        // disconnectDevice, 10 rig seconds pass with no reconnect.
        rig.dropClassic();
        waitFor(() -> rig.sdk.isIdleState());
        rig.seconds(5);
        waitFor(() -> rig.sdk.isConnected());

        rig.sdk.disconnectDevice();
        waitFor(() -> rig.sdk.isIdleState());
        rig.seconds(10);
        assertTrue(rig.sdk.isIdleState());
    }

    @Test
    public void trividiaBleReportsMeasurementsAndStoredRecords() {
        rig = new MeterRig(ProtocolVersion.TRIVIDIA_BLE);
        rig.bleMeter("C8:FD:19:00:00:01", "TRIVIDIA_BLE");
        List<BlueToothInfo> found = new ArrayList<>();
        rig.sdk.searchBlueToothDevice((SC_BlueToothSearchCallBack<BlueToothInfo>) found::add);
        waitFor(() -> rig.sdk.isSearching());
        rig.advertise();
        waitFor(() -> found.size() == 1);
        assertTrue(found.get(0).isBle());
        // Ten seconds of looper time with no stopSearch call must end the search on its own.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(rig.sdk.isIdleState());

        // The BLE connect uses the overload without the boolean.
        rig.sdk.connectBlueTooth(rig.device, feedback::add);
        waitFor(() -> feedback.contains(16));
        rig.sdk.registerReceiveBloodSugarData(readings());
        rig.meter.measure(5.5, 24.0);
        rig.meter.measure(8.1, 24.0);
        waitFor(() -> current.size() == 2);
        assertEquals(8.1f, current.get(1).getBloodSugarValue(), 0.001);
        // The upload body must contain "value":8.1, so the second reading also reached the cloud.
        waitFor(() -> String.join("", AppTestSupport.backend.cloudReadings).contains("\"value\":8.1"));

        List<BloodSugarData> records = new ArrayList<>();
        // A history callback is registered before each record request. All records give 2, the
        // first record is 5.5 and the last is 8.1.
        rig.sdk.readHistoryDatas((data, page, total) -> records.addAll(data));
        rig.sdk.requestAllRecord();
        waitFor(() -> records.size() == 2);
        rig.sdk.readHistoryDatas((data, page, total) -> records.addAll(data));
        rig.sdk.requestFirstRecord();
        waitFor(() -> records.size() == 3);
        assertEquals(5.5f, records.get(2).getBloodSugarValue(), 0.001);
        rig.sdk.readHistoryDatas((data, page, total) -> records.addAll(data));
        rig.sdk.requestLastRecord();
        waitFor(() -> records.size() == 4);
        assertEquals(8.1f, records.get(3).getBloodSugarValue(), 0.001);
    }

    @Test
    public void wl1BleSpeaksPlainFramesAndOpensTheCloudSession() {
        rig = new MeterRig(ProtocolVersion.WL_1);
        // AA:BB:CC matches no maker prefix, so parseMacAddress would give WL_WEIXIN; WL_1 comes
        // from the rig's argument.
        rig.bleMeter("AA:BB:CC:00:00:01", "WL_1");
        rig.sdk.connectBlueTooth(rig.device, feedback::add);
        waitFor(() -> feedback.contains(16));
        rig.meter.measure(4.2, 24.0);
        rig.sdk.readCurrentTestData(readings());
        waitFor(() -> current.size() == 1);
        assertEquals(4.2f, current.get(0).getBloodSugarValue(), 0.001);
        // The cloud session must open after a WL_1 reading.
        waitFor(CoreMessenger::isConnected);
    }

    @Test
    public void weixinBleHistoryComesOneRecordAFrame() {
        rig = new MeterRig(ProtocolVersion.WL_WEIXIN_BLE);
        rig.bleMeter("88:1B:99:00:00:01", "WL_WEIXIN_BLE");
        rig.sdk.connectBlueTooth(rig.device, feedback::add);
        waitFor(() -> feedback.contains(16) && rig.meter.isInitialised());
        rig.meter.measure(6.0, 24.0);
        rig.meter.measure(6.1, 24.0);
        List<int[]> pages = new ArrayList<>();
        // Two records come as two pages of one record each, so the last page is {1 record, page 2,
        // total 2}.
        rig.sdk.readHistoryDatas((data, page, total) -> pages.add(new int[]{data.size(), page, total}));
        waitFor(() -> pages.size() == 2);
        assertArrayEquals(new int[]{1, 2, 2}, pages.get(1));
    }

    @Test
    public void bleConnectTimesOutWithFeedback17() {
        rig = new MeterRig(ProtocolVersion.TRIVIDIA_BLE);
        // Only a device object is taken here; no meter is set up at this address, so the connect
        // cannot finish.
        rig.device = rig.adapter.getRemoteDevice("C8:FD:19:00:00:09");
        rig.sdk.connectBlueTooth(rig.device, feedback::add);
        waitFor(() -> rig.sdk.isConnecting());
        // No feedback at 15 seconds, but 17 by 16 seconds: the timeout falls between the two.
        rig.seconds(15);
        assertTrue(feedback.isEmpty());
        rig.seconds(1);
        waitFor(() -> feedback.contains(17));
        assertTrue(rig.sdk.isIdleState());
    }

    @Test
    public void readingsReachTheCloudAndTheTimerOrTheNetworkComingBackRetriesWhatFailed() throws Exception {
        // The first reading must reach the cloud. Two failed uploads then test the two retry
        // paths: ticks of activeTimer, and the connectivity broadcast.
        connectClassic(ProtocolVersion.WL_WEIXIN, "WL_WEIXIN");
        waitFor(() -> CoreMessenger.isConnected());
        rig.meter.measure(6.6, 24.0);
        rig.sdk.readCurrentTestData(readings());
        waitFor(() -> AppTestSupport.backend.cloudReadings.size() == 1);
        assertTrue(AppTestSupport.backend.cloudReadings.get(0).contains("6.6"));

        AppTestSupport.backend.stop();
        rig.sdk.readCurrentTestData(readings());
        // The reading still reaches the callback while the cloud is down; only the upload fails,
        // and CoreMessenger disconnects.
        waitFor(() -> current.size() == 2 && !CoreMessenger.isConnected());
        AppTestSupport.freshBackend();
        rig.tick("activeTimer", 10);
        // The new backend starts empty, so a size of 1 is exactly the retried reading.
        waitFor(() -> AppTestSupport.backend.cloudReadings.size() == 1);

        AppTestSupport.backend.stop();
        rig.sdk.readCurrentTestData(readings());
        waitFor(() -> current.size() == 3 && !CoreMessenger.isConnected());
        AppTestSupport.freshBackend();
        ((TickTimer) MeterRig.field(SN_MainHandler.class, null, "activeTimer")).reset(0);
        long sent = System.currentTimeMillis();
        rig.app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(() -> AppTestSupport.backend.cloudReadings.size() == 1);
        assertTrue("before the upload timer's turn", System.currentTimeMillis() - sent < 9000);
    }
}
