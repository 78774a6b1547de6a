/*
 * Receives meter bytes and turns finished frames into events, uploads and history callbacks.
 * receive() writes incoming bytes into a 1000-byte ring buffer. The pump loop in start() takes at
 * most one byte per 10 ms pass and hands it to the feedByte of the configured protocol version.
 * This class's own feedByte parses frames made of 0x53 0x4E, a length byte, the body and a sum
 * checksum. Each valid frame goes through handleIfMatch to handleFrame, which picks the command by
 * the byte at index 3. readPos and writePos are shared by the receiving thread and the pump
 * thread.
 */
package com.dortano.comm;

import com.dortano.config.DeviceConfig;
import com.dortano.domain.BloodSugarData;
import com.dortano.handler.DeviceEventHandler;
import com.dortano.handler.SN_MainHandler;
import com.dortano.protocols.ProtocolDispatcher;
import com.dortano.protocols.ProtocolVersion;
import com.dortano.core.ConnectionManager;
import com.dortano.core.CoreMessenger;
import com.dortano.utils.HexUtil;
import com.dortano.utils.LogUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * 接收指令
 */
public enum ReceiveCommand
{
    /**
     * 手持机连接
     */
    HAND_CONNECT(0x08, (byte) 0X01),
    /**
     * 错误状态查询命令
     */
    ERROR_STATE(0x06, (byte) 0X02),
    /**
     * 查询待测命令
     */
    PENDING_TEST(0x06, (byte) 0X03),
    /**
     * 读取实时设备结果
     */
    READ_CURRENT_RESULT(0x10, (byte) 0X04),
    /**
     * 获取历史数据命令
     */
    READ_HISTORY_RESULT(0xFF, (byte) 0X05),
    /**
     * 设置设备时间返回值
     */
    SETTING_TIME(0x10, (byte) 0X06),
    /**
     * 读取机身码
     */
    READ_MACHINEID(0x10, (byte) 0X07),
    /**
     * 清除历史数据命令
     */
    CLEAR_HISTORY_DATAS(0x06, (byte) 0X08),
    /**
     * 修改校正码命令
     */
    MODIFY_CORRECTION_CODE(0x06, (byte) 0X09),
    /**
     * 开始测试命令
     */
    START_TEST(0x06, (byte) 0X0A),
    /**
     * 手持机关机命令
     */
    SHUTDOWN_MACHINE(0x06, (byte) 0X0B),
    /**
     * 关闭蓝牙命令
     */
    SHUTDOWN_BLUETOOTH(0x06, (byte) 0X0C),
    /**
     * 数据同步命令
     */
    DATA_SYNC(0x10, (byte) 0X0E),
    VALID_COMMAND(0xFF, (byte) 0XFF);
    /**
     * The command byte matched against frame index 3; the length value is kept per constant but is
     * not read by the parsing here.
     */
    private final byte code;
    private final int length;
    /**
     * Parser state for feedByte. frameBuffer[0] holds the frame's own length byte, and the body
     * follows from index 1.
     */
    private static ReceiveState state = ReceiveState.SYN_FE;
    private static byte[] frameBuffer = new byte[200];
    /**
     * Ring of received bytes: receive() advances writePos and pumpOne() advances readPos. When the
     * two are equal, nothing is unread.
     */
    private static byte[] ringBuffer = new byte[1000];
    private static int readPos = 0;
    private static int writePos = 0;
    private static int frameIndex = 0;
    /**
     * Volatile because it is set by the pump thread in start() and read by startPump, stop and
     * receive on other threads.
     */
    private static volatile boolean running = false;
    private static int lastCmdId = 0;
    public static byte sequence = 0x00;

    ReceiveCommand(int len, byte code)
    {
        this.code = code;
        this.length = len;
    }

    /**
     * Adds the bytes with byte overflow, i.e. modulo 256: 06 00 04 04 00 00 sums to 0x0E.
     */
    private static byte checksum(byte[] data, int start, int count)
    {
        byte sum = 0x00;
        for (int idx = start; idx < start + count; idx++)
        {
            sum += data[idx];
        }

        return sum;
    }

    public static void feedByte(byte b)
    {
        switch (state)
        {
            case SYN_FE:
                if (b != 0x53) return;
                state = ReceiveState.SYN_VR;
                break;
            case SYN_VR:
                if (b != 0x4E)
                {
                    state = ReceiveState.SYN_FE;
                    return;
                }
                state = ReceiveState.LEN;
                break;
            case LEN:
                // The length byte counts itself plus the body, so anything below 4 is too short
                // for length, two id bytes and the command. Because byte is signed, values 0x80
                // and above are negative and are rejected too, so frames carry 4 to 127 bytes.
                if (b < 4)
                {
                    state = ReceiveState.SYN_FE;
                    return;
                }

                frameIndex = 0;
                frameBuffer[frameIndex++] = b;
                state = ReceiveState.PBODY;
                break;
            case PBODY:
                frameBuffer[frameIndex++] = b;
                // Stops once frameIndex reaches the length byte; for length 6 that is indexes
                // 0..5, and the next byte is the checksum.
                if (frameIndex < frameBuffer[0]) return;
                state = ReceiveState.CHKSUM;
                break;
            case CHKSUM:
                state = ReceiveState.SYN_FE;
                // The checksum byte must equal the sum of every stored byte, the length byte
                // included. On a mismatch the frame is dropped, and the parser has already been
                // reset to SYN_FE.
                if (b != ReceiveCommand.checksum(frameBuffer, 0, frameIndex)) return;

                // Bytes 1 and 2 joined big-endian; both are masked so a negative byte cannot
                // spread sign bits into the high half.
                lastCmdId = ((frameBuffer[1] << 8) & 0xFF00) | (frameBuffer[2] & 0xFF);
                handleIfMatch(frameBuffer, frameIndex);
                break;
        }
    }

    /**
     * Appends len bytes of data to the ring buffer, wrapping at 1000; len must not exceed
     * data.length, nor 999, the most unread bytes the ring holds. While the pump runs, this waits
     * until it has read enough to leave room. For TRIVIDIA_BLE the bytes go to BleSender with cum
     * and never reach the ring buffer.
     */
    public static void receive(byte[] data, int len, String cum)
    {
        LogUtil.log("SN_ReceiveLib", HexUtil.toHexString(data));
        if (DeviceConfig.protocolVersion.equals(ProtocolVersion.TRIVIDIA_BLE))
        {
            BleSender.handleReceived(data, cum);
        }
        else
        {
            // Free space is (readPos - writePos + 999) % 1000. One slot is kept empty so that a
            // full ring never looks empty: readPos 10 with writePos 500 leaves 509 free. When the
            // pump is not running, nothing waits.
            while (running && (readPos - writePos + 999) % 1000 < len)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException ignored)
                {
                }
            }
            if (writePos + len <= 1000)
            {
                System.arraycopy(data, 0, ringBuffer, writePos, len);
                writePos = writePos + len;
            }
            else
            {
                // Wrapping example: writePos 990 and len 25 put 10 bytes at 990..999 and 15 at
                // 0..14, and leave writePos at 15.
                int firstSegmentLen = 1000 - writePos;
                int secondSegmentLen = len - firstSegmentLen;

                System.arraycopy(data, 0, ringBuffer, writePos, firstSegmentLen);

                System.arraycopy(data, firstSegmentLen, ringBuffer, 0, secondSegmentLen);

                writePos = secondSegmentLen;
            }
        }
    }

    private static boolean handleFrame(byte[] frame)
    {
        // For WL_1, each incoming frame first triggers a connection attempt if none is up, before
        // the command is examined.
        if (DeviceConfig.protocolVersion == ProtocolVersion.WL_1 && !CoreMessenger.isConnected())
        {
            ConnectionManager.connect(null);
        }
        ReceiveCommand cmd = VALID_COMMAND;
        // The first constant whose code equals byte 3 wins. A byte with no match leaves
        // VALID_COMMAND, and the switch then falls to return false.
        for (ReceiveCommand command : values())
        {
            if (frame[3] == command.getCode())
            {
                cmd = command;
                break;
            }
        }
        int eventId;
        switch (cmd)
        {
            case READ_CURRENT_RESULT:
                Date createTime;
                float bloodSugarValue = 0.0f;
                byte isOutOfRange = 0x00;
                float temperature = 0.0f;
                // The length byte selects the record layout. 0x10 and 0x12 carry seconds, a
                // temperature and a range flag; 0x0E and any other length carry minutes only and
                // leave the temperature 0 and the flag 0.
                if ((frame[0] & 0xFF) == 0x10)
                {
                    byte[] dateData = new byte[12];
                    System.arraycopy(frame, 4, dateData, 0, 12);
                    // The meter sends years since 2000, and the deprecated Date constructor counts
                    // years from 1900 and months from 0, so 100 is added to the year and 1 is
                    // taken off the month.
                    int year = (dateData[0] & 0xFF) + 100;
                    int month = (dateData[1] & 0xFF);
                    int dayOfMonth = (dateData[2] & 0xFF);
                    int hourOfDay = (dateData[3] & 0xFF);
                    int minute = (dateData[4] & 0xFF);
                    int second = (dateData[5] & 0xFF);
                    createTime = new Date(year, month - 1, dayOfMonth, hourOfDay, minute, second);
                    // Values are big-endian tenths: 0x00 0x5A is 90, which gives 9.0. The
                    // temperature below uses the same scaling.
                    bloodSugarValue = (float) ((((dateData[6] & 0xFF) << 8) + (dateData[7] & 0xFF)) / 10.0);
                    isOutOfRange = dateData[11];
                    temperature = (float) ((((dateData[9] & 0xFF) << 8) + (dateData[10] & 0xFF)) / 10.0);
                }
                else if ((frame[0] & 0xFF) == 0x0E)
                {
                    byte[] dateData = new byte[11];
                    System.arraycopy(frame, 4, dateData, 0, 11);
                    int year = (dateData[0] & 0xFF) + 100;
                    int month = (dateData[1] & 0xFF);
                    int dayOfMonth = (dateData[2] & 0xFF);
                    int hourOfDay = (dateData[3] & 0xFF);
                    int minute = (dateData[4] & 0xFF);
                    int second = 0;
                    createTime = new Date(year, month - 1, dayOfMonth, hourOfDay, minute, second);
                    bloodSugarValue = (float) ((((dateData[5] & 0xFF) << 8) + (dateData[6] & 0xFF)) / 10.0);
                }
                else if ((frame[0] & 0xFF) == 0x12)
                {
                    byte[] dateData = new byte[14];
                    System.arraycopy(frame, 4, dateData, 0, 14);
                    int year = (dateData[0] & 0xFF) + 100;
                    int month = (dateData[1] & 0xFF);
                    int dayOfMonth = (dateData[2] & 0xFF);
                    int hourOfDay = (dateData[3] & 0xFF);
                    int minute = (dateData[4] & 0xFF);
                    int second = (dateData[5] & 0xFF);
                    createTime = new Date(year, month - 1, dayOfMonth, hourOfDay, minute, second);
                    bloodSugarValue = (float) ((((dateData[6] & 0xFF) << 8) + (dateData[7] & 0xFF)) / 10.0);
                    temperature = (float) ((((dateData[9] & 0xFF) << 8) + (dateData[10] & 0xFF)) / 10.0);
                    isOutOfRange = dateData[13];
                }
                else
                {
                    byte[] dateData = new byte[7];
                    System.arraycopy(frame, 4, dateData, 0, 7);
                    int year = (dateData[0] & 0xFF) + 100;
                    int month = (dateData[1] & 0xFF);
                    int dayOfMonth = (dateData[2] & 0xFF);
                    int hourOfDay = (dateData[3] & 0xFF);
                    int minute = (dateData[4] & 0xFF);
                    int second = 0;
                    createTime = new Date(year, month - 1, dayOfMonth, hourOfDay, minute, second);
                    bloodSugarValue = (float) ((((dateData[5] & 0xFF) << 8) + (dateData[6] & 0xFF)) / 10.0);
                }

                //近期数据
                BloodSugarData currentResult = new BloodSugarData();
                currentResult.setCreatTime(createTime);
                currentResult.setBloodSugarValue(bloodSugarValue);
                currentResult.setCode(isOutOfRange);
                currentResult.setTemperature(temperature);
                currentResult.setIsHistory("-1");
                // The live reading is posted as event 0x2006, marked "-1" to set it apart from
                // history records, which parseHistoryRecord marks "1".
                DeviceEventHandler.post(0X2006, currentResult);

                try
                {
                    // Holds the calling thread for one second after the post and before the
                    // optional upload; an interrupt is printed and the upload still goes ahead.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // Upload modes 0 and 3 forward readings to CoreMessenger; live readings go with
                // the history flag false.
                if (DeviceConfig.uploadMode == 0 || DeviceConfig.uploadMode == 3)
                    CoreMessenger.upload(currentResult, false, null);
                return true;
            case VALID_COMMAND:
                break;
            case HAND_CONNECT:
                /**
                 * 从机指令
                 */
                if (frame[4] == 0x43 && frame[5] == 0x41 && frame[6] == 0x52 && frame[7] == 0x45)
                {
                    // Event 0x2005 carries 1 only when bytes 4 to 7 equal the fixed four-byte tag
                    // in the condition, and 0 for any other reply.
                    eventId = 0X2005;
                    DeviceEventHandler.post(eventId, 1);
                }
                else
                {
                    eventId = 0X2005;
                    DeviceEventHandler.post(eventId, 0);
                }
                return true;
            case ERROR_STATE:
                byte errorCodeHigh = 0x00;
                // A 0x01 at index 4 adds 0x10 to the code at index 5: 0x01 with 0x03 posts 0x13.
                // Any other value at index 4 posts the index-5 code as it is.
                if (frame[4] == 0x01) errorCodeHigh = 0x10;
                DeviceEventHandler.post(0x200D, (byte) (errorCodeHigh + frame[5]));
                return true;
            case SETTING_TIME:
                // The meter answers with the time it now holds: year offset, month, day, hour,
                // minute from index 4.
                byte[] timeSet = new byte[5];
                System.arraycopy(frame, 4, timeSet, 0, 5);
                DeviceEventHandler.post(0X2008, timeSet);
                return true;
            case READ_MACHINEID:
                byte[] machineIds = new byte[5];
                // The five id bytes are taken from index 11 onward. Bytes 4 to 10 of this reply
                // are not used.
                System.arraycopy(frame, 11, machineIds, 0, 5);

                DeviceEventHandler.post(0X2009, machineIds);
                return true;
            case CLEAR_HISTORY_DATAS:
                eventId = 0X200A;
                // The clear reply reports success in byte 5, and event 0x200A carries 1 or 0; the
                // shutdown reply below reports it in byte 4 instead.
                if (frame[5] == 0x01)
                {
                    DeviceEventHandler.post(eventId, 1);
                }
                else
                {
                    DeviceEventHandler.post(eventId, 0);
                }
                return true;
            case MODIFY_CORRECTION_CODE:
                eventId = 0X200B;
                DeviceEventHandler.post(eventId, Byte.valueOf(frame[5]));
                return true;
            case START_TEST:
                eventId = 0X2010;
                DeviceEventHandler.post(eventId);
                return true;
            case SHUTDOWN_MACHINE:
                eventId = 0X200C;
                if (frame[4] == 0x01)
                {
                    DeviceEventHandler.post(eventId, 1);
                }
                else
                {
                    DeviceEventHandler.post(eventId, 0);
                }
                return true;
            case PENDING_TEST:
                eventId = 0X200F;
                DeviceEventHandler.post(eventId);
                return true;
            case DATA_SYNC:
                int number;
                Date creatTime = null;
                float bloodSugar = 0;
                // Length 0x10 gives a record number, a date with seconds and the value. Any other
                // length drops the seconds and moves the value one byte earlier, to body offsets 7
                // and 8.
                if ((frame[0] & 0xFF) == 0x10)
                {
                    byte[] buffer = new byte[12];
                    System.arraycopy(frame, 4, buffer, 0, 12);
                    // Record number is big-endian from frame bytes 4 and 5: 0x01 0x02 gives 258.
                    number = ((buffer[0] & 0xFF) << 8) + (buffer[1] & 0xFF);
                    int year = (buffer[2] & 0xFF);
                    int month = (buffer[3] & 0xFF);
                    int day = (buffer[4] & 0xFF);
                    int hour = (buffer[5] & 0xFF);
                    int minute = (buffer[6] & 0xFF);
                    int second = (buffer[7] & 0xFF);
                    creatTime = new Date(year + 100, month - 1, day, hour, minute, second);
                    bloodSugar = (float) ((((buffer[8] & 0xFF) << 8) + (buffer[9] & 0xFF)) / 10.0);
                }
                else
                {
                    byte[] buffer = new byte[10];
                    System.arraycopy(frame, 4, buffer, 0, 10);
                    number = ((buffer[0] & 0xFF) << 8) + (buffer[1] & 0xFF);
                    int year = (buffer[2] & 0xFF);
                    int month = (buffer[3] & 0xFF);
                    int day = (buffer[4] & 0xFF);
                    int hour = (buffer[5] & 0xFF);
                    int minute = (buffer[6] & 0xFF);
                    creatTime = new Date(year + 100, month - 1, day, hour, minute);
                    bloodSugar = (float) ((((buffer[7] & 0xFF) << 8) + (buffer[8] & 0xFF)) / 10.0);
                }

                //近期数据
                BloodSugarData dataRecently = new BloodSugarData();
                dataRecently.setCreatTime(creatTime);
                dataRecently.setBloodSugarValue(bloodSugar);
                dataRecently.setIsHistory("-1");
                dataRecently.setDataNum(number);
                DeviceEventHandler.post(0X200E, dataRecently);
                return true;
            case READ_HISTORY_RESULT:
                ArrayList<BloodSugarData> historys = new ArrayList<BloodSugarData>();
                // A zero total means no records. A set callback gets an empty list with page 0 of 0.
                if (frame[4] == 0x00)
                {
                    historys.clear();
                    if (SN_MainHandler.historyCallBack != null)
                    {
                        SN_MainHandler.historyCallBack.onReceiveSucess(historys, 0, 0);
                    }
                }
                else
                {
                    // totalNo and currentNo are the page count and the current page. Both are
                    // signed bytes, so pages above 127 come out negative.
                    int totalNo = frame[4];
                    int currentNo = frame[5];
                    int recordCount;
                    int recordStart = 7;
                    int byteCount = 8;
                    // WL_WEIXIN_BLE pages hold one 14-byte record starting at index 6, and their
                    // page index is raised by one. Other versions give the record count at index 6
                    // and 8-byte records from index 7.
                    if (DeviceConfig.protocolVersion == ProtocolVersion.WL_WEIXIN_BLE)
                    {
                        byteCount = 14;
                        recordStart = 6;
                        recordCount = 1;
                        currentNo++;
                    }
                    else
                    {
                        recordCount = frame[6];
                    }
                    // A negative count, or records that would run past the frame array, abandon
                    // the page and return false: 3 records of 8 bytes take indexes 7..30.
                    if (recordCount < 0 || recordStart + recordCount * byteCount > frame.length)
                    {
                        return false;
                    }
                    int historyLen = recordCount * byteCount;
                    byte[] historyData = new byte[historyLen];
                    historys.clear();

                    System.arraycopy(frame, recordStart, historyData, 0, historyLen);

                    /**
                     * 截取每条数据
                     */
                    for (int i = 0; i < recordCount; i++)
                    {
                        byte[] singleData = new byte[byteCount];
                        System.arraycopy(historyData, i * byteCount, singleData, 0, byteCount);
                        historys.add(parseHistoryRecord(singleData));
                    }
                    // Pages reach the callback only while connected, but the upload below does not
                    // depend on that.
                    if (CoreMessenger.isConnected() && SN_MainHandler.historyCallBack != null)
                    {
                        SN_MainHandler.historyCallBack.onReceiveSucess(historys, currentNo, totalNo);
                    }
                    if (DeviceConfig.uploadMode == 0 || DeviceConfig.uploadMode == 3)
                        CoreMessenger.upload(historys, true, null);

                    // After the last page the callback is cleared, so later pages, or a repeat of
                    // this one, reach no callback until one is set again.
                    if (currentNo == totalNo)
                    {
                        SN_MainHandler.historyCallBack = null;
                    }
                }
                return true;
        }
        return false;
    }

    private static boolean handleIfMatch(byte[] frame, int len)
    {
        // Through feedByte this always matches, because PBODY stops exactly when frameIndex equals
        // frame[0]. The result of handleFrame is not passed on.
        if ((byte) len != frame[0]) return false;
        ReceiveCommand.handleFrame(frame);
        return true;
    }

    /**
     * An 8-byte record holds year, month, day, hour and minute at 0 to 4 and the value at 5 and 6.
     * A longer record takes the minute from byte 5, ignores byte 4 and reads the value from 6 and
     * 7. Values are tenths, as in live readings.
     */
    private static BloodSugarData parseHistoryRecord(byte[] singleData)
    {
        BloodSugarData bloodSugarData;
        Date creatTime;
        int bloodSugar;
        int year = (singleData[0] & 0xFF) + 100;
        int month = (singleData[1] & 0xFF);
        int day = (singleData[2] & 0xFF);
        int hour = (singleData[3] & 0xFF);
        int minute = (singleData[4] & 0xFF);
        if (singleData.length > 8)
        {
            int longRecordMinute = (singleData[5] & 0xFF);
            creatTime = new Date(year, month - 1, day, hour, longRecordMinute);
            bloodSugar = ((singleData[6] & 0xFF) << 8) + (singleData[7] & 0xFF);
            bloodSugarData = new BloodSugarData();
        }
        else
        {
            creatTime = new Date(year, month - 1, day, hour, minute);
            bloodSugar = ((singleData[5] & 0xFF) << 8) + (singleData[6] & 0xFF);
            bloodSugarData = new BloodSugarData();
        }
        float bloodSugarValue = (float) (bloodSugar / 10.0);
        bloodSugarData.setCreatTime(creatTime);
        bloodSugarData.setBloodSugarValue(bloodSugarValue);
        bloodSugarData.setIsHistory("1");

        return bloodSugarData;
    }

    public static boolean isRunning()
    {
        return running;
    }

    public static void stop()
    {
        // The pump loop ends after its current 10 ms sleep and one more byte step; anything left
        // unread stays in the ring.
        running = false;
    }

    /**
     * Runs start() on a thread of its own and returns once it runs: start() clears the ring buffer,
     * so nothing may be received before that.
     */
    public static Thread startPump()
    {
        Thread pump = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                start();
            }
        }, "ReceiveCommand");
        pump.start();
        // Spins until start() has set running on the new thread, so receive() cannot write into
        // the ring before start() resets its positions.
        while (!running)
        {
            Thread.yield();
        }
        return pump;
    }

    public static void start()
    {
        // Sets running before it resets the positions, which is why startPump can return as soon
        // as running is true. The loop then holds the calling thread until stop().
        running = true;
        writePos = 0;
        readPos = 0;
        while (running)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ignored)
            {
            }
            // Each pass sleeps 10 ms and then moves at most one byte, so parsing keeps pace with
            // roughly a hundred bytes a second at best.
            pumpOne();
        }
    }

    private static void pumpOne()
    {
        if (readPos == writePos)
            return;

        // The byte goes to the parser for the current protocol version, which is looked up again
        // for every byte, so a change to DeviceConfig.protocolVersion takes effect at the next
        // byte.
        ProtocolDispatcher.forVersion(DeviceConfig.protocolVersion).feedByte(ringBuffer[readPos++]);
        if (readPos >= 1000)
        {
            readPos = 0;
        }
    }

    public byte getCode()
    {
        return code;
    }

}
