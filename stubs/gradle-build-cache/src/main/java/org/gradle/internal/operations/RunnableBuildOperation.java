// Stand-in written for this project (no registry serves this library): an operation that returns nothing.
package org.gradle.internal.operations;

public interface RunnableBuildOperation {
    void run(BuildOperationContext context) throws Exception;

    BuildOperationDescriptor.Builder description();
}
