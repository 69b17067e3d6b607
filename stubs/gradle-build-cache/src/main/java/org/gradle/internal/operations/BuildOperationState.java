// Stand-in written for this project (no registry serves this library): a build operation while it runs.
package org.gradle.internal.operations;

public final class BuildOperationState {
    private final BuildOperationDescriptor description;
    private final long startTime;

    BuildOperationState(BuildOperationDescriptor description, long startTime) {
        this.description = description;
        this.startTime = startTime;
    }

    public BuildOperationDescriptor getDescription() {
        return description;
    }

    public long getStartTime() {
        return startTime;
    }
}
