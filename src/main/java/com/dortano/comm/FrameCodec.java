package com.dortano.comm;

import java.io.ByteArrayOutputStream;

/**
 * The 0xFE 0x01 framing that ProtobufCommand parses: two sync bytes, the total length, the
 * command id and the sequence number (two bytes each, big-endian), then a protobuf body. Outgoing
 * 0x53 0x4E frames travel in the data field (2) of a push; answers carry a BaseResponse (field 1,
 * errcode 0).
 */
public class FrameCodec
{
    private static final byte[] BASE_RESPONSE_OK = {0x0A, 0x02, 0x08, 0x00};

    /** Wraps an outgoing 0x53 0x4E frame in a data push. */
    public static byte[] encode(byte[] frame)
    {
        return frame(ProtobufCommand.ECI_PUSH_DATA.getCode(), 0, bytesField(2, frame));
    }

    /** Answers the meter's auth request, once the cloud session is open. */
    public static void respondAuth(int seq)
    {
        queue(frame(ProtobufCommand.RESQ_AUTH.getCode(), seq, BASE_RESPONSE_OK));
    }

    /** Answers the meter's init request, returning its challenge. */
    public static void respondInit(byte[] data, int seq)
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(BASE_RESPONSE_OK, 0, BASE_RESPONSE_OK.length);
        byte[] challenge = bytesField(2, data);
        body.write(challenge, 0, challenge.length);
        queue(frame(ProtobufCommand.RESQ_INIT.getCode(), seq, body.toByteArray()));
    }

    /** Hands the 0x53 0x4E frame a meter sent inside a data request to ReceiveCommand. */
    public static void handleSendData(byte[] bytes)
    {
        for (byte b : bytes)
        {
            ReceiveCommand.feedByte(b);
        }
    }

    static byte[] frame(int cmdId, int seq, byte[] body)
    {
        int len = body.length + 8;
        byte[] out = new byte[len];
        out[0] = (byte) 0xFE;
        out[1] = 0x01;
        out[2] = (byte) (len >> 8);
        out[3] = (byte) len;
        out[4] = (byte) (cmdId >> 8);
        out[5] = (byte) cmdId;
        out[6] = (byte) (seq >> 8);
        out[7] = (byte) seq;
        System.arraycopy(body, 0, out, 8, body.length);
        return out;
    }

    /** A length-delimited protobuf field: tag, varint length, bytes. */
    static byte[] bytesField(int field, byte[] data)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((field << 3) | 2);
        int n = data.length;
        while (n >= 0x80)
        {
            out.write((n & 0x7F) | 0x80);
            n >>>= 7;
        }
        out.write(n);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    private static void queue(byte[] data)
    {
        SendCommand.addSendBuffer(data, data.length);
    }
}
