/*
 * Formats request log text without writing it anywhere.
 */
package com.nortetec.worldscreen.phone.engine.utils;

public class UtilsFor3SLog {
    public final static int LOG_TYPE_START = 1;
    public final static int LOG_TYPE_END = 2;

    /**
     * Type 1 gives start request message; type 2 gives end with two spaces before request; any
     * other type gives a leading space.
     */
    public static String printLog(int type, String message) {
        StringBuffer buffer = new StringBuffer();

        if (type == LOG_TYPE_START) {
            buffer.append("start");
        } else if (type == LOG_TYPE_END) {
            buffer.append("end ");
        }
        buffer.append(" request ");
        buffer.append(message);
        return buffer.toString();
    }
}
