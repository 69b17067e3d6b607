/*
 * Builds executors whose threads carry readable names: a single-thread executor with one fixed
 * name, or a cached pool whose threads are numbered from zero through the given format pattern.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorFactory {

    public static ExecutorService singleThreaded(String name) {
        return Executors.newSingleThreadExecutor(ThreadFactories.named(name));
    }

    public static ExecutorService cachedThreadPool(String namePattern) {
        return Executors.newCachedThreadPool(ThreadFactories.numbered(namePattern));
    }

}
