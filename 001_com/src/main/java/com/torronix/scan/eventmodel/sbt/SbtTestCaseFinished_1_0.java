/*
 * Event record for the end of a test case, holding its numeric id, a required outcome and a flag
 * for whether the duration was captured. equals, hashCode and toString use all three fields, and
 * equality requires the exact same class.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "1.0")
public class SbtTestCaseFinished_1_0 implements EventModel {
    public final long id;
    /**
     * equals compares outcome with ==, so two records match on outcome only when they hold the
     * same instance.
     */
    public final SbtTestCaseOutcome_1 outcome;
    /**
     * durationCaptured is a primitive, so it is always true or false and has no unknown state.
     */
    public final boolean durationCaptured;

    public SbtTestCaseFinished_1_0(long id, SbtTestCaseOutcome_1 outcome, boolean durationCaptured) {
        this.id = id;
        this.outcome = Validation.notNull(outcome);
        this.durationCaptured = durationCaptured;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtTestCaseFinished_1_0 that = (SbtTestCaseFinished_1_0) o;
        return id == that.id &&
            outcome == that.outcome &&
            durationCaptured == that.durationCaptured;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the boolean, and a Boolean hashes true as 1231 and false as 1237.
        return Objects.hash(id, outcome, durationCaptured);
    }

    @Override
    public String toString() {
        return "SbtTestCaseFinished_1_0{" +
            "id=" + id +
            ", outcome=" + outcome +
            ", durationCaptured=" + durationCaptured +
            '}';
    }
}
