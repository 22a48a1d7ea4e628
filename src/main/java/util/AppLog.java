/*
 * Static wrappers that send messages to android.util.Log at info, debug, warn and error levels.
 * printException uses the throwable's own string as the message.
 */
package util;

import android.util.Log;

public class AppLog {
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void printError(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void printException(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }
}
