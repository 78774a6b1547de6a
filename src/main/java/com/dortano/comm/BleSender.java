package com.dortano.comm;

import com.dortano.bluetoothle.SN_BluetoothLeConnection;
import com.dortano.config.DeviceConfig;
import com.dortano.core.CoreMessenger;
import com.dortano.domain.BloodSugarData;
import com.dortano.handler.DeviceEventHandler;
import com.dortano.handler.SN_MainHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * The BLE path of TRIVIDIA_BLE, the Bluetooth Glucose Profile: glucose measurement notifications
 * become readings (history records while a record request is open, the current result
 * otherwise), and the record access control point's answer (response code, operator, request,
 * result) closes a record request.
 */
public class BleSender
{
    public static final UUID GLUCOSE_MEASUREMENT = UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb");
    public static final UUID RECORD_ACCESS = UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb");
    private static final byte RESPONSE_CODE = 0x06, REPORT_RECORDS = 0x01, SUCCESS = 0x01, NO_RECORDS = 0x06;
    private static ArrayList<BloodSugarData> records;

    /** Writes a request to the meter's record access control point and collects what it reports. */
    static void requestRecords(byte operator)
    {
        records = new ArrayList<>();
        SN_BluetoothLeConnection.getBlueToothBleConnection().write(RECORD_ACCESS, new byte[]{REPORT_RECORDS, operator});
    }

    public static void handleReceived(byte[] data, String uuid)
    {
        if (uuid == null || data == null || data.length < 3)
        {
            return;
        }
        UUID from = UUID.fromString(uuid);
        if (from.equals(GLUCOSE_MEASUREMENT))
        {
            BloodSugarData reading = parseMeasurement(data);
            if (reading == null)
            {
                return;
            }
            if (records != null)
            {
                reading.setIsHistory("1");
                records.add(reading);
            }
            else
            {
                reading.setIsHistory("-1");
                DeviceEventHandler.post(0x2006, reading);
                if (DeviceConfig.uploadMode == 0 || DeviceConfig.uploadMode == 3)
                {
                    CoreMessenger.upload(reading, false, null);
                }
            }
        }
        else if (from.equals(RECORD_ACCESS) && data.length >= 4 && data[0] == RESPONSE_CODE && data[2] == REPORT_RECORDS
                && records != null && (data[3] == SUCCESS || data[3] == NO_RECORDS))
        {
            ArrayList<BloodSugarData> done = records;
            records = null;
            if (SN_MainHandler.historyCallBack != null)
            {
                SN_MainHandler.historyCallBack.onReceiveSucess(done, done.isEmpty() ? 0 : 1, done.isEmpty() ? 0 : 1);
                SN_MainHandler.historyCallBack = null;
            }
            if (!done.isEmpty() && (DeviceConfig.uploadMode == 0 || DeviceConfig.uploadMode == 3))
            {
                CoreMessenger.upload(done, true, null);
            }
        }
    }

    /**
     * Flags, sequence number (little-endian), base time (year little-endian, month, day, hour,
     * minute, second), an optional time offset in minutes, then the concentration as an SFLOAT in
     * kg/L (flag 0x04 clear) or mol/L, turned into mmol/L. Null when the record has no concentration.
     */
    static BloodSugarData parseMeasurement(byte[] d)
    {
        int flags = d[0] & 0xff;
        int pos = 10;
        if (d.length < pos || (flags & 0x02) == 0)
        {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set((d[3] & 0xff) | (d[4] & 0xff) << 8, (d[5] & 0xff) - 1, d[6] & 0xff, d[7] & 0xff, d[8] & 0xff, d[9] & 0xff);
        if ((flags & 0x01) != 0)
        {
            c.add(Calendar.MINUTE, (short) ((d[10] & 0xff) | (d[11] & 0xff) << 8));
            pos += 2;
        }
        if (d.length < pos + 2)
        {
            return null;
        }
        int raw = (d[pos] & 0xff) | (d[pos + 1] & 0xff) << 8;
        int mantissa = raw & 0x0fff, exponent = raw >> 12;
        if (mantissa >= 0x0800)
        {
            mantissa -= 0x1000;
        }
        if (exponent >= 0x8)
        {
            exponent -= 0x10;
        }
        double value = mantissa * Math.pow(10, exponent);
        double mmol = (flags & 0x04) != 0 ? value * 1000 : value * 100000 / 18.0;
        BloodSugarData reading = new BloodSugarData();
        reading.setCreatTime(c.getTime());
        reading.setBloodSugarValue((float) (Math.round(mmol * 10) / 10.0));
        reading.setDataNum((d[1] & 0xff) | (d[2] & 0xff) << 8);
        return reading;
    }
}
