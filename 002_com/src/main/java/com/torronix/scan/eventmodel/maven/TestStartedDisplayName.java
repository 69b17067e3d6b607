/*
 * Fourth level of the test-start chain: it adds a display name on top of TestStartedParent.
 * Equality checks the exact class, then delegates the inherited fields to super.equals, then
 * compares the display name.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.maven.test.TestType;

import java.util.Objects;

public class TestStartedDisplayName extends TestStartedParent {

    public final String displayName;

    @JsonCreator
    public TestStartedDisplayName(long goalId, long id, String name, String className, Integer testSelectionReasonOrdinal, Long parent, TestType testType, String displayName) {
        super(goalId, id, name, className, testSelectionReasonOrdinal, parent, testType);
        // Stored as given, without the copyOf call that TestStarted applies to name and className.
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Runs only after the exact-class test, so the cast below cannot fail.
        if (!super.equals(o)) return false;

        TestStartedDisplayName that = (TestStartedDisplayName) o;
        return Objects.equals(displayName, that.displayName);
    }

    @Override
    public int hashCode() {
        // Worked example: with super.hashCode() of 10 and a null display name, the result is
        // 31*10+0 = 310.
        return 31 * super.hashCode() + (displayName != null ? displayName.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "MvnTestStarted_1_3{" +
            "goalId=" + goalId +
            ", id=" + id +
            ", name='" + name + '\'' +
            ", className='" + className + '\'' +
            ", testSelectionReasonOrdinal=" + testSelectionReasonOrdinal +
            '\'' + ", parent=" + parent +
            '\'' + ", testType=" + testType +
            ", displayName='" + displayName + '\'' +
            '}';
    }
}
