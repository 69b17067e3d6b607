/*
 * Immutable value describing one dependency resolution: a failure flag, an integer root, integer
 * component references, long repository references, and a nested map from dependency to identity
 * to a list of failure integers. Collections pass through ImmutableCopies during construction.
 * Equals and hashCode cover all five fields, while toString renders the nested map through
 * EventModelUtils.describe.
 */
package com.torronix.scan.eventmodel.dependency;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.enterprise.util.ImmutableCopies;
import com.torronix.scan.eventmodel.EventModelUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DependencyResolutionResult  {

    /** {@code MandatoryField}, no constraints. */
    public final boolean failed;

    public final int root;

    public final List<Integer> components;

    public final List<Long> repositories;

    /**
     * The outer key is a dependency integer, the inner key an identity integer, and each inner
     * value a list of integers.
     */
    public final Map<Integer, Map<Integer, List<Integer>>> dependencyToIdentityToFailure;

    @JsonCreator
    public DependencyResolutionResult(boolean failed, int root, List<Integer> components, List<Long> repositories, Map<Integer,
            Map<Integer, List<Integer>>> dependencyToIdentityToFailure) {
        this.failed = failed;
        this.root = root;
        this.components = ImmutableCopies.immutableCopy(components);
        // The repositories list goes through mandatory, while components and the map go through
        // immutableCopy, so the two lists are handled by different helpers.
        this.repositories = ImmutableCopies.mandatory(repositories);
        this.dependencyToIdentityToFailure = ImmutableCopies.immutableCopy(dependencyToIdentityToFailure);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DependencyResolutionResult that = (DependencyResolutionResult) o;
        // The primitive fields are compared first with ==, then the collections are compared by
        // their own equals.
        return failed == that.failed &&
                root == that.root &&
                components.equals(that.components) &&
                Objects.equals(repositories, that.repositories) &&
                Objects.equals(dependencyToIdentityToFailure, that.dependencyToIdentityToFailure);
    }

    @Override
    public int hashCode() {
        return Objects.hash(failed, root, components, repositories, dependencyToIdentityToFailure);
    }

    @Override
    public String toString() {
        return "MvnDependencyResolutionResult_1_0{" +
                "failed=" + failed +
                ", root=" + root +
                ", components=" + components +
                ", repositories=" + repositories +
                ", dependencyToIdentityToFailure=" + EventModelUtils.describe(dependencyToIdentityToFailure) +
                '}';
    }
}
