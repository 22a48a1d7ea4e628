/*
 * Holds the device's switch group in a static field that the app sets and readers fetch.
 */
package common;

public class ConfigSource {
    /** This device's switch group, set by the app; gray lists name the groups they apply to. */
    public static String switchGroup;

    public static String getSwitchGroup() {
        return switchGroup;
    }
}
