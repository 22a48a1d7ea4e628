/*
 * Process-wide config store that passes each change to the listeners registered for its key.
 * Values live in a concurrent map and listeners in a copy-on-write list, so registration and
 * notification may happen on different threads. Listeners are called synchronously on the thread
 * that calls putConfig, after the value has been stored.
 */
package util;

import app.dtn.ConfigListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's key/value config. A value put under a key reaches every registered listener of that
 * key.
 */
public class ConfigCenter {
    private static final ConfigCenter INSTANCE = new ConfigCenter();
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final List<ConfigListener> listeners = new CopyOnWriteArrayList<>();

    public static ConfigCenter getInstance() {
        return INSTANCE;
    }

    public String getConfig(String key) {
        return values.get(key);
    }

    /**
     * A listener added after a put does not receive that earlier value, only later ones; adding
     * the same listener twice gets it notified twice.
     */
    public void addListener(ConfigListener listener) {
        listeners.add(listener);
    }

    /** Stores the value (null removes it) and hands it to the listeners of its key. */
    public void putConfig(String key, String value) {
        // Removing on null avoids ConcurrentHashMap's rejection of null values, and listeners
        // still receive the null.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        // Iteration runs over a snapshot, so a listener added during notification first hears of
        // the next put.
        for (ConfigListener listener : listeners) {
            // A null key has already thrown in the map, before any listener runs.
            if (key.equals(listener.getKey())) {
                listener.onConfigChanged(key, value);
            }
        }
    }
}
