/*
 * Records where an sbt key's settings are defined: an ordered list of source positions plus a flag
 * telling whether that list covers every setting; SbtTaskDetails_1_0 holds it as its source.
 */
package com.torronix.scan.eventmodel.sbt.task;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.List;
import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0"
)
public class SbtSourceRef_1_0 {
    public final List<SbtSourcePosition_1_0> positions;
    /**
     * True when every setting of the key has a position in the list.
     */
    public final boolean complete;

    public SbtSourceRef_1_0(List<SbtSourcePosition_1_0> positions, boolean complete) {
        this.positions = Validation.unmodifiable(Validation.notNull(positions));
        // With complete false at least one setting lacks a position, so readers must not treat the
        // list as exhaustive.
        this.complete = complete;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtSourceRef_1_0 that = (SbtSourceRef_1_0) o;
        // List equality compares element by element, so the same positions in another order give
        // unequal refs.
        return Objects.equals(positions, that.positions) &&
                complete == that.complete;
    }

    @Override
    public int hashCode() {
        return Objects.hash(positions, complete);
    }

    @Override
    public String toString() {
        return "SbtSourceRef_1_0{" +
                "positions=" + positions +
                ", complete=" + complete +
                '}';
    }
}
