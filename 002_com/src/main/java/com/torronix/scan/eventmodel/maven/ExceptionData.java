/*
 * Event holding three maps keyed by Long, one each for exceptions, stack traces and stack frames.
 * Every map is passed through ImmutableCopies.copyOf at construction. Equality and hashing use the
 * maps' own equals and hashCode, and all three maps count.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.enterprise.util.ImmutableCopies;
import com.torronix.scan.eventmodel.Event;
import com.torronix.scan.eventmodel.EventModelUtils;

import java.util.Map;
import java.util.Objects;

public class ExceptionData implements Event {

    public final Map<Long, ? extends Object> exceptions;

    public final Map<Long, ? extends Object> stackTraces;

    public final Map<Long, ? extends Object> stackFrames;

    @JsonCreator
    public ExceptionData(final Map<Long, ? extends Object> exceptions,
                         final Map<Long, ? extends Object> stackTraces,
                         final Map<Long, ? extends Object> stackFrames) {
        // The fields are assigned in a different order from the parameters, with stackFrames
        // before stackTraces. Each assignment reads only its own argument, so the order has no
        // effect, but any edit must match fields to parameters by name, not by position.
        this.exceptions = ImmutableCopies.copyOf(exceptions);
        this.stackFrames = ImmutableCopies.copyOf(stackFrames);
        this.stackTraces = ImmutableCopies.copyOf(stackTraces);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ExceptionData that = (ExceptionData) o;
        // Map equality ignores entry order and compares keys and values, so two events holding the
        // same entries still compare equal even when the entries were inserted in a different
        // order.
        return Objects.equals(exceptions, that.exceptions) &&
                Objects.equals(stackTraces, that.stackTraces) &&
                Objects.equals(stackFrames, that.stackFrames);
    }

    @Override
    public int hashCode() {
        return Objects.hash(exceptions, stackTraces, stackFrames);
    }

    @Override
    public String toString() {
        // The maps are printed through EventModelUtils.describe rather than their own toString.
        return "MvnExceptionData_1_0{" +
                "exceptions=" + EventModelUtils.describe(exceptions) +
                ", stackTraces=" + EventModelUtils.describe(stackTraces) +
                ", stackFrames=" + EventModelUtils.describe(stackFrames) +
                '}';
    }
}
