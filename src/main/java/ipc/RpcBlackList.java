/*
 * Static, thread-safe set of black-listed operation types plus a global flag. Both are written
 * directly from outside and only read here.
 */
package ipc;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Operation types black-listed after IPC errors, and the switch that covers every RPC. */
public class RpcBlackList {
    public static final Set<String> operationTypes = ConcurrentHashMap.newKeySet();
    public static boolean enabledForAll;

    public static boolean isInBlackList(String operationType) {
        // The null check comes first because the concurrent set throws on a null lookup.
        return operationType != null && operationTypes.contains(operationType);
    }

    public static boolean isEnabledForAll() {
        return enabledForAll;
    }
}
