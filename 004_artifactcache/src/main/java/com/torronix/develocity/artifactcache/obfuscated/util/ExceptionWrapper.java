/*
 * Lets lambdas that throw checked exceptions run where only unchecked ones may escape: run and
 * call catch any Exception and rethrow whatever wrap turns it into.
 */
package com.torronix.develocity.artifactcache.obfuscated.util;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Runs code that throws checked exceptions where only unchecked ones may pass. */
public final class ExceptionWrapper {

    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    public interface ThrowingCallable<T> {
        T call() throws Exception;
    }

    public static void run(ThrowingRunnable action) {
        try {
            action.run();
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    public static <T> T call(ThrowingCallable<T> action) {
        try {
            return action.call();
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    /** Unchecked exceptions pass as they are; an IOException becomes an UncheckedIOException. */
    public static RuntimeException wrap(Exception e) {
        if (e instanceof RuntimeException runtimeException) {
            return runtimeException;
        }
        if (e instanceof IOException ioException) {
            return new UncheckedIOException(ioException);
        }
        if (e instanceof InterruptedException) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here for code further up the stack to see.
            Thread.currentThread().interrupt();
        }
        // Every other checked exception, InterruptedException included, is wrapped with the
        // original kept as the cause.
        return new RuntimeException(e);
    }

    private ExceptionWrapper() {}
}
