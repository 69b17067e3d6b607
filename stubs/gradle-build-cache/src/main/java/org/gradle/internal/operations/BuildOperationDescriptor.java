// Stand-in written for this project (no registry serves this library): what a build operation is (name, details, id).
package org.gradle.internal.operations;

/**
 * This stub keeps only an id, display name and details; Gradle's descriptor also carries a parent
 * id, a name and a progress display name.
 */
public final class BuildOperationDescriptor {
    private final OperationIdentifier id;
    private final String displayName;
    private final Object details;

    private BuildOperationDescriptor(OperationIdentifier id, String displayName, Object details) {
        this.id = id;
        this.displayName = displayName;
        this.details = details;
    }

    public static Builder displayName(String displayName) {
        return new Builder(displayName);
    }

    public OperationIdentifier getId() {
        return id;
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

        BuildOperationDescriptor build(OperationIdentifier id) {
            return new BuildOperationDescriptor(id, displayName, details);
        }
    }
}
