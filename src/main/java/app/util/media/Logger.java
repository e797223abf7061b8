/*
 * log passes messages to print unless the type is "e" in any letter case; logException sends stack
 * traces with type "e".
 */
package app.util.media;

import android.util.Log;

public class Logger {

    public static void log(String type, String message) {
        if (!type.equalsIgnoreCase("e")) {
            print(message);
        }
    }

    public static void print(String message) {

    }

    public static void logException(Throwable e) {
        Logger.log("e", Log.getStackTraceString(e));
    }

}
