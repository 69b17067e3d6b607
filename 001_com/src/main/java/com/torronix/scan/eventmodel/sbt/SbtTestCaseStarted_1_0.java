/*
 * Event record for the start of a test case, linking the case's own id to the id of its test suite
 * and carrying a required name. All three fields feed equals, hashCode and toString, and equality
 * requires the exact same class.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "1.0")
public class SbtTestCaseStarted_1_0 implements EventModel {
    public final long id;
    /**
     * The suite is held as a bare id rather than a reference, so nothing here checks that a suite
     * with this id exists.
     */
    public final long testSuiteId;
    public final String name;

    public SbtTestCaseStarted_1_0(long id, long testSuiteId, String name) {
        this.id = id;
        this.testSuiteId = testSuiteId;
        this.name = Validation.notNull(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtTestCaseStarted_1_0 that = (SbtTestCaseStarted_1_0) o;
        // Two cases with the same id and name but a different testSuiteId still compare unequal.
        return id == that.id &&
            testSuiteId == that.testSuiteId &&
            Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        // For a case with id 5, the boxed Long hashes to 5, so the fold begins at 31 * 1 + 5 = 36.
        return Objects.hash(id, testSuiteId, name);
    }

    @Override
    public String toString() {
        return "SbtTestCaseStarted_1_0{" +
            "id=" + id +
            ", testSuiteId=" + testSuiteId +
            ", name='" + name + '\'' +
            '}';
    }
}
