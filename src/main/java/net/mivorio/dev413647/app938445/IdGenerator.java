/*
 * Static atomic counter: next() returns the previous value plus one, starting at 1, consistently
 * across threads.
 */
package net.mivorio.dev413647.app938445;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are distinct within the process, for example PendingIntent request codes.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
