package com.brabevio.Hi4MusicStudio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ, so pending intents do not replace each other.
 */
final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        // Starts at 1001 and rises by one per call, atomically, even across threads.
        return lastCode.incrementAndGet();
    }
}
