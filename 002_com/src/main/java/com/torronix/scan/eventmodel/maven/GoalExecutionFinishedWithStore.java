/*
 * Third level of the goal-finished events, adding a nullable storeEnabled flag to
 * GoalExecutionFinishedWithTime. Its constructor takes the parent's seven values in the parent's
 * order and adds storeEnabled last. Equals runs the full parent chain before comparing the new
 * flag, and hashCode wraps the parent hash.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.cacheability.CacheabilityReason;
import com.torronix.scan.eventmodel.cacheability.ExecutionOutcome;

import java.util.Objects;

public class GoalExecutionFinishedWithStore extends GoalExecutionFinishedWithTime {

    public final Boolean storeEnabled;

    @JsonCreator
    public GoalExecutionFinishedWithStore(
            final long id,
            final String originBuildInvocationId,
            final Long originExecutionTime,
            final ExecutionOutcome outcome,
            final CacheabilityReason cachingDisabledReasonCategory,
            final String nonCacheableReason,
            final Long failureId,
            final Boolean storeEnabled) {
        // The values are passed straight through, with originExecutionTime still in third place,
        // as GoalExecutionFinishedWithTime expects.
        super(id, originBuildInvocationId, originExecutionTime, outcome, cachingDisabledReasonCategory, nonCacheableReason, failureId);
        this.storeEnabled = storeEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            // An exact class match is required, so this never equals a plain
            // GoalExecutionFinishedWithTime, even one with the same shared values.
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        GoalExecutionFinishedWithStore that = (GoalExecutionFinishedWithStore) o;
        return Objects.equals(storeEnabled, that.storeEnabled);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), storeEnabled);
    }

    @Override
    public String toString() {
        // Unlike the parent classes, the output starts with the newest fields, storeEnabled and
        // then originExecutionTime, before the base fields.
        return "MvnGoalExecutionFinished_1_2{" +
                "storeEnabled=" + storeEnabled +
                ", originExecutionTime=" + originExecutionTime +
                ", id=" + id +
                ", originBuildInvocationId='" + originBuildInvocationId + '\'' +
                ", outcome=" + outcome +
                ", cachingDisabledReasonCategory=" + cachingDisabledReasonCategory +
                ", nonCacheableReason='" + nonCacheableReason + '\'' +
                ", failureId=" + failureId +
                '}';
    }
}
