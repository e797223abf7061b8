package app.util;

import android.util.Log;

public class Logger {

    /**
     * Private with no setter, so it stays true.
     */
    private static boolean enabled = true;

    /**
     * log and logException only forward to logInfo and logError.
     */
    public static void log(String s) {
        logInfo(s);
    }

    public static void logError(Throwable throwable) {
        final String msg;
        if (enabled) {
            msg = stackTraceOf(throwable);
            new StringBuilder().append("ERROR: ").append(msg);
        }
    }

    public static void logException(Throwable throwable) {
        logError(throwable);
    }

    public static void logInfo(String s) {
        if (enabled) {
            new StringBuilder().append("INFO: ").append(s);
        }
    }

    /**
     * Renders the full stack trace text through Android's Log.
     */
    private static String stackTraceOf(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}
