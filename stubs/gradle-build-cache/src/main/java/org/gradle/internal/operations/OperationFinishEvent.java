// Stand-in written for this project (no registry serves this library): the end of an operation.
package org.gradle.internal.operations;

public final class OperationFinishEvent {
    private final long startTime;
    private final Throwable failure;
    private final Object result;

    public OperationFinishEvent(long startTime, Throwable failure, Object result) {
        this.startTime = startTime;
        this.failure = failure;
        this.result = result;
    }

    public long getStartTime() {
        return startTime;
    }

    public Throwable getFailure() {
        return failure;
    }

    public Object getResult() {
        return result;
    }
}
