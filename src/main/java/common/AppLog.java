/*
 * Thin static wrappers that forward warning, info and error messages to android.util.Log under the
 * caller's tag.
 */
package common;

import android.util.Log;

public class AppLog {
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
