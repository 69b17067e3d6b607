/*
 * Describes what is known about one task's key: a description, where it is defined, and six lists
 * of related task ids. The dependency lists come as pairs of a general and a direct variant,
 * forward and reverse, while delegates and otherScopes point at the same key elsewhere. All eight
 * values feed equals, hashCode and toString, so a field added later has to be added to all three.
 */
package com.torronix.scan.eventmodel.sbt.task;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.List;
import java.util.Objects;

/**
 * The lists hold task ids and are null when empty, except delegates, which keeps sbt's delegation
 * order. otherScopes lists the same key defined in the other scopes.
 */
@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0"
)
public class SbtTaskDetails_1_0 {
    public final String description;
    public final SbtSourceRef_1_0 source;
    public final List<Long> dependencies;
    public final List<Long> directDependencies;
    public final List<Long> reverseDependencies;
    public final List<Long> directReverseDependencies;
    public final List<Long> delegates;
    public final List<Long> otherScopes;

    public SbtTaskDetails_1_0(String description, SbtSourceRef_1_0 source, List<Long> dependencies, List<Long> directDependencies, List<Long> reverseDependencies, List<Long> directReverseDependencies, List<Long> delegates, List<Long> otherScopes) {
        // description and source get no notNull check, unlike the fields of SbtSourceRef_1_0, so
        // either may be null here.
        this.description = description;
        this.source = source;
        // None of the six lists is null-checked before wrapping, so callers must test for null
        // before iterating rather than expect an empty list.
        this.dependencies = Validation.unmodifiable(dependencies);
        this.directDependencies = Validation.unmodifiable(directDependencies);
        this.reverseDependencies = Validation.unmodifiable(reverseDependencies);
        this.directReverseDependencies = Validation.unmodifiable(directReverseDependencies);
        this.delegates = Validation.unmodifiable(delegates);
        this.otherScopes = Validation.unmodifiable(otherScopes);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtTaskDetails_1_0 that = (SbtTaskDetails_1_0) o;
        // Objects.equals treats null as equal only to null, so a null list and an empty list make
        // two details unequal.
        return Objects.equals(description, that.description) &&
                Objects.equals(source, that.source) &&
                Objects.equals(dependencies, that.dependencies) &&
                Objects.equals(directDependencies, that.directDependencies) &&
                Objects.equals(reverseDependencies, that.reverseDependencies) &&
                Objects.equals(directReverseDependencies, that.directReverseDependencies) &&
                Objects.equals(delegates, that.delegates) &&
                Objects.equals(otherScopes, that.otherScopes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(description, source, dependencies, directDependencies, reverseDependencies, directReverseDependencies, delegates, otherScopes);
    }

    @Override
    public String toString() {
        // Only description is wrapped in quotes, so a null description prints as 'null' between
        // them.
        return "SbtTaskDetails_1_0{" +
                "description='" + description + '\'' +
                ", source=" + source +
                ", dependencies=" + dependencies +
                ", directDependencies=" + directDependencies +
                ", reverseDependencies=" + reverseDependencies +
                ", directReverseDependencies=" + directReverseDependencies +
                ", delegates=" + delegates +
                ", otherScopes=" + otherScopes +
                '}';
    }
}
