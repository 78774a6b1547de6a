package com.dortano;

import static com.dortano.MeterRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callevel.safelight.AppTestSupport;
import com.dortano.Impl.SC_BlueToothSearchCallBack;
import com.dortano.Impl.SC_CurrentDataCallBack;
import com.dortano.domain.BloodSugarData;
import com.dortano.domain.BlueToothInfo;
import com.dortano.protocols.ProtocolVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The SDK's jobs from SN_MainHandler, against the meter stand-in on Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    private MeterRig rig;
    private final List<Integer> feedback = new ArrayList<>();
    private final List<BloodSugarData> current = new ArrayList<>();
    private final List<Integer> status = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshBackend();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() {
        if (rig != null) {
            rig.close();
        }
    }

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

    private void connectClassic(ProtocolVersion v, String protocol) {
        rig = new MeterRig(v);
        rig.classicMeter("00:15:83:00:00:01", protocol, true);
        rig.sdk.connectBlueTooth(rig.device, false, feedback::add);
        waitFor(() -> feedback.contains(16));
        assertTrue(rig.sdk.isConnected());
    }

    @Test
    public void searchReportsTheMeterWhileSearching() {
        rig = new MeterRig(ProtocolVersion.WL_WEIXIN);
        rig.classicMeter("00:15:83:00:00:01", "WL_WEIXIN", true);
        List<BlueToothInfo> found = new ArrayList<>();
        rig.sdk.searchBlueToothDevice((SC_BlueToothSearchCallBack<BlueToothInfo>) found::add);
        waitFor(() -> rig.sdk.isSearching());
        rig.discoverClassic();
        waitFor(() -> found.size() == 1);
        assertEquals("00:15:83:00:00:01", found.get(0).getAddress());
        assertEquals(1, rig.lastConnectionState());
        rig.sdk.stopSearch();
        assertTrue(rig.sdk.isIdleState());
    }

    @Test
    public void classicFramedMeterConnectsAndReadsTheCurrentResult() {
        connectClassic(ProtocolVersion.WL_WEIXIN, "WL_WEIXIN");
        waitFor(() -> rig.meter.isInitialised());
        rig.meter.measure(6.4);
        rig.sdk.readCurrentTestData(readings());
        waitFor(() -> current.size() == 1);
        assertEquals(6.4f, current.get(0).getBloodSugarValue(), 0.001);
        assertEquals(Integer.valueOf(3), status.get(0));
    }
}
