/*
 * Feeds hand-built frames straight into the byte parsers and checks the messages
 * DeviceEventHandler posts, with no Bluetooth involved. setUp fixes the protocol to WL_WEIXIN and
 * installs a main-looper handler that keeps only message ids below 32768, which leaves out
 * TickTimer's 200 ms id. Frames are built in layers: meterFrame makes a 0x53 0x4E frame with its
 * sum, dataRequest wraps it in the 0xFE 0x01 header, and fromMeter feeds the bytes one at a time
 * and then idles the looper so posted messages are handled before the assertions.
 */
package com.dortano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dortano.comm.ProtobufCommand;
import com.dortano.comm.ReceiveCommand;
import com.dortano.config.DeviceConfig;
import com.dortano.domain.BloodSugarData;
import com.dortano.handler.DeviceEventHandler;
import com.dortano.handler.SN_MainHandler;
import com.dortano.proto.InitRequest;
import com.dortano.proto.SendDataRequest;
import com.dortano.protocols.ProtocolVersion;
import com.dortano.utils.HexUtil;
import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The framing, parsing and event rules the SDK's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    private final List<Message> events = new ArrayList<>();

    @Before
    public void setUp() {
        DeviceConfig.protocolVersion = ProtocolVersion.WL_WEIXIN;
        DeviceEventHandler.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what < 32768) {
                    // Copied, because the looper recycles the original Message after handleMessage
                    // returns.
                    events.add(Message.obtain(msg));
                }
            }
        });
    }

    /** A 0x53 0x4E frame from the meter: sync bytes, payload (its length first), 8-bit sum. */
    private static byte[] meterFrame(int... payload) {
        // Three bytes beyond the payload: two sync bytes and the sum. The sum covers only the
        // payload, so meterFrame(0x06, 0, 0x04, 0x09, 0, 0x23) ends in 0x36.
        byte[] f = new byte[payload.length + 3];
        f[0] = 0x53;
        f[1] = 0x4E;
        for (int i = 0; i < payload.length; i++) {
            f[i + 2] = (byte) payload[i];
        }
        f[f.length - 1] = HexUtil.checksum(f, 2, f.length - 1);
        return f;
    }

    /** The meter's data request carrying a frame, as the 0xFE 0x01 framing sends it. */
    private static byte[] dataRequest(byte[] frame) {
        byte[] request = new byte[frame.length + 10];
        // The whole request length sits in one byte. A 19-byte machine-id frame gives a 29-byte
        // request with 29 at index 3. The closing 0x12 and the frame length open the data field,
        // as in the protobuf body test.
        byte[] head = {(byte) 0xFE, 0x01, 0, (byte) request.length, 0x27, 0x12, 0, 7, 0x12, (byte) frame.length};
        System.arraycopy(head, 0, request, 0, head.length);
        System.arraycopy(frame, 0, request, head.length, frame.length);
        return request;
    }

    private static void fromMeter(byte[] frame) {
        for (byte b : dataRequest(frame)) {
            ProtobufCommand.feedByte(b);
        }
        ShadowLooper.idleMainLooper();
    }

    private static byte[] machineId(int first) {
        // Sixteen payload values, the first being 0x10. The event's "msgbuf" must hold {first, 2,
        // 3, 4, 5}.
        return meterFrame(0x10, 0, 0x04, 0x07, 0, 0, 0, 0, 0, 0, 0, first, 2, 3, 4, 5);
    }

    private Message last() {
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    @Test
    public void machineIdReplyBecomesItsEvent() {
        fromMeter(machineId(1));
        assertEquals(8201, last().what);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, last().getData().getByteArray("msgbuf"));
    }

    @Test
    public void aFrameWithAnEmptyBodyEndsAtItsHeader() {
        // A header declaring length 8 has no body, so the parser must not take the next frame's
        // bytes as its body.
        for (byte b : new byte[]{(byte) 0xFE, 0x01, 0, 8, 0x75, 0x31, 0, 1}) {
            ProtobufCommand.feedByte(b);
        }
        fromMeter(machineId(1));
        assertEquals(8201, last().what);
    }

    @Test
    public void moreThanTheRingHoldsWaitsForThePumpInsteadOfOverwriting() throws Exception {
        // The pump thread drains what receive buffers. It is stopped and joined so it does not
        // outlive the test.
        Thread pump = ReceiveCommand.startPump();
        byte[] stream = new byte[1120];
        for (int i = 0, n = dataRequest(machineId(0)).length; i < 4; i++) {
            System.arraycopy(dataRequest(machineId(i)), 0, stream, i * n, n);
        }
        for (int off = 0; off < stream.length; off += 280) {
            // 1120 bytes in four 280-byte chunks, of which only the first 116 hold the four
            // requests. The events must still come in order 0 to 3.
            ReceiveCommand.receive(Arrays.copyOfRange(stream, off, off + 280), 280, null);
        }
        MeterRig.waitFor(() -> events.size() == 4);
        ReceiveCommand.stop();
        pump.join();
        for (int i = 0; i < 4; i++) {
            assertEquals(i, events.get(i).getData().getByteArray("msgbuf")[0]);
        }
    }

    @Test
    public void badChecksumIsDropped() {
        byte[] frame = meterFrame(0x06, 0, 0x04, 0x09, 0, 0x23);
        // Raising the sum by one must produce no event at all.
        frame[frame.length - 1]++;
        fromMeter(frame);
        assertNull(last());
    }

    @Test
    public void currentResultOfEighteenBytesKeepsItsOutOfRangeFlag() {
        // An 18-byte payload must yield event 8198 with 35.0, 25.0 and code 1, the flag kept from
        // the meter.
        fromMeter(meterFrame(0x12, 0, 0x04, 0x04, 26, 3, 4, 5, 6, 7, 0x01, 0x5E, 0, 0x00, (byte) 0xFA, 0, 0, 1));
        BloodSugarData d = (BloodSugarData) last().getData().getSerializable("msgarg");
        assertEquals(8198, last().what);
        assertEquals(35.0f, d.getBloodSugarValue(), 0.001);
        assertEquals(25.0f, d.getTemperature(), 0.001);
        assertEquals(1, d.getCode());
    }

    @Test
    public void historyPageClaimingMoreRecordsThanTheFrameHoldsIsRejected() {
        List<Integer> pages = new ArrayList<>();
        SN_MainHandler.historyCallBack = (data, page, total) -> pages.add(page);
        // A frame that claims more records than it carries must not reach the callback and must
        // leave it set. It is cleared afterwards because the field is static.
        fromMeter(meterFrame(0x07, 0, 0x04, 0x05, 1, 1, 30));
        assertTrue(pages.isEmpty());
        assertTrue(SN_MainHandler.historyCallBack != null);
        SN_MainHandler.historyCallBack = null;
    }

    @Test
    public void anEmptyHistoryWithoutACallbackLeavesTheParserGoing() {
        // Zero records with no callback set; the next frame must still parse.
        fromMeter(meterFrame(0x05, 0, 0x04, 0x05, 0));
        fromMeter(machineId(1));
        assertEquals(8201, last().what);
    }

    @Test
    public void protobufBodiesReadTheirDataFieldAndRefuseCutOnes() throws Exception {
        byte[] body = {0x08, (byte) 0x96, 0x01, 0x0A, 0x00, 0x12, 0x03, 7, 8, 9};
        assertArrayEquals(new byte[]{7, 8, 9}, InitRequest.parseFrom(body).getData().toByteArray());
        try {
            // Cut to 8 bytes, the field opened by 0x12 0x03 declares three bytes but has only one
            // left, so parsing must fail.
            SendDataRequest.parseFrom(Arrays.copyOf(body, 8));
            fail("a cut body parsed");
        } catch (InvalidProtocolBufferException expected) {
        }
        try {
            // A body without the data field must also fail to parse.
            SendDataRequest.parseFrom(new byte[]{0x0A, 0x00});
            fail("a body without data parsed");
        } catch (InvalidProtocolBufferException expected) {
        }
    }

    @Test
    public void protocolIsChosenFromTheAddress() {
        assertEquals(ProtocolVersion.TRIVIDIA_BLE, ProtocolVersion.parseMacAddress("C8:FD:19:12:34:56"));
        // Prefixes are matched upper-cased, so the lower-case 88:1b:99 still matches, and an
        // unknown prefix falls back to WL_WEIXIN.
        assertEquals(ProtocolVersion.WL_WEIXIN_BLE, ProtocolVersion.parseMacAddress("88:1b:99:12:34:56"));
        assertEquals(ProtocolVersion.WL_WEIXIN, ProtocolVersion.parseMacAddress("12:34:56:78:9A:BC"));
        // paserDeviceType returns the protocol's BLE flag and ignores the address.
        assertFalse(ProtocolVersion.paserDeviceType(ProtocolVersion.WL_WEIXIN, "00:15:83:00:00:01"));
        assertTrue(ProtocolVersion.paserDeviceType(ProtocolVersion.TRIVIDIA_BLE, "C8:FD:19:00:00:01"));
    }
}
