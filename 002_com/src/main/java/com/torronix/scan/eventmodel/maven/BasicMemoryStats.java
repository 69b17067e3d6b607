/*
 * Event holding two long values and a list of snapshot objects, set once through the Jackson
 * creator constructor and afterwards only read through public final fields. Equality, hashing and
 * the printed form all cover the same three fields.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.enterprise.util.ImmutableCopies;
import com.torronix.scan.eventmodel.Event;

import java.util.List;
import java.util.Objects;

public class BasicMemoryStats implements Event {

    public final long maxMemory;

    public final List<? extends Object> peakSnapshots;

    public final long gcTime;

    @JsonCreator
    public BasicMemoryStats(final long maxMemory, final List<? extends Object> peakSnapshots, final long gcTime) {
        this.maxMemory = maxMemory;
        // The list is stored as whatever ImmutableCopies.copyOf returns for the argument, and its
        // element type is only known as Object.
        this.peakSnapshots = ImmutableCopies.copyOf(peakSnapshots);
        this.gcTime = gcTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BasicMemoryStats that = (BasicMemoryStats) o;
        // The two long comparisons run before the list comparison, and Objects.equals treats two
        // null lists as equal.
        return maxMemory == that.maxMemory
            && gcTime == that.gcTime
            && Objects.equals(peakSnapshots, that.peakSnapshots);
    }

    @Override
    public int hashCode() {
        return Objects.hash(maxMemory, peakSnapshots, gcTime);
    }

    @Override
    public String toString() {
        return "MvnBasicMemoryStats_1_0{" +
            "max=" + maxMemory +
            ", peakSnapshots=" + peakSnapshots +
            ", gcTime=" + gcTime +
            '}';
    }
}
