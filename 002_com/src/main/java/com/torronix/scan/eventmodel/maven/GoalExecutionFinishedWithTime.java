/*
 * Adds a nullable originExecutionTime to GoalExecutionFinished and is the parent of
 * GoalExecutionFinishedWithStore. The constructor takes the new value as its third parameter,
 * between originBuildInvocationId and outcome. It forwards the other values to
 * GoalExecutionFinished in that class's own order, and equality and hashing extend the parent's
 * versions.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.cacheability.CacheabilityReason;
import com.torronix.scan.eventmodel.cacheability.ExecutionOutcome;

import java.util.Objects;

public class GoalExecutionFinishedWithTime extends GoalExecutionFinished {

    public final Long originExecutionTime;

    @JsonCreator
    public GoalExecutionFinishedWithTime(
            final long id,
            final String originBuildInvocationId,
            final Long originExecutionTime,
            final ExecutionOutcome outcome,
            final CacheabilityReason cachingDisabledReasonCategory,
            final String nonCacheableReason,
            final Long failureId) {
        // originExecutionTime is left out of this call because the parent constructor has no slot
        // for it; the other six values keep their relative order.
        super(id, originBuildInvocationId, outcome, cachingDisabledReasonCategory, nonCacheableReason, failureId);
        this.originExecutionTime = originExecutionTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        GoalExecutionFinishedWithTime that = (GoalExecutionFinishedWithTime) o;
        // A null time equals only another null time.
        return Objects.equals(originExecutionTime, that.originExecutionTime);
    }

    @Override
    public int hashCode() {
        // With parent hash h, the result is 31 * (31 + h) plus the Long hash of the time, or plus
        // 0 when the time is null.
        return Objects.hash(super.hashCode(), originExecutionTime);
    }

    @Override
    public String toString() {
        return "MvnGoalExecutionFinished_1_1{" +
                "originExecutionTime=" + originExecutionTime +
                ", id=" + id +
                ", originBuildInvocationId='" + originBuildInvocationId + '\'' +
                ", outcome=" + outcome +
                ", cachingDisabledReasonCategory=" + cachingDisabledReasonCategory +
                ", nonCacheableReason='" + nonCacheableReason + '\'' +
                ", failureId=" + failureId +
                '}';
    }
}
