package com.telvinix.diag;

/**
 * The engine's diagnostics log. Hands each message on to Android's log.
 */
public final class Log {

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
