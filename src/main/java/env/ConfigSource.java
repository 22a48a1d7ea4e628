/*
 * Static int that the app sets to choose which entry of a switch string applies; it defaults to 0.
 */
package env;

public class ConfigSource {
    /** This process's index in a switch string, set by the app. */
    public static int source;

    public static int getSource() {
        return source;
    }
}
