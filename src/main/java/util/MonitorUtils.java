/*
 * Static helpers that write fields into a request's monitor map and read them back.
 */
package util;

import java.util.Map;

/** Puts fields into a request's monitor map and reads them back. */
public class MonitorUtils {
    public static void putValue(Map<String, String> monitor, String key, String value) {
        monitor.put(key, value);
    }

    /**
     * Same as putValue: a later put under the same key overwrites the earlier value.
     */
    public static void putItem(Map<String, String> monitor, String key, String value) {
        putValue(monitor, key, value);
    }

    public static String getValue(Map<String, String> monitor, String key) {
        return monitor.get(key);
    }
}
