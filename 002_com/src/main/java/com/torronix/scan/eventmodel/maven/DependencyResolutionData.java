/*
 * Event bundling four lists from dependency resolution: three lists of untyped objects and one
 * list of long failure ids. Each list is passed through ImmutableCopies.copyOf at construction.
 * Equality, hashing and printing cover all four lists in declaration order.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.enterprise.util.ImmutableCopies;
import com.torronix.scan.eventmodel.Event;

import java.util.List;
import java.util.Objects;

public class DependencyResolutionData implements Event {

    public final List<Object> identities;

    public final List<Object> dependencies;

    public final List<Object> components;

    public final List<Long> failureIds;

    @JsonCreator
    public DependencyResolutionData(final List<Object> identities,
                                    final List<Object> dependencies,
                                    final List<Object> components,
                                    final List<Long> failureIds) {
        // Each assignment reads only its own argument, so the order of these four lines has no
        // effect.
        this.identities = ImmutableCopies.copyOf(identities);
        this.dependencies = ImmutableCopies.copyOf(dependencies);
        this.components = ImmutableCopies.copyOf(components);
        this.failureIds = ImmutableCopies.copyOf(failureIds);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DependencyResolutionData that = (DependencyResolutionData) o;
        // All four lists must be equal element by element and in the same order. The comparisons
        // run in field order and stop at the first mismatch.
        return Objects.equals(identities, that.identities) &&
                Objects.equals(dependencies, that.dependencies) &&
                Objects.equals(components, that.components) &&
                Objects.equals(failureIds, that.failureIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identities, dependencies, components, failureIds);
    }

    @Override
    public String toString() {
        return "MvnDependencyResolutionData_1_0{" +
                "identities=" + identities +
                ", dependencies=" + dependencies +
                ", components=" + components +
                ", failureIds=" + failureIds +
                '}';
    }
}
