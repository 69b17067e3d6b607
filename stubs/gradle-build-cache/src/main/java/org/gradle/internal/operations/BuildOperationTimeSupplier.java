// Stand-in written for this project (no registry serves this library): the time that build operations are stamped with.
package org.gradle.internal.operations;

public interface BuildOperationTimeSupplier {
    /** Epoch milliseconds. */
    long getCurrentTime();
}
