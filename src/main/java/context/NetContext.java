/*
 * Mutable per-request record that a worker fills as the request runs. The monitor map is final and
 * is handed out by reference through getMonitor, so callers write into it directly.
 */
package context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The state of one request while it runs: its link choice, its trace id, extra values from the
 * app and the monitor fields that are logged for it.
 */
public class NetContext {
    public int mode;
    public int linkType;
    /**
     * Each context gets a fresh random UUID with its dashes removed, which leaves 32 hex
     * characters.
     */
    public String traceId = UUID.randomUUID().toString().replace("-", "");
    public boolean ipcGoSpdy;
    public boolean globalGoSpdy;
    public Map<String, String> extras = new HashMap<>();
    private final Map<String, String> monitor = new HashMap<>();

    public Map<String, String> getMonitor() {
        return monitor;
    }
}
