/*
 * Process-wide singleton that maps an API key string to its parsed attribute entry. put parses the
 * JSON before storing, so readers only ever see parsed entries.
 */
package attr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/** In-memory cache of the gateway's per-API attributes, keyed appId_operationType. */
public class AttrCache {
    private static final AttrCache INSTANCE = new AttrCache();
    /**
     * A ConcurrentHashMap, so puts and gets from different threads need no locking; it rejects
     * null keys and values.
     */
    private final Map<String, AttrEntry> entries = new ConcurrentHashMap<>();

    public static AttrCache getInstance() {
        return INSTANCE;
    }

    public AttrEntry get(String key) {
        return entries.get(key);
    }

    public void put(String key, String attrJson) throws JSONException {
        // The JSON is parsed before the map is touched, so a JSONException leaves any earlier
        // entry for the key in place.
        entries.put(key, new AttrEntry(attrJson));
    }
}
