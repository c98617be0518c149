package com.r.n.b.musik.hip.hop;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes (for PendingIntents) that are unique while the process runs.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
