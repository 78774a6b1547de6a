/*
 * Builds request frames for the meter and queues them for sending. Each send method fills a
 * payload of length byte, two device-id bytes, command code and arguments, then calls sendFrame.
 * sendFrame wraps the payload in the 0x53 0x4E header and a checksum. For WL_1 it queues the frame
 * raw, and for other versions it queues it after FrameCodec.encode, in the 10000-byte sendBuffer
 * ring. A connection drains the ring through takeQueued. Event 0x2000 is posted with the payload
 * whenever a frame was queued.
 */
package com.dortano.comm;

import com.dortano.core.ConnectionManager;
import com.dortano.core.CoreMessenger;
import com.dortano.config.DeviceConfig;
import com.dortano.handler.DeviceEventHandler;
import com.dortano.protocols.ProtocolVersion;
import com.dortano.utils.HexUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * 发送指令
 */
public enum SendCommand
{
    REQUEST_SN_VERSION(0x02, (byte) 0X00),
    REQUEST_SN_MODEL(0x02, (byte) 0XFB),
    SEND_TIME_TO_SN(0x04, (byte) 0XEB),
    HAND_CONNECT(0x08, (byte) 0X01),
    /**
     * 读取设备实时数据
     */
    READ_CURRENT_RESULT(0x06, (byte) 0X04),
    /**
     * 读取历史数据
     */
    READ_HISTORY_RESULT(0x06, (byte) 0X05),
    /**
     * 设置时间
     */
    SETTING_TIME(0x09, (byte) 0X06),
    /**
     * 读取机身号
     */
    READ_MACHINEID(0x06, (byte) 0X07),
    /**
     * 清除历史数据
     */
    CLEAR_HISTORY_DATAS(0x06, (byte) 0X08),
    /**
     * 修改校正码
     */
    MODIFY_CORRECTION_CODE(0x06, (byte) 0X09),
    /**
     * 手持机关机
     */
    SHUTDOWN_MACHINE(0x06, (byte) 0X0B),
    /**
     * 关闭蓝牙
     */
    SHUTDOWN_BLUETOOTH(0x06, (byte) 0X0C),
    /**
     * 下发同步命令
     */
    SEND_SYC_CMD(0x07, (byte) 0X0E),
    VALID_COMMAND(0xFF, (byte) 0XFF);

    private final byte code;
    /**
     * sendFrame copies this many payload bytes into the frame, so it must match the length byte
     * each send method writes at index 0 (6, 7 or 9).
     */
    private final int length;

    SendCommand(int length, byte code)
    {
        this.code = code;
        this.length = length;
    }

    public static void sendCorrectionCode(byte correctionCode)
    {
        byte[] data = new byte[6];
        data[0] = 0x06;
        // deviceIdBytes builds a fresh array on each call, so both id bytes come from the same
        // protocol version check made at that moment.
        data[1] = deviceIdBytes()[0];
        data[2] = deviceIdBytes()[1];
        data[3] = SendCommand.MODIFY_CORRECTION_CODE.code;
        data[4] = 0x00;
        data[5] = correctionCode;

        boolean isSendSuccess = SendCommand.sendFrame(SendCommand.MODIFY_CORRECTION_CODE, data);
        if (isSendSuccess) DeviceEventHandler.post(0X2000, data);
    }

    public static void sendSyncCommand(int result)
    {
        byte[] heartSync = new byte[7];
        heartSync[0] = 0x07;
        heartSync[1] = deviceIdBytes()[0];
        heartSync[2] = deviceIdBytes()[1];
        heartSync[3] = SendCommand.SEND_SYC_CMD.code;
        // The result is sent big-endian in bytes 4 and 5: 300 becomes 0x01 0x2C. Only the low 16
        // bits are kept.
        heartSync[4] = (byte) (result >> 8 & 0xFF);
        heartSync[5] = (byte) (result & 0xFF);
        heartSync[6] = 0x00;
        boolean isSendSuccess = SendCommand.sendFrame(SendCommand.SEND_SYC_CMD, heartSync);
        if (isSendSuccess) DeviceEventHandler.post(0X2000, heartSync);
    }

    public static void sendSetTime(Date date)
    {
        byte[] data = new byte[9];
        data[0] = 0x09;
        data[1] = deviceIdBytes()[0];
        data[2] = deviceIdBytes()[1];
        data[3] = SendCommand.SETTING_TIME.code;
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        int year = time.get(Calendar.YEAR);
        // Calendar months start at 0, hence the +1 below. Seconds are not sent.
        int month = time.get(Calendar.MONTH);
        int day = time.get(Calendar.DAY_OF_MONTH);
        int hour = time.get(Calendar.HOUR_OF_DAY);
        int minute = time.get(Calendar.MINUTE);
        // The year is sent as an offset from 2000, kept to one byte; ReceiveCommand adds 100 to
        // such years when it builds a Date.
        data[4] = (byte) ((year - 2000) & 0xFF);
        data[5] = (byte) (month + 1);
        data[6] = (byte) day;
        data[7] = (byte) hour;
        data[8] = (byte) minute;
        System.out.println(data[4] + "m:" + data[5] + "D:" + data[6] + "H:" + data[7] + "M:" + data[8]);
        boolean isSendSuccess = SendCommand.sendFrame(SendCommand.SETTING_TIME, data);
        if (isSendSuccess) DeviceEventHandler.post(0X2000, data);
    }

    public int getLength()
    {
        return length;
    }

    /**
     * Send ring: addSendBuffer writes at sendPointer and takeQueued reads from sendStart. When the
     * two are equal, the ring is empty.
     */
    public static byte[] sendBuffer = new byte[10000];

    public static int sendStart = 0;

    public static int sendPointer = 0;

    public static void addSendBuffer(byte[] value, int valueLen)
    {
        try
        {
            if (sendPointer + valueLen <= sendBuffer.length)
            {
                System.arraycopy(value, 0, sendBuffer, sendPointer,
                        valueLen);
                sendPointer += valueLen;
            }
            else
            {
                // Wrapping example: sendPointer 9995 with 11 bytes puts 5 bytes at 9995..9999 and
                // 6 at 0..5, and leaves sendPointer at 6.
                int rightLen = sendPointer + valueLen - sendBuffer.length;
                int leftLen = sendBuffer.length - sendPointer;

                System.arraycopy(value, 0, sendBuffer, sendPointer,
                        leftLen);

                System.arraycopy(value, leftLen, sendBuffer, 0, rightLen);

                sendPointer = rightLen;
            }
        }
        catch (Exception e)
        {
            // Any copy failure is only printed, and the pointer stays where it was.
            System.out.println("addSendBuffer Exception:" + e + "\nsendAddPointer:" + sendPointer
                    + "\nbufferLen:" + valueLen);
        }

    }


    /**
     * Takes up to max queued bytes, from sendStart towards sendPointer, for a connection to write
     * out; none when the queue is empty.
     */
    public static synchronized byte[] takeQueued(int max)
    {
        // Unread bytes modulo the ring size: sendStart 9990 and sendPointer 10 give (10 - 9990 +
        // 10000) % 10000 = 20.
        int queued = (sendPointer - sendStart + sendBuffer.length) % sendBuffer.length;
        // When the ring is empty this returns an empty array, not null.
        byte[] out = new byte[Math.min(max, queued)];
        for (int i = 0; i < out.length; i++)
        {
            out[i] = sendBuffer[sendStart];
            sendStart = (sendStart + 1) % sendBuffer.length;
        }
        return out;
    }

    private static boolean sendFrame(SendCommand command, byte[] payload)
    {
        // For WL_1, every send first starts a connection if none is up, the same as on the
        // receiving side.
        if (DeviceConfig.protocolVersion == ProtocolVersion.WL_1 && !CoreMessenger.isConnected())
        {
            ConnectionManager.connect(null);
        }
        int payloadLen = command.getLength();
        if (payload == null) payload = new byte[payloadLen - 1];

        if (payload == null || payloadLen < 2 || payloadLen > payload.length + 1) return false;

        // The frame holds 2 header bytes, the payload, a checksum at payloadLen + 2 and two
        // trailing zero bytes. A 6-byte payload gives an 11-byte frame.
        byte[] frame = new byte[payloadLen + 5];
        frame[0] = 0x53;
        frame[1] = 0x4E;
        for (int i = 0; i < payloadLen; i++)
        {
            frame[i + 2] = payload[i];
        }
        frame[payloadLen + 2] = HexUtil.checksum(frame, 2, payloadLen + 2);
        // Only WL_1 queues the framed bytes as they are; every other version queues the
        // FrameCodec.encode result instead.
        if (DeviceConfig.protocolVersion.equals(ProtocolVersion.WL_1))
        {
            addSendBuffer(frame, frame.length);
        }
        else
        {
            byte[] sendData = FrameCodec.encode(frame);
            addSendBuffer(sendData, sendData.length);
        }

        return true;
    }

    /**
     * 读取设备实时数据
     */
    public static void sendReadCurrent()
    {
        byte[] data = new byte[6];
        data[0] = 0x06;
        data[1] = deviceIdBytes()[0];
        data[2] = deviceIdBytes()[1];
        data[3] = SendCommand.READ_CURRENT_RESULT.code;
        data[4] = 0x00;
        data[5] = 0x00;

        boolean isSendSuccess = SendCommand.sendFrame(SendCommand.READ_CURRENT_RESULT, data);
        if (isSendSuccess) DeviceEventHandler.post(0X2000, data);
    }

    /**
     * 读取历史数据
     */
    public static void sendReadHistory()
    {
        byte[] data = new byte[6];
        data[0] = 0x06;
        data[1] = deviceIdBytes()[0];
        data[2] = deviceIdBytes()[1];
        data[3] = SendCommand.READ_HISTORY_RESULT.code;
        data[4] = 0x00;
        data[5] = 0x00;

        boolean isSendSuccess = SendCommand.sendFrame(SendCommand.READ_HISTORY_RESULT, data);
        if (isSendSuccess)
            DeviceEventHandler.post(0X2000, data);
    }

    /**
     * 清楚历史数据
     */
    public static void sendClearHistory()
    {
        byte[] data = new byte[6];
        data[0] = 0x06;
        data[1] = deviceIdBytes()[0];
        data[2] = deviceIdBytes()[1];
        data[3] = SendCommand.CLEAR_HISTORY_DATAS.code;
        data[4] = 0x00;
        data[5] = 0x00;

        boolean isSendSuccess = SendCommand.sendFrame(SendCommand.CLEAR_HISTORY_DATAS, data);
        if (isSendSuccess) DeviceEventHandler.post(0X2000, data);
    }

    public static void sendShutdown()
    {
        byte[] data = new byte[6];
        data[0] = 0x06;
        data[1] = deviceIdBytes()[0];
        data[2] = deviceIdBytes()[1];
        data[3] = SendCommand.SHUTDOWN_MACHINE.code;
        // Byte 4 carries 0x02 as the shutdown argument, while the other 6-byte requests send 0x00
        // there.
        data[4] = 0x02;
        data[5] = 0x00;

        boolean isSendSuccess = SendCommand.sendFrame(SendCommand.SHUTDOWN_MACHINE, data);
        if (isSendSuccess) DeviceEventHandler.post(0X2000, data);
    }

    /**
     * The two device-id bytes that follow the length byte in every request: 0x00 0x12 for
     * WL_WEIXIN_BLE and 0x00 0x04 for any other version.
     */
    private static Byte[] deviceIdBytes()
    {
        Byte[] bytes = new Byte[2];
        if (DeviceConfig.protocolVersion == ProtocolVersion.WL_WEIXIN_BLE)
        {
            bytes[0] = 0x00;
            bytes[1] = 0x12;
        }
        else
        {
            bytes[0] = 0x00;
            bytes[1] = 0x04;
        }

        return bytes;
    }
}
