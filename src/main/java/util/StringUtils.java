/*
 * Reports whether a string is null or has no characters at all.
 */
package util;

public class StringUtils {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
