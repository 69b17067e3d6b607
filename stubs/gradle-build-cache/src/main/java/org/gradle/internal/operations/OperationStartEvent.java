// Stand-in written for this project (no registry serves this library): the start of an operation.
package org.gradle.internal.operations;

public final class OperationStartEvent {
    private final long startTime;

    public OperationStartEvent(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }
}
