// Stand-in written for this project (no registry serves this library): what a build operation is (name, details, ids).
package org.gradle.internal.operations;

public final class BuildOperationDescriptor {
    private final OperationIdentifier id;
    private final OperationIdentifier parentId;
    private final String displayName;
    private final Object details;

    private BuildOperationDescriptor(OperationIdentifier id, OperationIdentifier parentId, String displayName, Object details) {
        this.id = id;
        this.parentId = parentId;
        this.displayName = displayName;
        this.details = details;
    }

    public static Builder displayName(String displayName) {
        return new Builder(displayName);
    }

    public OperationIdentifier getId() {
        return id;
    }

    /** Null for an operation that started outside any other. */
    public OperationIdentifier getParentId() {
        return parentId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Object getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return displayName + " (" + id + ")";
    }

    public static final class Builder {
        private final String displayName;
        private Object details;

        private Builder(String displayName) {
            this.displayName = displayName;
        }

        public Builder details(Object details) {
            this.details = details;
            return this;
        }

        BuildOperationDescriptor build(OperationIdentifier id, OperationIdentifier parentId) {
            return new BuildOperationDescriptor(id, parentId, displayName, details);
        }
    }
}
