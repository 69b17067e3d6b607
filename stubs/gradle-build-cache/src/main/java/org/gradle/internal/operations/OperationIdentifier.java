// Stand-in written for this project (no registry serves this library): the id of a build operation.
package org.gradle.internal.operations;

public final class OperationIdentifier {
    private final long id;

    public OperationIdentifier(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OperationIdentifier that && id == that.id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return Long.toString(id);
    }
}
