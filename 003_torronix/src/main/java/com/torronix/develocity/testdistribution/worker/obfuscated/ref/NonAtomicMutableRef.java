/*
 * Holds one non-null value in a plain field with no synchronization; the constructor and set both
 * reject null with NullPointerException.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.ref;

import com.torronix.develocity.testdistribution.worker.obfuscated.precondition.PreconditionChecks;

final class NonAtomicMutableRef<T> implements MutableRef<T> {

    private T value;

    NonAtomicMutableRef(T value) {
        this.value = PreconditionChecks.requireNonNull(value);
    }

    @Override
    public void set(T value) {
        this.value = PreconditionChecks.requireNonNull(value);
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public String toString() {
        return "NonAtomicMutableRef{" + value + '}';
    }

}
