package com.dortano.proto;

import com.b.a.e;
import com.b.a.fm;

/** The body of a meter's data request: a BaseRequest (field 1) and the data (field 2). */
public class SendDataRequest {
    private final e data;

    private SendDataRequest(e data) {
        this.data = data;
    }

    public static SendDataRequest parseFrom(byte[] body) throws fm {
        return new SendDataRequest(readBytesField(body, 2));
    }

    public e getData() {
        return data;
    }

    /** Reads protobuf wire format and returns the bytes of the wanted field; fm if it is missing or the body is cut. */
    static e readBytesField(byte[] body, int wanted) throws fm {
        int[] pos = {0};
        e found = null;
        while (pos[0] < body.length) {
            long key = varint(body, pos);
            int field = (int) (key >>> 3), type = (int) (key & 7);
            if (type == 0) {
                varint(body, pos);
            } else if (type == 2) {
                int len = (int) varint(body, pos);
                if (len < 0 || pos[0] + len > body.length) {
                    throw new fm("truncated field " + field);
                }
                if (field == wanted) {
                    byte[] bytes = new byte[len];
                    System.arraycopy(body, pos[0], bytes, 0, len);
                    found = new e(bytes);
                }
                pos[0] += len;
            } else if (type == 5 || type == 1) {
                pos[0] += type == 5 ? 4 : 8;
            } else {
                throw new fm("bad wire type " + type);
            }
        }
        if (found == null || pos[0] > body.length) {
            throw new fm("missing field " + wanted);
        }
        return found;
    }

    private static long varint(byte[] body, int[] pos) throws fm {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (pos[0] >= body.length) {
                throw new fm("truncated varint");
            }
            byte b = body[pos[0]++];
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new fm("malformed varint");
    }
}
