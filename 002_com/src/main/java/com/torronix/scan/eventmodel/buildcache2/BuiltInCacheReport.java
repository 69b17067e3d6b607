/*
 * Immutable event pairing a build identifier with a report string. Both fields are set once,
 * through ImmutableCopies.mandatory, in the Jackson creator, and equality, hash and string form
 * are built from those two values alone.
 */
package com.torronix.scan.eventmodel.buildcache2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.enterprise.util.ImmutableCopies;
import com.torronix.scan.eventmodel.Event;

import java.util.Objects;

public class BuiltInCacheReport implements Event {

    /** {@code MandatoryField}, no constraints. */
    public final String buildId;
    /** {@code MandatoryField}, no constraints. */
    public final String report;

    /**
     * Jackson uses this constructor to build instances, and each argument passes through
     * ImmutableCopies.mandatory before it is stored.
     */
    @JsonCreator
    public BuiltInCacheReport(String buildId, String report) {
        this.buildId = ImmutableCopies.mandatory(buildId);
        this.report = ImmutableCopies.mandatory(report);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class comparison means a subclass instance never equals a BuiltInCacheReport,
        // even with the same two strings.
        if (o == null || getClass() != o.getClass()) return false;
        BuiltInCacheReport that = (BuiltInCacheReport) o;
        return Objects.equals(buildId, that.buildId) &&
                Objects.equals(report, that.report);
    }

    @Override
    public int hashCode() {
        return Objects.hash(buildId, report);
    }

    @Override
    public String toString() {
        return "MvnBuiltInCacheReport_1_0{" +
                "buildId='" + buildId + '\'' +
                ", report='" + report + '\'' +
                '}';
    }
}
