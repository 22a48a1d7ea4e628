/*
 * Decides from a comma-separated switch value whether the switch is on for one source index.
 */
package common;

/**
 * A switch value is a comma-separated list of gray levels, one per source, e.g. "0", "64" or
 * "64,64,64". The switch is on for a source when its entry is a number above 0; a missing or
 * non-numeric entry is off.
 */
public class SwitchParser {
    public static boolean isEnabled(int source, String value) {
        if (value == null || source < 0) {
            return false;
        }
        // For source 1 and "64,0", levels is ["64","0"] and the entry "0" parses to 0, so the
        // switch is off; source 2 is past the end, so it is also off.
        String[] levels = value.split(",");
        if (source >= levels.length) {
            return false;
        }
        try {
            // trim lets entries written with spaces after the commas, such as " 64", still count.
            return Integer.parseInt(levels[source].trim()) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
