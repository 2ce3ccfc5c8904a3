package com.evdatix.obj;

import android.util.Log;

/**
 * Debug tools
 */
public class Debug {
    /**
     * Default for the no-argument constructor, so logging is on unless false is passed in.
     */
    private final boolean DEF_DEBUG = true;

    public static final int DATA_FORMAT_DECIMAL = 0x0000;

    public static final int DATA_FORMAT_BINARY = 0x0001;

    public static final int DATA_FORMAT_HEXDECIMAL = 0x0002;

    private static final String DEBUG_NULL = "no data";

    private boolean debugTag;

    public Debug() {
        debugTag = DEF_DEBUG;
    }

    public Debug(boolean isDebug) {
        debugTag = isDebug;
    }

    /**
     * Get the debug status
     */
    public boolean getDebugStatus() {
        return debugTag;
    }


    /**
     * Logs at info level when debugging is on
     */
    public void logI(String tag, String info) {
        // All three log methods print nothing when the flag is off; callers need no checks of
        // their own.
        if (debugTag) {
            Log.i(tag, info);
        }
    }

    /**
     * Logs at debug level when debugging is on
     */
    public void logD(String tag, String msg) {
        if (debugTag) {
            Log.d(tag, msg);
        }
    }

    /**
     * Logs at error level when debugging is on
     */
    public void logE(String tag, String msg, Throwable err) {
        if (debugTag) {
            Log.e(tag, msg, err);
        }
    }

    /**
     * Get the bytes as comma separated hex text
     */
    public static String printBytes(byte[] data) {
        return printBytes(data, DATA_FORMAT_HEXDECIMAL);
    }

    /**
     * Get the bytes as comma separated text in the given format
     */
    public static String printBytes(byte[] data, int dataFormat) {
        // Data must not be null, since its length is read first. An empty array gives "no data"
        // rather than an empty string.
        String temp = "";
        int len = data.length;
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                // A format code other than the three constants appends nothing, so the result is
                // an empty string.
                switch (dataFormat) {
                    case DATA_FORMAT_DECIMAL:
                        // Bytes are signed, so 0xFF prints as -1. For example, {-1, 7} gives
                        // "-1,7".
                        temp = temp + (data[i]) + ",";
                        break;

                    case DATA_FORMAT_BINARY:
                        temp = temp + (ByteUtil.byteToBinary(data[i])) + ",";
                        break;

                    case DATA_FORMAT_HEXDECIMAL:
                        temp = temp + (ByteUtil.byteToHexStr(data[i])) + ",";
                        break;
                }
            }
            // Drops the trailing comma. Math.max keeps the unknown-format case from calling
            // substring(0, -1).
            temp = temp.substring(0, Math.max(0, temp.length() - 1));
        } else {
            temp = DEBUG_NULL;
        }
        return temp;
    }

    /**
     * Get the ints as comma separated text
     */
    public String printIntArrs(int[] iArrs) {
        String temp = "";
        for (int i = 0; i < iArrs.length; i++) {
            temp += String.valueOf(iArrs[i]) + ",";
        }
        // Drops the trailing comma. For example, {3, 10} gives "3,10".
        temp = temp.substring(0, Math.max(0, temp.length() - 1));
        return temp;
    }
}
