// Stand-in for the Bluetooth glucose meter, a device that cannot be had here: plain Java that does
// the meter's side of the SDK's protocols. It keeps stored readings and a clock and answers the
// 0x53 0x4E commands (read current, history pages, set time, correction code, clear history,
// shutdown, sync acknowledgement), pushes sync records and error frames, speaks the 0xFE 0x01
// framing (auth, init, data; framed data waits until the phone has answered the auth) for
// WL_WEIXIN and WL_WEIXIN_BLE, and the Bluetooth Glucose Profile
// (measurement notifications, record access control point) for TRIVIDIA_BLE. Bytes go to the phone
// through a Link: the RFCOMM stream (characteristic null) or GATT notifications.
package standin.meter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GlucoseMeter {
    public static final String MEASUREMENT = "00002a18-0000-1000-8000-00805f9b34fb";
    public static final String RECORD_ACCESS = "00002a52-0000-1000-8000-00805f9b34fb";

    public interface Link {
        void toPhone(String characteristic, byte[] data);
    }

    public static class Reading {
        public final Calendar time;
        public final int tenths;
        public final int number;
        /** The temperature where the reading was measured, in tenths of a degree Celsius. */
        public final int celsiusTenths;

        Reading(Calendar time, int tenths, int number, int celsiusTenths) {
            this.time = time;
            this.tenths = tenths;
            this.number = number;
            this.celsiusTenths = celsiusTenths;
        }
    }

    private final String protocol;
    private final Link link;
    private final List<Reading> stored = new ArrayList<>();
    public final List<Integer> acknowledged = new ArrayList<>();
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    /** Commands from the phone and frames to it that wait for the auth answer. */
    private final List<byte[]> heldIn = new ArrayList<>(), heldOut = new ArrayList<>();
    private long clockOffset;
    private byte correctionCode = 0x10;
    private boolean on = true, authenticated, initialised;
    private int seq, number;
    private final byte[] challenge = {0x31, 0x41, 0x59, 0x26};

    /** protocol: WL_1, WL_WEIXIN, WL_WEIXIN_BLE or TRIVIDIA_BLE. */
    public GlucoseMeter(String protocol, Link link) {
        this.protocol = protocol;
        this.link = link;
    }

    public synchronized Calendar clock() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        return c;
    }

    public synchronized List<Reading> stored() {
        return new ArrayList<>(stored);
    }

    public boolean isOn() {
        return on;
    }

    /** The 0xFE 0x01 handshake is done: the phone answered auth and returned the init challenge. */
    public boolean isInitialised() {
        return initialised;
    }

    /**
     * Stores a reading taken now at the given temperature; on TRIVIDIA_BLE the meter reports it at
     * once, as a glucose meter does after a test.
     */
    public synchronized Reading measure(double mmol, double celsius) {
        Reading r = new Reading(clock(), (int) Math.round(mmol * 10), ++number, (int) Math.round(celsius * 10));
        stored.add(r);
        if (protocol.equals("TRIVIDIA_BLE")) {
            link.toPhone(MEASUREMENT, measurement(r));
        }
        return r;
    }

    /** Called once the phone is connected: a framed meter asks to be authenticated. */
    public synchronized void connected() {
        if (framed()) {
            authenticated = false;
            initialised = false;
            wrapped(0x2711, ++seq, field(2, "meter".getBytes()));
        }
    }

    /** Pushes the newest stored reading as a sync record; the phone acknowledges its number. */
    public synchronized void pushSync() {
        Reading r = stored.get(stored.size() - 1);
        Calendar t = r.time;
        send(new byte[]{0x10, 0, id(), 0x0E, (byte) (r.number >> 8), (byte) r.number, (byte) (t.get(Calendar.YEAR) - 2000),
                (byte) (t.get(Calendar.MONTH) + 1), (byte) t.get(Calendar.DAY_OF_MONTH), (byte) t.get(Calendar.HOUR_OF_DAY),
                (byte) t.get(Calendar.MINUTE), (byte) t.get(Calendar.SECOND), (byte) (r.tenths >> 8), (byte) r.tenths, 0, 0});
    }

    /** Reports an error code: codes from 0x10 set the high flag byte. */
    public synchronized void error(int code) {
        send(new byte[]{0x06, 0, id(), 0x02, (byte) (code >= 0x10 ? 1 : 0), (byte) (code & 0x0F)});
    }

    /** Bytes the phone wrote: its RFCOMM stream, or a GATT characteristic write. */
    public synchronized void fromPhone(String characteristic, byte[] data) {
        if (RECORD_ACCESS.equals(characteristic)) {
            recordAccess(data);
            return;
        }
        in.write(data, 0, data.length);
        byte[] b = in.toByteArray();
        int used = 0;
        while (true) {
            int start = find(b, used);
            if (start < 0) {
                break;
            }
            int end = framed() ? unwrap(b, start) : command(b, start);
            if (end < 0) {
                used = start;
                break;
            }
            used = end;
        }
        in.reset();
        in.write(b, used, b.length - used);
    }

    private boolean framed() {
        return protocol.startsWith("WL_WEIXIN");
    }

    private byte id() {
        return (byte) (protocol.equals("WL_WEIXIN_BLE") ? 0x12 : 0x04);
    }

    private int find(byte[] b, int from) {
        for (int i = from; i + 1 < b.length; i++) {
            if (framed() ? b[i] == (byte) 0xFE && b[i + 1] == 0x01 : b[i] == 0x53 && b[i + 1] == 0x4E) {
                return i;
            }
        }
        return -1;
    }

    /** One 0xFE 0x01 frame from start; returns where it ends, or -1 when it is not all here. */
    private int unwrap(byte[] b, int s) {
        if (b.length < s + 8) {
            return -1;
        }
        int len = (b[s + 2] & 0xff) << 8 | (b[s + 3] & 0xff), cmd = (b[s + 4] & 0xff) << 8 | (b[s + 5] & 0xff);
        if (b.length < s + len) {
            return -1;
        }
        byte[] body = new byte[len - 8];
        System.arraycopy(b, s + 8, body, 0, body.length);
        if (cmd == 0x4E21 && !authenticated) {
            authenticated = true;
            wrapped(0x2713, ++seq, concat(field(1, new byte[0]), field(2, challenge)));
            for (byte[] held : heldIn) {
                command(held, 0);
            }
            for (byte[] held : heldOut) {
                send(held);
            }
            heldIn.clear();
            heldOut.clear();
        } else if (cmd == 0x4E23) {
            initialised = java.util.Arrays.equals(readField(body, 2), challenge);
        } else if (cmd == 0x7531) {
            byte[] inner = readField(body, 2);
            if (inner != null && inner.length > 3) {
                if (authenticated) {
                    command(inner, 0);
                } else {
                    heldIn.add(inner);
                }
            }
        }
        return s + len;
    }

    /** One 0x53 0x4E command from start, answered; returns where it ends, or -1 when it is not all here. */
    private int command(byte[] b, int s) {
        if (b.length < s + 3) {
            return -1;
        }
        int len = b[s + 2] & 0xff;
        if (len < 4 || b.length < s + 3 + len) {
            return len < 4 ? s + 2 : -1;
        }
        byte[] p = new byte[len];
        System.arraycopy(b, s + 2, p, 0, len);
        if (sum(p, len) != b[s + 2 + len]) {
            return s + 3 + len;
        }
        answer(p);
        return s + 3 + len;
    }

    private void answer(byte[] p) {
        Calendar now = clock();
        switch (p[3]) {
            case 0x04:
                if (!stored.isEmpty()) {
                    Reading r = stored.get(stored.size() - 1);
                    byte[] t = time(r.time);
                    send(new byte[]{0x10, 0, id(), 0x04, t[0], t[1], t[2], t[3], t[4], (byte) r.time.get(Calendar.SECOND),
                            (byte) (r.tenths >> 8), (byte) r.tenths, 0, (byte) (r.celsiusTenths >> 8), (byte) r.celsiusTenths,
                            (byte) (r.tenths > 333 || r.tenths < 11 ? 1 : 0)});
                }
                break;
            case 0x05:
                history();
                break;
            case 0x06:
                Calendar set = Calendar.getInstance();
                set.clear();
                set.set(2000 + (p[4] & 0xff), (p[5] & 0xff) - 1, p[6] & 0xff, p[7] & 0xff, p[8] & 0xff, now.get(Calendar.SECOND));
                clockOffset = set.getTimeInMillis() - System.currentTimeMillis();
                byte[] t = time(clock());
                send(new byte[]{0x10, 0, id(), 0x06, t[0], t[1], t[2], t[3], t[4], 0, 0, 0, 0, 0, 0, 0});
                break;
            case 0x08:
                stored.clear();
                send(new byte[]{0x06, 0, id(), 0x08, 0, 1});
                break;
            case 0x09:
                correctionCode = p[5];
                send(new byte[]{0x06, 0, id(), 0x09, 0, correctionCode});
                break;
            case 0x0B:
                on = false;
                send(new byte[]{0x06, 0, id(), 0x0B, 1, 0});
                break;
            case 0x0E:
                acknowledged.add((p[4] & 0xff) << 8 | (p[5] & 0xff));
                break;
            default:
                break;
        }
    }

    /** Stored readings in pages: five 8-byte records a frame, or one 14-byte record a frame on WL_WEIXIN_BLE. */
    private void history() {
        if (stored.isEmpty()) {
            send(new byte[]{0x06, 0, id(), 0x05, 0, 0});
            return;
        }
        boolean one = protocol.equals("WL_WEIXIN_BLE");
        int per = one ? 1 : 5, pages = (stored.size() + per - 1) / per;
        for (int page = 0; page < pages; page++) {
            int count = Math.min(per, stored.size() - page * per);
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0);
            f.write(0);
            f.write(id());
            f.write(0x05);
            f.write(one ? stored.size() : pages);
            f.write(one ? page : page + 1);
            if (!one) {
                f.write(count);
            }
            for (int i = 0; i < count; i++) {
                Reading r = stored.get(page * per + i);
                byte[] t = time(r.time);
                byte[] rec = one ? new byte[]{t[0], t[1], t[2], t[3], 0, t[4], (byte) (r.tenths >> 8), (byte) r.tenths, 0, 0, 0, 0, 0, 0}
                        : new byte[]{t[0], t[1], t[2], t[3], t[4], (byte) (r.tenths >> 8), (byte) r.tenths, 0};
                f.write(rec, 0, rec.length);
            }
            byte[] frame = f.toByteArray();
            frame[0] = (byte) frame.length;
            send(frame);
        }
    }

    /** Record access: report all (1), the first (5) or the last (6) record, then the response code. */
    private void recordAccess(byte[] data) {
        if (data.length < 2 || data[0] != 0x01) {
            return;
        }
        List<Reading> chosen = new ArrayList<>();
        if (!stored.isEmpty()) {
            if (data[1] == 0x01) {
                chosen.addAll(stored);
            } else if (data[1] == 0x05) {
                chosen.add(stored.get(0));
            } else if (data[1] == 0x06) {
                chosen.add(stored.get(stored.size() - 1));
            }
        }
        for (Reading r : chosen) {
            link.toPhone(MEASUREMENT, measurement(r));
        }
        link.toPhone(RECORD_ACCESS, new byte[]{0x06, 0x00, 0x01, (byte) (chosen.isEmpty() ? 0x06 : 0x01)});
    }

    /** A glucose measurement record: sequence number, base time, concentration in mol/L as an SFLOAT (exponent -5). */
    private static byte[] measurement(Reading r) {
        int sfloat = (0xB << 12) | (r.tenths * 10 & 0x0FFF);
        Calendar t = r.time;
        return new byte[]{0x06, (byte) r.number, (byte) (r.number >> 8), (byte) t.get(Calendar.YEAR), (byte) (t.get(Calendar.YEAR) >> 8),
                (byte) (t.get(Calendar.MONTH) + 1), (byte) t.get(Calendar.DAY_OF_MONTH), (byte) t.get(Calendar.HOUR_OF_DAY),
                (byte) t.get(Calendar.MINUTE), (byte) t.get(Calendar.SECOND), (byte) sfloat, (byte) (sfloat >> 8), 0x11};
    }

    private static byte[] time(Calendar t) {
        return new byte[]{(byte) (t.get(Calendar.YEAR) - 2000), (byte) (t.get(Calendar.MONTH) + 1), (byte) t.get(Calendar.DAY_OF_MONTH),
                (byte) t.get(Calendar.HOUR_OF_DAY), (byte) t.get(Calendar.MINUTE)};
    }

    /** Sends a 0x53 0x4E frame with its checksum, wrapped in a data request on the framed protocols. */
    private void send(byte[] payload) {
        if (framed() && !authenticated) {
            heldOut.add(payload);
            return;
        }
        byte[] frame = new byte[payload.length + 3];
        frame[0] = 0x53;
        frame[1] = 0x4E;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        frame[frame.length - 1] = sum(payload, payload.length);
        if (framed()) {
            wrapped(0x2712, ++seq, concat(field(1, new byte[0]), field(2, frame)));
        } else {
            link.toPhone(null, frame);
        }
    }

    private void wrapped(int cmd, int n, byte[] body) {
        int len = body.length + 8;
        byte[] f = new byte[len];
        f[0] = (byte) 0xFE;
        f[1] = 0x01;
        f[2] = (byte) (len >> 8);
        f[3] = (byte) len;
        f[4] = (byte) (cmd >> 8);
        f[5] = (byte) cmd;
        f[6] = (byte) (n >> 8);
        f[7] = (byte) n;
        System.arraycopy(body, 0, f, 8, body.length);
        link.toPhone(null, f);
    }

    private static byte sum(byte[] p, int n) {
        byte s = 0;
        for (int i = 0; i < n; i++) {
            s += p[i];
        }
        return s;
    }

    private static byte[] field(int field, byte[] data) {
        return concat(new byte[]{(byte) (field << 3 | 2), (byte) data.length}, data);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** The bytes of a length-delimited field (lengths under 128) of a protobuf body, or null. */
    private static byte[] readField(byte[] body, int wanted) {
        for (int i = 0; i + 1 < body.length; ) {
            int key = body[i] & 0xff, len = body[i + 1] & 0xff;
            if ((key & 7) != 2 || i + 2 + len > body.length) {
                return null;
            }
            if (key >> 3 == wanted) {
                byte[] out = new byte[len];
                System.arraycopy(body, i + 2, out, 0, len);
                return out;
            }
            i += 2 + len;
        }
        return null;
    }
}
