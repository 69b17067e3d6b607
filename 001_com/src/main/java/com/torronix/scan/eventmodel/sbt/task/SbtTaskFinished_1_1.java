/*
 * Event recorded when a task ends, carrying its id, the thread it ran on and its outcome, plus
 * optional links to an exception, to the failed tasks it depended on, and to a follow-on task.
 * Only outcome goes through the notNull check; the two boxed Long fields and the list may be null.
 */
package com.torronix.scan.eventmodel.sbt.task;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.List;
import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0"
)
public class SbtTaskFinished_1_1 implements EventModel {
    public final long id;
    public final int thread;
    public final SbtTaskOutcome_1 outcome;
    /**
     * Key into SbtExceptionData_1_0.exceptions when the task itself threw.
     */
    public final Long failure;
    /**
     * Ids of the failed tasks that made this one fail; null when it did not fail.
     */
    public final List<Long> failedDependencies;
    /**
     * Id of the task that continues this one's work (sbt's flatMap), if any.
     */
    public final Long nextTask;

    public SbtTaskFinished_1_1(long id, int thread, SbtTaskOutcome_1 outcome, Long failure, List<Long> failedDependencies, Long nextTask) {
        this.id = id;
        this.thread = thread;
        this.outcome = Validation.notNull(outcome);
        this.failure = failure;
        // No null check, so null for a task that did not fail stays distinct from an empty list.
        this.failedDependencies = Validation.unmodifiable(failedDependencies);
        this.nextTask = nextTask;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtTaskFinished_1_1 that = (SbtTaskFinished_1_1) o;
        // outcome is compared with == because enum constants are single instances, while the boxed
        // Long fields use Objects.equals since boxed values must not be compared by identity.
        return id == that.id &&
                thread == that.thread &&
                outcome == that.outcome &&
                Objects.equals(failure, that.failure) &&
                Objects.equals(failedDependencies, that.failedDependencies) &&
                Objects.equals(nextTask, that.nextTask);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, thread, outcome, failure, failedDependencies, nextTask);
    }

    @Override
    public String toString() {
        return "SbtTaskFinished_1_1{" +
                "id=" + id +
                ", thread=" + thread +
                ", outcome=" + outcome +
                ", failure=" + failure +
                ", failedDependencies=" + failedDependencies +
                ", nextTask=" + nextTask +
                '}';
    }
}
