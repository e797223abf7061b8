/*
 * Static logging front end over android.util.Log. Each method writes nothing while the shared
 * enabled flag is false, and the many aliases funnel into a few Log calls. Methods without a tag
 * write under "Box" and add an INFO: or ERROR: prefix.
 */
package app.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "Box";

    /**
     * Switched once at process start, from R.bool.logs_activados.
     */
    private static boolean enabled = true;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean isDebugEnabled() {
        return enabled;
    }

    public static void log(String s) {
        logInfo(s);
    }

    public static void log(String tag, String message) {
        if (enabled) {
            // String.valueOf turns a null message into the text "null" before it reaches Log.
            Log.i(tag, String.valueOf(message));
        }
    }

    public static void logMessage(String tag, String message) {
        log(tag, message);
    }

    public static void debug(String tag, String message) {
        if (enabled) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void info(String tag, String message) {
        log(tag, message);
    }

    public static void warn(String tag, String message) {
        if (enabled) {
            Log.w(tag, String.valueOf(message));
        }
    }

    public static void error(String tag, String message) {
        if (enabled) {
            Log.e(tag, String.valueOf(message));
        }
    }

    public static void error(String message, Throwable throwable) {
        if (enabled) {
            Log.e(TAG, message, throwable);
        }
    }

    public static void error(Throwable throwable) {
        logError(throwable);
    }

    public static void exception(Throwable throwable) {
        logError(throwable);
    }

    public static void failure(String tag, Throwable throwable) {
        // Overload resolution picks error(String, Throwable), so the tag becomes the message and
        // the entry goes under "Box" rather than under the tag.
        error(tag, throwable);
    }

    /**
     * A null object formats as "null".
     */
    public static String format(Object object) {
        return String.valueOf(object);
    }

    public static void logError(Throwable throwable) {
        if (enabled) {
            // The full stack trace, causes included, forms the whole message; the throwable is not
            // passed to Log separately.
            Log.e(TAG, new StringBuilder().append("ERROR: ").append(stackTraceOf(throwable)).toString());
        }
    }

    public static void logException(Throwable throwable) {
        logError(throwable);
    }

    public static void logInfo(String s) {
        if (enabled) {
            Log.i(TAG, new StringBuilder().append("INFO: ").append(s).toString());
        }
    }

    private static String stackTraceOf(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}
