/*
 * Creates ThreadFactory instances that name new threads, either with one fixed name or with a
 * format pattern filled by a per-factory counter. numbered starts the counter at zero and
 * numberedFrom at a chosen value. threadNameSupplier owns an AtomicInteger, so names stay distinct
 * even when threads are created concurrently.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.concurrent;

import com.torronix.develocity.testdistribution.worker.obfuscated.precondition.PreconditionChecks;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

@SuppressFBWarnings(value = "FORMAT_STRING_MANIPULATION", justification = "Thread factories should not be called with user controlled input in any case")
public final class ThreadFactories {

    public static ThreadFactory named(String name) {
        // Every thread from this factory gets the same name.
        return runnable -> new Thread(runnable, name);
    }

    public static ThreadFactory numbered(String namePattern) {
        return numberedFrom(namePattern, 0);
    }

    public static ThreadFactory numberedFrom(String namePattern, int initialThreadNumber) {
        Supplier<String> nameSupplier = threadNameSupplier(namePattern, initialThreadNumber);
        return runnable -> new Thread(runnable, nameSupplier.get());
    }

    public static Supplier<String> threadNameSupplier(String namePattern, int initialThreadNumber) {
        validatePattern(namePattern);
        AtomicInteger counter = new AtomicInteger(initialThreadNumber);
        // Pattern "worker-%d" starting at 0 yields "worker-0", then "worker-1"; %s formats the
        // same integer identically.
        return () -> String.format(namePattern, counter.getAndIncrement());
    }

    private static void validatePattern(String namePattern) {
        PreconditionChecks.checkArgument(
            namePattern.contains("%d") || namePattern.contains("%s"),
            () -> "Name pattern must contain a single placeholder (%s or %d) for the thread number."
        );
    }

}
