/*
 * Supplier-based reference; of creates an unsynchronized mutable holder that rejects null.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.ref;

import java.util.function.Supplier;

public interface Ref<T> extends Supplier<T> {

    static <T> MutableRef<T> of(T value) {
        return new NonAtomicMutableRef<>(value);
    }

}
