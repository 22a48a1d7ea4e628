/*
 * Hands out process-wide increasing integer ids from one shared atomic counter.
 */
package app.rpc;

import java.util.concurrent.atomic.AtomicInteger;

public class RpcIdGenerator {
    private static final AtomicInteger LAST_ID = new AtomicInteger();

    /** A new id, higher than every earlier one. */
    public static int nextId() {
        // The first call returns 1, and incrementAndGet keeps ids distinct across threads without
        // locking.
        return LAST_ID.incrementAndGet();
    }
}
