/*
 * Gives out increasing int request codes from a single counter shared by all threads.
 */
package com.belvotor.lagujamrudband;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent, so no two share one token.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The atomic increment keeps two concurrent callers from getting the same code; the first
        // call in a process returns 1001.
        return lastCode.incrementAndGet();
    }
}
