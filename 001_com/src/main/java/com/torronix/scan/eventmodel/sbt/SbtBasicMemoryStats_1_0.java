/*
 * Immutable event carrying a single long, the heap limit. Comparing, hashing and printing all use
 * that value alone.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9")
public class SbtBasicMemoryStats_1_0 implements EventModel {
    /**
     * The most heap the JVM will use, Runtime.maxMemory().
     */
    public final long max;

    public SbtBasicMemoryStats_1_0(long max) {
        // Stored without any check, so zero, negative or Long.MAX_VALUE values pass through
        // unchanged.
        this.max = max;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtBasicMemoryStats_1_0 that = (SbtBasicMemoryStats_1_0) o;
        return max == that.max;
    }

    @Override
    public int hashCode() {
        return Objects.hash(max);
    }

    @Override
    public String toString() {
        return "SbtBasicMemoryStats_1_0{" +
            "max=" + max +
            '}';
    }
}
