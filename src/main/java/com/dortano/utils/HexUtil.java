package com.dortano.utils;

public class HexUtil {
    /** 8-bit sum of data[start] up to data[end - 1], the sum ReceiveCommand checks. */
    public static byte checksum(byte[] data, int start, int end) {
        byte sum = 0;
        for (int i = start; i < end; i++) {
            sum += data[i];
        }
        return sum;
    }

    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X ", b & 0xff));
        }
        return sb.toString().trim();
    }
}
