/*
 * Bundles the exceptions, stack traces and stack frames of an event in three separate maps keyed
 * by Long instead of nesting them inside one another. The element records hold long values, such
 * as SbtException_1_0.stackTrace and causes and SbtStackTrace_1_0.stackFrames, in place of object
 * references. Equality, hashing and text output cover all three maps by content.
 */
package com.torronix.scan.eventmodel.sbt.exception;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Map;
import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "0.9"
)
public class SbtExceptionData_1_0 implements EventModel {
    /**
     * The wildcard value types let callers pass maps whose values are subclasses of the element
     * records.
     */
    public final Map<Long, ? extends SbtException_1_0> exceptions;
    public final Map<Long, ? extends SbtStackTrace_1_0> stackTraces;
    public final Map<Long, ? extends SbtStackFrame_1_0> stackFrames;

    public SbtExceptionData_1_0(Map<Long, ? extends SbtException_1_0> exceptions, Map<Long, ? extends SbtStackTrace_1_0> stackTraces, Map<Long, ? extends SbtStackFrame_1_0> stackFrames) {
        // Each map argument goes through Validation.unmodifiable and then Validation.notNull
        // before it is stored.
        this.exceptions = Validation.notNull(Validation.unmodifiable(exceptions));
        this.stackTraces = Validation.notNull(Validation.unmodifiable(stackTraces));
        this.stackFrames = Validation.notNull(Validation.unmodifiable(stackFrames));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtExceptionData_1_0 that = (SbtExceptionData_1_0) o;
        // Map.equals compares mappings, so instances built from equal maps are equal whatever the
        // map implementation or entry order.
        return Objects.equals(exceptions, that.exceptions) && Objects.equals(stackTraces, that.stackTraces) && Objects.equals(stackFrames, that.stackFrames);
    }

    @Override
    public int hashCode() {
        return Objects.hash(exceptions, stackTraces, stackFrames);
    }

    @Override
    public String toString() {
        return "SbtExceptionData_1_0{" +
                "exceptions=" + exceptions +
                ", stackTraces=" + stackTraces +
                ", stackFrames=" + stackFrames +
                '}';
    }
}
