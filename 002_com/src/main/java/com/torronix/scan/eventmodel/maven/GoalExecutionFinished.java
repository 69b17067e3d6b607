/*
 * Base event for the end of a goal execution. It holds an id, the originating build invocation id,
 * an outcome, a caching-disabled category, a free-text reason and an optional failure id.
 * GoalExecutionFinishedWithTime extends this class, and GoalExecutionFinishedWithStore extends
 * that in turn. Both reach this constructor, equals and hashCode through super calls, so the
 * fields defined here are shared by both.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.enterprise.util.ImmutableCopies;
import com.torronix.scan.eventmodel.Event;
import com.torronix.scan.eventmodel.cacheability.CacheabilityReason;
import com.torronix.scan.eventmodel.cacheability.ExecutionOutcome;

import java.util.Objects;

public class GoalExecutionFinished implements Event {

    public final long id;

    public final String originBuildInvocationId;

    public final ExecutionOutcome outcome;

    public final CacheabilityReason cachingDisabledReasonCategory;

    public final String nonCacheableReason;

    /**
     * This field is boxed so it can be null, unlike the primitive id.
     */
    public final Long failureId;

    @JsonCreator
    public GoalExecutionFinished(
            final long id,
            final String originBuildInvocationId,
            final ExecutionOutcome outcome,
            final CacheabilityReason cachingDisabledReasonCategory,
            final String nonCacheableReason,
            final Long failureId) {
        this.id = id;
        this.originBuildInvocationId = originBuildInvocationId;
        // Only outcome goes through ImmutableCopies.copyOf; the two strings, the category and the
        // failure id are stored as given.
        this.outcome = ImmutableCopies.copyOf(outcome);
        this.cachingDisabledReasonCategory = cachingDisabledReasonCategory;
        this.nonCacheableReason = nonCacheableReason;
        this.failureId = failureId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GoalExecutionFinished that = (GoalExecutionFinished) o;
        // outcome and cachingDisabledReasonCategory are compared with ==, that is by reference,
        // while the strings and failureId use Objects.equals, so null matches null.
        return id == that.id &&
                Objects.equals(originBuildInvocationId, that.originBuildInvocationId) &&
                outcome == that.outcome &&
                cachingDisabledReasonCategory == that.cachingDisabledReasonCategory &&
                Objects.equals(nonCacheableReason, that.nonCacheableReason) &&
                Objects.equals(failureId, that.failureId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, originBuildInvocationId, outcome, cachingDisabledReasonCategory, nonCacheableReason, failureId);
    }

    @Override
    public String toString() {
        // Strings are printed inside single quotes, so a null string shows as 'null'.
        return "MvnGoalExecutionFinished_1_0{" +
                "id=" + id +
                ", originBuildInvocationId='" + originBuildInvocationId + '\'' +
                ", outcome=" + outcome +
                ", cachingDisabledReasonCategory=" + cachingDisabledReasonCategory +
                ", nonCacheableReason='" + nonCacheableReason + '\'' +
                ", failureId=" + failureId +
                '}';
    }

}
