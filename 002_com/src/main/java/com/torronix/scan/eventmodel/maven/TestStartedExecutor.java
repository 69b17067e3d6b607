/*
 * Top level of the test-start chain: it adds an executor restriction, a primitive executor id and
 * an assignment reason to TestStartedDisplayName. Jackson builds it from all eleven constructor
 * arguments. Equality first requires the exact class, then lets every ancestor compare its own
 * fields through the super.equals chain, and finally compares the three executor fields. The hash
 * nests each ancestor's hash in turn.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.maven.executor.ExecutorAssignmentReason;
import com.torronix.scan.eventmodel.maven.executor.ExecutorRestriction;
import com.torronix.scan.eventmodel.maven.test.TestType;

import java.util.Objects;

public class TestStartedExecutor extends TestStartedDisplayName {

    public final ExecutorRestriction executorRestriction;
    /**
     * A primitive long, so it cannot be null, unlike the boxed parent id inherited from
     * TestStartedParent.
     */
    public final long executorId;
    public final ExecutorAssignmentReason executorAssignmentReason;

    @JsonCreator
    public TestStartedExecutor(long goalId, long id, String name, String className, Integer testSelectionReasonOrdinal, Long parent, TestType testType, String displayName, ExecutorRestriction executorRestriction, long executorId, ExecutorAssignmentReason executorAssignmentReason) {
        super(goalId, id, name, className, testSelectionReasonOrdinal, parent, testType, displayName);
        this.executorRestriction = executorRestriction;
        this.executorId = executorId;
        this.executorAssignmentReason = executorAssignmentReason;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Checks all inherited fields before the executor ones.
        if (!super.equals(o)) return false;

        TestStartedExecutor that = (TestStartedExecutor) o;
        // The restriction and the reason are compared by reference with ==.
        return executorId == that.executorId &&
            executorRestriction == that.executorRestriction &&
            executorAssignmentReason == that.executorAssignmentReason;
    }

    @Override
    public int hashCode() {
        // Worked example: with super.hashCode() of 5 and null restriction and reason, the result
        // is ((31+5)*31+0)*31+Long.hashCode(executorId), then *31+0.
        return Objects.hash(super.hashCode(), executorRestriction, executorId, executorAssignmentReason);
    }

    @Override
    public String toString() {
        // Repeats every ancestor field followed by the three executor fields, under this class's
        // own label.
        return "MvnTestStarted_1_4{" +
            "goalId=" + goalId +
            ", id=" + id +
            ", name='" + name + '\'' +
            ", className='" + className + '\'' +
            ", testSelectionReasonOrdinal=" + testSelectionReasonOrdinal +
            '\'' + ", parent=" + parent +
            '\'' + ", testType=" + testType +
            ", displayName='" + displayName + '\'' +
            ", executorRestriction=" + executorRestriction +
            ", executorId=" + executorId +
            ", executorAssignmentReason=" + executorAssignmentReason +
            '}';
    }
}
