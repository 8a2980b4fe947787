package com.renvolix.ipc.poc.utils;

/**
 * String helpers.
 */
public class StringUtil {

    /** true for null or "" */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** the first length bytes as upper-case hex pairs separated by spaces, e.g. "AA 06 00" */
    public static String byteToHexString(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }
}
