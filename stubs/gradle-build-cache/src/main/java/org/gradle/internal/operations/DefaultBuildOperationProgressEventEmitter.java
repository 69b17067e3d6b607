// Stand-in written for this project (no registry serves this library): reports progress of the current operation.
package org.gradle.internal.operations;

public class DefaultBuildOperationProgressEventEmitter {
    private final BuildOperationTimeSupplier clock;
    private final CurrentBuildOperationRef current;
    private final BuildOperationListener listener;

    public DefaultBuildOperationProgressEventEmitter(BuildOperationTimeSupplier clock, CurrentBuildOperationRef current, BuildOperationListener listener) {
        this.clock = clock;
        this.current = current;
        this.listener = listener;
    }

    /** Reports the details as progress of the operation running on this thread. */
    public void emitNowForCurrent(Object details) {
        listener.progress(current.getId(), new OperationProgressEvent(clock.getCurrentTime(), details));
    }
}
