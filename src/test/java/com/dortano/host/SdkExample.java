/*
 * Walks through the SDK in the order a host app uses it and prints each result. It starts a
 * backend on the port of the dortano.cloud property (8801 by default) and builds a WL_WEIXIN rig
 * with a bonded classic meter holding seven readings. It then searches, connects, reads the
 * current result and reads the history. Each step waits on its callback before the next starts,
 * and the rig and the cloud are closed at the end.
 */
package com.dortano.host;

import static com.dortano.MeterRig.waitFor;

import com.callevel.backend.Backend;
import com.dortano.Impl.SC_BlueToothSearchCallBack;
import com.dortano.Impl.SC_CurrentDataCallBack;
import com.dortano.MeterRig;
import com.dortano.domain.BloodSugarData;
import com.dortano.domain.BlueToothInfo;
import com.dortano.handler.SN_MainHandler;
import com.dortano.protocols.ProtocolVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.BindException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's example under Robolectric as the host, with the meter and cloud stand-ins: initialise,
 * find and connect the meter, read the current result and the history, and print them. Not part of
 * the test run; started by the README's command (mvn -B test -Dtest=SdkExample).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void run() throws Exception {
        Backend cloud = new Backend(new File("stubs/backend/seed.txt"));
        try {
            // The second port is 0. A BindException means the port is taken, and the run goes on
            // against whatever already listens there.
            cloud.start(URI.create(System.getProperty("dortano.cloud", "http://localhost:8801")).getPort(), 0);
        } catch (BindException e) {
            System.out.println("using the backend stand-in that is already running");
        }
        MeterRig rig = new MeterRig(ProtocolVersion.WL_WEIXIN);
        SN_MainHandler sdk = rig.sdk;
        rig.classicMeter("00:15:83:00:00:01", "WL_WEIXIN", true);
        // Seven readings, which classicHistoryPagesAndMeterCommands shows fill two history pages.
        for (double mmol : new double[]{5.8, 6.3, 7.1, 4.9, 8.2, 6.0, 5.5}) {
            rig.meter.measure(mmol, 24.0);
        }

        List<BlueToothInfo> found = new ArrayList<>();
        sdk.searchBlueToothDevice((SC_BlueToothSearchCallBack<BlueToothInfo>) info -> {
            found.add(info);
            System.out.println("found " + info.getName() + " " + info.getAddress());
        });
        waitFor(sdk::isSearching);
        rig.discoverClassic();
        waitFor(() -> !found.isEmpty());

        List<Integer> feedback = new ArrayList<>();
        sdk.connectBlueTooth(rig.device, false, code -> {
            feedback.add(code);
            System.out.println("connect feedback " + code + (code == 16 ? " (connected)" : ""));
        });
        // Reading waits for both feedback 16 and the meter's initialisation.
        waitFor(() -> feedback.contains(16) && rig.meter.isInitialised());

        List<BloodSugarData> current = new ArrayList<>();
        sdk.readCurrentTestData(new SC_CurrentDataCallBack<BloodSugarData>() {
            @Override
            public void onReceiveSucess(BloodSugarData data) {
                current.add(data);
                System.out.println("current result: " + data + ", " + data.getTemperature() + " °C");
            }

            // Left empty because only the current result is wanted here.
            @Override
            public void onStatusChange(int status) {
            }

            @Override
            public void onReceiveSyncData(BloodSugarData data) {
            }
        });
        waitFor(() -> !current.isEmpty());

        List<Integer> pages = new ArrayList<>();
        sdk.readHistoryDatas((data, page, total) -> {
            pages.add(page);
            System.out.println("history page " + page + " of " + total);
            for (BloodSugarData d : data) {
                System.out.println("  " + d);
            }
        });
        // Page 2 is the last page for seven readings, so the run ends once it arrives.
        waitFor(() -> pages.contains(2));
        rig.close();
        cloud.stop();
    }
}
