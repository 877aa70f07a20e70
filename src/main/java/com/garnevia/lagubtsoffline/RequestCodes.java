package com.garnevia.lagubtsoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so PendingIntents that differ only in
 * their extras are not merged.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
