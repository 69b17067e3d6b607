/*
 * Event that carries one chunk of test output, tied to a goal id and a test id, with a flag that
 * separates the error stream from standard output. The message passes through copyOf, and all four
 * fields take part in equals and hashCode.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.Event;

import java.util.Objects;

import static com.torronix.enterprise.util.ValueCopies.copyOf;

public class TestOutput implements Event {

    public final long goalId;
    public final long testId;
    public final String message;
    /**
     * True marks the message as coming from the error stream.
     */
    public final boolean stdErr;

    @JsonCreator
    public TestOutput(long goalId, long testId, String message, boolean stdErr) {
        this.goalId = goalId;
        this.testId = testId;
        // The message is stored as returned by copyOf from ValueCopies.
        this.message = copyOf(message);
        this.stdErr = stdErr;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        TestOutput that = (TestOutput) obj;
        // The cheap primitive comparisons run first, so the string is compared only when ids and
        // stream flag match.
        return goalId == that.goalId &&
            testId == that.testId &&
            stdErr == that.stdErr &&
            Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the primitives; a null message contributes 0.
        return Objects.hash(goalId, testId, message, stdErr);
    }

    @Override
    public String toString() {
        return "MvnTestOutput_1_0{" +
            "goalId=" + goalId +
            ", testId=" + testId +
            ", message='" + message + '\'' +
            ", stdErr=" + stdErr +
            '}';
    }
}
