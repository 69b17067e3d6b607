/*
 * Event recording a list of goal name strings; equality, hashing and printing are based only on
 * that list.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.enterprise.util.ImmutableCopies;
import com.torronix.scan.eventmodel.Event;

import java.util.List;
import java.util.Objects;

public class BuildRequestedGoals implements Event {

    public final List<String> goals;

    @JsonCreator
    public BuildRequestedGoals (final List<String> goals) {
        // The list is stored through ImmutableCopies.copyOfStrings, a different helper from the
        // copyOf used for the other lists in this package.
        this.goals = ImmutableCopies.copyOfStrings(goals);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BuildRequestedGoals that = (BuildRequestedGoals) o;
        // List equality depends on order, so the same goals in a different order make two events
        // unequal.
        return Objects.equals(goals, that.goals);
    }

    @Override
    public int hashCode() {
        return Objects.hash(goals);
    }

    @Override
    public String toString() {
        return "MvnBuildRequestedGoals_1_0{" +
                "goals=" + goals +
                '}';
    }
}
