/*
 * Event record for the end of a test suite, holding the suite id and a required outcome. Both
 * fields feed equals, hashCode and toString, and equality requires the exact same class.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "1.0")
public class SbtTestSuiteFinished_1_0 implements EventModel {
    public final long id;
    public final SbtTestSuiteOutcome_1 outcome;

    public SbtTestSuiteFinished_1_0(long id, SbtTestSuiteOutcome_1 outcome) {
        this.id = id;
        this.outcome = Validation.notNull(outcome);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtTestSuiteFinished_1_0 that = (SbtTestSuiteFinished_1_0) o;
        // The outcome is matched with ==, so two equal records must hold the same outcome
        // instance.
        return id == that.id &&
            outcome == that.outcome;
    }

    @Override
    public int hashCode() {
        // For id 5, the boxed Long hashes to 5, and Objects.hash folds it as 31 * 1 + 5 = 36
        // before adding the outcome, giving 36 * 31 + outcome hash.
        return Objects.hash(id, outcome);
    }

    @Override
    public String toString() {
        return "SbtTestSuiteFinished_1_0{" +
            "id=" + id +
            ", outcome=" + outcome +
            '}';
    }
}
