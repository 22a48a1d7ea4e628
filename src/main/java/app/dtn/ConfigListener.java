/*
 * Callback contract through which ConfigCenter pushes a key's new value to code registered for
 * that key.
 */
package app.dtn;

/** Receives the values that util.ConfigCenter gets for its key. */
public interface ConfigListener {
    String getKey();

    void onConfigChanged(String key, String value);
}
