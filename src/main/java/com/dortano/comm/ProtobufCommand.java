/*
 * Parses a byte stream of framed requests one byte at a time and acts on the three request
 * commands. Each frame has two sync bytes (0xFE, 0x01), a two-byte big-endian length that counts 8
 * header bytes plus the body, a two-byte command id, a two-byte sequence number, and then the
 * body. feedByte moves through the ProtobufState steps, keeping its progress in static fields, and
 * calls dispatch when the body is complete. Those fields are shared by all callers, so bytes must
 * arrive in stream order from a single feeder.
 */
package com.dortano.comm;

import com.dortano.core.ConnectionManager;
import com.dortano.core.CoreMessenger;
import com.dortano.proto.InitRequest;
import com.dortano.proto.SendDataRequest;
import com.dortano.utils.HexUtil;
import com.dortano.utils.LogUtil;
import com.google.protobuf.InvalidProtocolBufferException;

public enum ProtobufCommand
{

    /**
     * Only the three request codes lead to any action in dispatch; the response, push and 0xFFFF
     * entries are matched but fall through it untouched.
     */
    REQ_AUTH(0x2711),
    REQ_SENDDATA(0x2712),
    REQ_INIT(0x2713),
    RESQ_AUTH(0x4E21),
    RESQ_SENDDATA(0x4E22),
    RESQ_INIT(0x4E23),
    ECI_PUSH_DATA(0x7531),
    VALID_COMMAND(0xFFFF);

    ProtobufCommand(int code)
    {
        this.code = code;
    }

    /**
     * Scans every constant in order; any id with no entry, including a corrupted one, maps to
     * VALID_COMMAND, which dispatch ignores.
     */
    private static ProtobufCommand fromCode(int code)
    {
        for (ProtobufCommand command : ProtobufCommand.values())
        {
            if (code == command.getCode())
            {
                return command;
            }
        }

        return VALID_COMMAND;
    }

    private int code;
    /**
     * Parser progress lives in these statics between calls: the current step, bytes gathered in a
     * multi-byte field or body, the declared length, the sequence number and the decoded command.
     */
    private static ProtobufState state = ProtobufState.SYN_FE;
    private static byte[] frameBuffer = new byte[200];
    /**
     * Reused as a byte counter by the LEN, CMDID, NSEQ and PBODY steps; each step sets it back to
     * 0 when it finishes so the next step starts at 0.
     */
    private static int count = 0;
    private static int length = 0;
    /**
     * Also used as scratch for the command id's high byte, then cleared, so once NSEQ completes it
     * holds the frame's sequence number for dispatch.
     */
    private static int seqNo = 0;
    private static ProtobufCommand currentCommand = VALID_COMMAND;

    public static void feedByte(byte b)
    {
        switch (state)
        {
            case SYN_FE:
                if (b != (byte) 0xfe) return;
                state = ProtobufState.SYN_VR;
                break;
            case SYN_VR:
                if (b != 0x01)
                {
                    state = ProtobufState.SYN_FE;
                    return;
                }
                state = ProtobufState.LEN;
                break;
            case LEN:
                count++;
                if (count == 1)
                    length = b & 0xff;
                else if (count == 2)
                {
                    count = 0;
                    // The two length bytes join big-endian: 0x00 then 0x0A give 10, which means a
                    // 2-byte body after the 8 header bytes.
                    length = ((length & 0xff) << 8) + (b & 0xff);
                    state = ProtobufState.CMDID;
                    // A length below 8 cannot cover the header, and a body longer than the
                    // 200-byte frameBuffer cannot be stored, so the frame is dropped and the
                    // parser waits for the next 0xFE.
                    if (length < 8 || length - 8 > frameBuffer.length)
                    {
                        state = ProtobufState.SYN_FE;
                        return;
                    }
                }
                break;
            case CMDID:
                count++;
                if (count == 1)
                    seqNo = b & 0xff;
                else if (count == 2)
                {
                    count = 0;
                    // The same big-endian joining gives the id: 0x27 then 0x12 give 0x2712, which
                    // is REQ_SENDDATA.
                    int cmdId = ((seqNo & 0xff) << 8) + (b & 0xff);
                    seqNo = 0;
                    state = ProtobufState.NSEQ;
                    currentCommand = ProtobufCommand.fromCode(cmdId);
                }
                break;
            case NSEQ:
                count++;
                if (count == 1)
                    seqNo = b & 0xff;
                else if (count == 2)
                {
                    count = 0;
                    seqNo = ((seqNo & 0xff) << 8) + (b & 0xff);
                    state = ProtobufState.PBODY;
                    // A length of 8 means an empty body: the frame ends here.
                    if (length == 8)
                    {
                        state = ProtobufState.SYN_FE;
                        dispatch(frameBuffer, 0);
                    }
                }
                break;
            case PBODY:
                // Extra guard: if the buffer is full before the declared body length is reached,
                // the frame is dropped and the counter is cleared.
                if (count >= frameBuffer.length)
                {
                    state = ProtobufState.SYN_FE;
                    count = 0;
                    return;
                }
                frameBuffer[count++] = b;
                // A declared length of 10 completes after 2 body bytes. The parser is reset to
                // SYN_FE before dispatch, and count is cleared after it.
                if (count == (length - 8))
                {
                    state = ProtobufState.SYN_FE;
                    dispatch(frameBuffer, count);
                    count = 0;
                }
                break;

        }
    }

    /**
     * Acts on the decoded frame using the static currentCommand and seqNo. Only the first len
     * bytes of buffer belong to this frame; later bytes may be left over from earlier frames.
     */
    private static void dispatch(byte[] buffer, int len)
    {
        switch (currentCommand)
        {
            case REQ_AUTH:
                LogUtil.log("SN_ReceiveProtobufLib", HexUtil.toHexString(buffer));
                // The request's sequence number goes with the reply: it is answered directly when
                // already connected, and otherwise it is passed to the connection setup.
                if (CoreMessenger.isConnected())
                    FrameCodec.respondAuth(seqNo);
                else
                    ConnectionManager.connect(seqNo);
                break;
            case REQ_SENDDATA:
                try
                {
                    // The body is copied into an array of exactly len bytes because parseFrom
                    // reads the whole array it is given, and stale bytes past len would corrupt
                    // the parse. A malformed body is printed and the frame is dropped.
                    byte[] body = new byte[len];
                    System.arraycopy(buffer, 0, body, 0, len);
                    SendDataRequest sendData = SendDataRequest.parseFrom(body);
                    byte[] heartSync = sendData.getData().toByteArray();
                    FrameCodec.handleSendData(heartSync);
                }
                catch (InvalidProtocolBufferException e)
                {
                    e.printStackTrace();
                }
                break;
            case REQ_INIT:
                try
                {
                    // Same exact-length copy as for REQ_SENDDATA; the decoded data and the
                    // sequence number go to the init reply.
                    byte[] body = new byte[len];
                    System.arraycopy(buffer, 0, body, 0, len);
                    InitRequest initRequest = InitRequest.parseFrom(body);
                    byte[] rinit = initRequest.getData().toByteArray();
                    FrameCodec.respondInit(rinit, seqNo);
                }
                catch (InvalidProtocolBufferException e)
                {
                    e.printStackTrace();
                }
                break;
        }
    }

    public int getCode()
    {
        return code;
    }

}
