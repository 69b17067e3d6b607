/*
 * Wraps a supplier so that the first get runs the delegate exactly once under double-checked
 * locking, and later calls return the stored value, null included.
 */
package com.torronix.develocity.artifactcache.obfuscated.util;

import java.util.function.Supplier;

/** Suppliers that compute their value once, on first use. */
public final class LazySuppliers {

    public static <T> Supplier<T> memoize(Supplier<T> delegate) {
        return new Supplier<>() {
            private volatile boolean computed;
            private T value;

            @Override
            public T get() {
                if (!computed) {
                    synchronized (this) {
                        if (!computed) {
                            value = delegate.get();
                            // The flag is set after value is assigned, and it is volatile, so a
                            // thread that reads it as true also sees the stored value.
                            computed = true;
                        }
                    }
                }
                return value;
            }
        };
    }

    private LazySuppliers() {}
}
