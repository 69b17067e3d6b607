// Stand-in written for this project (no registry serves this library): a progress report of a running operation.
package org.gradle.internal.operations;

public final class OperationProgressEvent {
    private final long time;
    private final Object details;

    public OperationProgressEvent(long time, Object details) {
        this.time = time;
        this.details = details;
    }

    public long getTime() {
        return time;
    }

    public Object getDetails() {
        return details;
    }
}
