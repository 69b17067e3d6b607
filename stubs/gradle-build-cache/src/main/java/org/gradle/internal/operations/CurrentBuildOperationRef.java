// Stand-in written for this project (no registry serves this library): the operation running on this thread.
package org.gradle.internal.operations;

public final class CurrentBuildOperationRef {
    private static final CurrentBuildOperationRef INSTANCE = new CurrentBuildOperationRef();

    private final ThreadLocal<BuildOperationState> current = new ThreadLocal<>();

    private CurrentBuildOperationRef() {
    }

    public static CurrentBuildOperationRef instance() {
        return INSTANCE;
    }

    public BuildOperationState get() {
        return current.get();
    }

    /** Null when no operation runs on this thread. */
    public OperationIdentifier getId() {
        BuildOperationState state = current.get();
        return state == null ? null : state.getDescription().getId();
    }

    void set(BuildOperationState state) {
        if (state == null) {
            current.remove();
        } else {
            current.set(state);
        }
    }
}
