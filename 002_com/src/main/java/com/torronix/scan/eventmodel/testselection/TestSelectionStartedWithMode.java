/*
 * Subclass of TestSelectionStarted that adds a SelectionMode. Equality first checks the exact
 * class, then leaves the id comparison to the parent before comparing modes, and hashCode folds
 * the parent hash together with the mode.
 */
package com.torronix.scan.eventmodel.testselection;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Objects;

public class TestSelectionStartedWithMode extends TestSelectionStarted {

    public final SelectionMode selectionMode;

    @JsonCreator
    public TestSelectionStartedWithMode(long goalExecutionId, SelectionMode selectionMode) {
        super(goalExecutionId);
        // selectionMode is stored as given, so it may be null; equals and hashCode still work
        // because == and Objects.hash both accept null.
        this.selectionMode = selectionMode;
    }

    @Override
    public String toString() {
        return "MvnTestSelectionStarted_1_1{" +
                "selectionMode=" + selectionMode +
                ", goalExecutionId=" + goalExecutionId +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        TestSelectionStartedWithMode that = (TestSelectionStartedWithMode) o;
        return selectionMode == that.selectionMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), selectionMode);
    }
}
