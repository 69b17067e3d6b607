/*
 * Event carrying a single long id. Equality, hash and string form all derive from that one value,
 * and the exact class check keeps subclass instances from comparing equal.
 */
package com.torronix.scan.eventmodel.testselection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.Event;

import java.util.Objects;

public class DurationEstimate implements Event {

    public final long id;

    @JsonCreator
    public DurationEstimate(long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DurationEstimate that = (DurationEstimate) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the id into a one-element array, giving 31 + Long.hashCode(id).
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "MvnNotSelectedTestDurationEstimate_1_0{" +
                "id=" + id +
                '}';
    }
}
