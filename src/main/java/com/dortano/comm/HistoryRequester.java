package com.dortano.comm;

/** Asks a TRIVIDIA_BLE meter for all, the first or the last stored record (record access operators 1, 5, 6). */
public class HistoryRequester
{
    public static void requestAll()
    {
        BleSender.requestRecords((byte) 0x01);
    }

    public static void requestFirst()
    {
        BleSender.requestRecords((byte) 0x05);
    }

    public static void requestLast()
    {
        BleSender.requestRecords((byte) 0x06);
    }
}
