/*
 * Singleton facade that reads the link choice settings straight from ConfigCenter on every call,
 * with no caching.
 */
package config;

import util.ConfigCenter;

/** Reads the link choice settings from ConfigCenter. */
public class DtnConfig {
    private static final DtnConfig INSTANCE = new DtnConfig();

    public static DtnConfig getInstance() {
        return INSTANCE;
    }

    /** The value of the key in ConfigCenter, "" when unset. */
    public String getString(String key) {
        String value = ConfigCenter.getInstance().getConfig(key);
        // Mapping null to "" lets callers test or split the value without null checks.
        return value == null ? "" : value;
    }
}
