// Stand-in written for this project (no registry serves this library): runs build operations.
package org.gradle.internal.operations;

public interface BuildOperationRunner {
    <T> T call(CallableBuildOperation<T> operation);

    void run(RunnableBuildOperation operation);
}
