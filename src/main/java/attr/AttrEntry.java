/*
 * Parses an attribute JSON object once and keeps only its version number.
 */
package attr;

import org.json.JSONException;
import org.json.JSONObject;

/** One API's attributes as the gateway sent them. */
public class AttrEntry {
    private final int version;

    public AttrEntry(String attrJson) throws JSONException {
        // A missing version yields 0, and malformed JSON makes the constructor throw.
        version = new JSONObject(attrJson).optInt("version", 0);
    }

    public int getVersion() {
        return version;
    }
}
