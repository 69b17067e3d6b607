// Stand-in written for this project (no registry serves this library): an operation that returns a value.
package org.gradle.internal.operations;

public interface CallableBuildOperation<T> {
    T call(BuildOperationContext context) throws Exception;

    BuildOperationDescriptor.Builder description();
}
