/*
 * Wraps a supplier so the delegate's result is computed once and returned by every later get, null
 * included.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.function;

import com.torronix.nullability.Nullable;

import java.util.function.Supplier;

public class MemoizingSupplier<T> implements Supplier<T> {

    public static <T> MemoizingSupplier<T> memoize(Supplier<T> delegate) {
        return new MemoizingSupplier<>(delegate);
    }

    private final Supplier<T> delegate;
    private volatile boolean initialized;
    @Nullable
    private T value;

    private MemoizingSupplier(Supplier<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public T get() {
        // This is double-checked locking: the volatile write of initialized after value makes
        // value visible to threads that read the flag without the lock. If delegate throws, the
        // flag stays false and the next call retries.
        if (!initialized) { // acquire
            synchronized (this) {
                if (!initialized) {
                    value = delegate.get();
                    initialized = true; // release
                }
            }
        }
        return value;
    }

}
