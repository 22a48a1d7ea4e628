/*
 * Singleton set of the operation types the gateway marked retryable, combined with a request's own
 * retry flag when asked.
 */
package util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The operation types that the gateway marked retryable. */
public class RetryManager {
    private static final RetryManager INSTANCE = new RetryManager();
    private final Set<String> retryable = ConcurrentHashMap.newKeySet();

    public static RetryManager getInstance() {
        return INSTANCE;
    }

    public void addRetry(String operationType) {
        // Adding a type that is already present changes nothing, and a null type throws because
        // the concurrent set rejects null.
        retryable.add(operationType);
    }

    public void removeRetry(String operationType) {
        retryable.remove(operationType);
    }

    public boolean isRetryable(String operationType, boolean requestRetryable) {
        // The request's own flag wins, giving true without a lookup; otherwise a null type gives
        // false and any other type depends on the set.
        return requestRetryable || (operationType != null && retryable.contains(operationType));
    }
}
