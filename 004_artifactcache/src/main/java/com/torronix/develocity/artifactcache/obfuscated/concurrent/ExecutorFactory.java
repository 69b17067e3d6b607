package com.torronix.develocity.artifactcache.obfuscated.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Thread pools whose daemon threads are named by a pattern with one %d for their number. */
public final class ExecutorFactory {

    public static ExecutorService newFixedPool(int threads, String namePattern) {
        AtomicInteger counter = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, namePattern.formatted(counter.incrementAndGet()));
            thread.setDaemon(true);
            return thread;
        };
        return Executors.newFixedThreadPool(threads, factory);
    }

    private ExecutorFactory() {}
}
