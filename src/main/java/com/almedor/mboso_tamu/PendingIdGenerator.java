/*
 * Hands out 1, 2, 3 and so on atomically, so concurrent callers never get the same value;
 * numbering starts again at 1 in each new process.
 */
package com.almedor.mboso_tamu;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, unique within the process so no two replace each other. */
final class PendingIdGenerator {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    static int next() {
        return NEXT_ID.getAndIncrement();
    }
}
