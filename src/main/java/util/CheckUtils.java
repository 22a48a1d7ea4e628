/*
 * Small static helpers for blank checks and comma-list membership.
 */
package util;

import java.util.Arrays;

public class CheckUtils {
    public static boolean shouldLog(boolean traceEnabled) {
        return traceEnabled;
    }

    public static boolean isBlank(String s) {
        // Strings made only of whitespace count as blank.
        return s == null || s.trim().isEmpty();
    }

    /** Whether the comma-separated list holds the item. A blank item is in no list. */
    public static boolean contains(String item, String list) {
        // Items are matched exactly after splitting on commas, with no trimming: "b" is in "a,b"
        // but not in "a, b".
        return !isBlank(item) && list != null && Arrays.asList(list.split(",")).contains(item);
    }
}
