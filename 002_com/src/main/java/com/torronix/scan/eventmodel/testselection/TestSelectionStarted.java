/*
 * Event marking that test selection began for a goal execution id. equals, hashCode and toString
 * rest on that id alone, and TestSelectionStartedWithMode extends this class with a mode.
 */
package com.torronix.scan.eventmodel.testselection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.Event;

import java.util.Objects;

public class TestSelectionStarted implements Event {

    public final long goalExecutionId;

    @JsonCreator
    public TestSelectionStarted(long goalExecutionId) {
        this.goalExecutionId = goalExecutionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means an instance of this class never equals a
        // subclass instance, even when the ids match.
        if (o == null || getClass() != o.getClass()) return false;
        TestSelectionStarted that = (TestSelectionStarted) o;
        return goalExecutionId == that.goalExecutionId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(goalExecutionId);
    }

    @Override
    public String toString() {
        return "MvnTestSelectionStarted_1_0{" +
                "goalExecutionId=" + goalExecutionId +
                '}';
    }
}
