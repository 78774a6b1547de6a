/*
 * Pulls one length-delimited field out of a protobuf body. parseFrom hands the body to
 * readBytesField, which walks each key and skips varint, fixed and unwanted bytes fields. varint
 * decodes base-128 numbers and advances a one-element position array that both methods share.
 */
package com.dortano.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

/** The body of a meter's data request: a BaseRequest (field 1) and the data (field 2). */
public class SendDataRequest {
    private final ByteString data;

    private SendDataRequest(ByteString data) {
        this.data = data;
    }

    public static SendDataRequest parseFrom(byte[] body) throws InvalidProtocolBufferException {
        return new SendDataRequest(readBytesField(body, 2));
    }

    public ByteString getData() {
        return data;
    }

    /** Reads protobuf wire format and returns the bytes of the wanted field; throws if it is missing or the body is cut. */
    static ByteString readBytesField(byte[] body, int wanted) throws InvalidProtocolBufferException {
        int[] pos = {0};
        ByteString found = null;
        while (pos[0] < body.length) {
            long key = varint(body, pos);
            // Example: body 0A 02 08 00 12 03 AA BB CC. Key 0x0A is field 1, type 2, and its 2
            // bytes are skipped. Key 0x12 is field 2, type 2, and its 3 bytes AA BB CC are
            // returned.
            int field = (int) (key >>> 3), type = (int) (key & 7);
            if (type == 0) {
                varint(body, pos);
            } else if (type == 2) {
                int len = (int) varint(body, pos);
                // A length beyond int range turns negative when cast, so together these checks
                // stop any read past the end of the body.
                if (len < 0 || pos[0] + len > body.length) {
                    throw new InvalidProtocolBufferException("truncated field " + field);
                }
                // If the wanted field repeats, the last copy is kept.
                if (field == wanted) {
                    byte[] bytes = new byte[len];
                    System.arraycopy(body, pos[0], bytes, 0, len);
                    found = ByteString.copyFrom(bytes);
                }
                pos[0] += len;
            } else if (type == 5 || type == 1) {
                pos[0] += type == 5 ? 4 : 8;
            } else {
                throw new InvalidProtocolBufferException("bad wire type " + type);
            }
        }
        // A fixed 32- or 64-bit field near the end can move pos past the body without reading it;
        // that case is caught here.
        if (found == null || pos[0] > body.length) {
            throw new InvalidProtocolBufferException("missing field " + wanted);
        }
        return found;
    }

    private static long varint(byte[] body, int[] pos) throws InvalidProtocolBufferException {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (pos[0] >= body.length) {
                throw new InvalidProtocolBufferException("truncated varint");
            }
            byte b = body[pos[0]++];
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new InvalidProtocolBufferException("malformed varint");
    }
}
