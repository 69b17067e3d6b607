/*
 * Second level of the test-start chain: it adds a nullable test selection reason ordinal to
 * TestStarted. Equality runs the exact-class test, then the parent comparison, then compares the
 * ordinal.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Objects;

public class TestStartedSelection extends TestStarted {

    /**
     * Boxed, so the ordinal can be absent; it is compared with Objects.equals.
     */
    public final Integer testSelectionReasonOrdinal;

    @JsonCreator
    public TestStartedSelection(long goalId, long id, String name, String className, Integer testSelectionReasonOrdinal) {
        super(goalId, id, name, className);
        this.testSelectionReasonOrdinal = testSelectionReasonOrdinal;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        if (!super.equals(obj)) return false;
        TestStartedSelection that = (TestStartedSelection) obj;
        return Objects.equals(testSelectionReasonOrdinal, that.testSelectionReasonOrdinal);
    }

    @Override
    public int hashCode() {
        // Worked example: with super.hashCode() of 10 and ordinal 2, Objects.hash gives
        // 31*(31+10)+2 = 1273. A null ordinal gives 1271.
        return Objects.hash(super.hashCode(), testSelectionReasonOrdinal);
    }

    @Override
    public String toString() {
        return "MvnTestStarted_1_1{" +
            "goalId=" + goalId +
            ", id=" + id +
            ", name='" + name + '\'' +
            ", className='" + className + '\'' +
            ", testSelectionReasonOrdinal=" + testSelectionReasonOrdinal +
            '}';
    }
}
