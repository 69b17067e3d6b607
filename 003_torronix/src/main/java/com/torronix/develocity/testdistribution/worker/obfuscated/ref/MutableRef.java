/*
 * A readable reference whose held value can be replaced through set.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.ref;

public interface MutableRef<T> extends Ref<T> {

    void set(T item);

    T get();

}
