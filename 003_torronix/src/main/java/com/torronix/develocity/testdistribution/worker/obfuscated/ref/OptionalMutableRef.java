/*
 * A reference that may be empty: get throws NoSuchElementException when empty, and set wraps its
 * argument with Optional.of, so null is rejected.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.ref;

import java.util.NoSuchElementException;
import java.util.Optional;

public interface OptionalMutableRef<T> extends MutableRef<T> {

    default T get() throws NoSuchElementException {
        return getOptional().get();
    }

    void setOptional(Optional<T> item);

    Optional<T> getOptional();

    @Override
    default void set(T item) {
        setOptional(Optional.of(item));
    }

}
