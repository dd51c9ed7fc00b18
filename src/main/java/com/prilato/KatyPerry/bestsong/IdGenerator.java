/*
 * Process-wide counter whose atomic increment keeps ids distinct across threads; it starts at 1
 * and wraps to negative values past Integer.MAX_VALUE.
 */
package com.prilato.KatyPerry.bestsong;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new int on every call, e.g. as a PendingIntent request code. */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
