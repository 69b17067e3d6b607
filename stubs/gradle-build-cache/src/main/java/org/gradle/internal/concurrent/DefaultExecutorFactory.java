// Stand-in written for this project (no registry serves this library): makes executors of named daemon threads.
package org.gradle.internal.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DefaultExecutorFactory {
    private final AtomicInteger threads = new AtomicInteger();

    public ExecutorService create(String displayName) {
        return Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, displayName + " Thread " + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }
}
