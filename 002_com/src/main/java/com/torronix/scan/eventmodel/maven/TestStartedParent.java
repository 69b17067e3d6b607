/*
 * Third level of the test-start chain: it adds a nullable parent id and a test type to
 * TestStartedSelection. Equals and hashCode extend the superclass versions, so the inherited
 * fields are checked there.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.maven.test.TestType;

import java.util.Objects;

import static com.torronix.enterprise.util.ValueCopies.copyOf;

public class TestStartedParent extends TestStartedSelection {

    /**
     * Boxed, so a test can have no parent; a null matches only another null.
     */
    public final Long parent;
    public final TestType testType;

    @JsonCreator
    public TestStartedParent(long goalId, long id, String name, String className, Integer testSelectionReasonOrdinal, Long parent, TestType testType) {
        super(goalId, id, name, className, testSelectionReasonOrdinal);
        this.parent = parent;
        // The test type is stored as returned by copyOf from ValueCopies.
        this.testType = copyOf(testType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        // The exact-class test runs first, so the superclass equals only ever sees objects of this
        // same class.
        if (!super.equals(obj)) return false;
        TestStartedParent that = (TestStartedParent) obj;
        // The parent uses Objects.equals for null-safety; the test type is compared by reference.
        return Objects.equals(parent, that.parent) &&
            testType == that.testType;
    }

    @Override
    public int hashCode() {
        // Folds super.hashCode() in as the first element, so all inherited fields affect the
        // result.
        return Objects.hash(super.hashCode(), parent, testType);
    }

    @Override
    public String toString() {
        return "MvnTestStarted_1_2{" +
            "goalId=" + goalId +
            ", id=" + id +
            ", name='" + name + '\'' +
            ", className='" + className + '\'' +
            ", testSelectionReasonOrdinal=" + testSelectionReasonOrdinal +
            '\'' + ", parent=" + parent +
            '\'' + ", testType=" + testType +
            '}';
    }
}
