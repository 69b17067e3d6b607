/*
 * Immutable event reporting a single int, numProcessors, which equality, hashing and the string
 * form use alone.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9")
public class SbtHardware_1_0 implements EventModel {
    public final int numProcessors;

    public SbtHardware_1_0(int numProcessors) {
        // Stored unchecked, so a zero or negative count is kept as given.
        this.numProcessors = numProcessors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtHardware_1_0 that = (SbtHardware_1_0) o;
        return numProcessors == that.numProcessors;
    }

    @Override
    public int hashCode() {
        return Objects.hash(numProcessors);
    }

    @Override
    public String toString() {
        return "SbtHardware_1_0{" +
            "numProcessors=" + numProcessors +
            '}';
    }
}
