/*
 * Gives the printer code one switchable logger. Each log call checks a volatile flag and, only
 * when it is set, writes to android.util.Log under a fixed tag, prefixed with the calling method's
 * name taken from a fresh stack trace. bytesToHex does not depend on the flag; ConnectedThread
 * also uses it to format replies for comparison.
 */
package com.renvevel;

import android.util.Log;

/**
 * Logs the printer service's calls to android.util.Log while debug mode is on, and nothing while
 * it is off (the default).
 */
final class DebugLog {
    private static final String TAG = "BluetoothPrinter";
    /**
     * Volatile so that a change made on one thread is seen by the connection threads that log.
     */
    private static volatile boolean debugMode = false;

    private DebugLog() {
    }

    /**
     * Turns logging on or off.
     */
    static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    /**
     * Logs the name of the calling method.
     */
    static void logTrace() {
        if (debugMode) {
            Log.d(TAG, callerName());
        }
    }

    /**
     * Logs the name of the calling method and the given text.
     */
    static void logTrace(String text) {
        if (debugMode) {
            Log.d(TAG, callerName() + ": " + text);
        }
    }

    /**
     * Logs the name of the calling method, the given text and the exception.
     */
    static void logException(String text, Exception e) {
        if (debugMode) {
            Log.e(TAG, callerName() + ": " + text, e);
        }
    }

    /**
     * Writes each byte as two upper-case hex digits followed by one space, so {0x1B, 0x00} gives
     * "1B 00 ".
     */
    static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            // Masking with 0xFF makes a negative byte such as (byte) 0xF0 print as F0 rather than
            // as a sign-extended int.
            hex.append(String.format("%02X ", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * The method that called the logging method: frame 0 is this method, frame 1 the logging one.
     */
    private static String callerName() {
        // Index 2 is right only when callerName is called directly from a logging method. The
        // stack trace is built on every call, which the debugMode checks avoid while logging is
        // off.
        return new Throwable().getStackTrace()[2].getMethodName();
    }
}
