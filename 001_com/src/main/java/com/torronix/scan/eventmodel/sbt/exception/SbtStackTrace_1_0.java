/*
 * Immutable record of one stack trace as an ordered list of long frame values, used as the value
 * type of SbtExceptionData_1_0.stackTraces; equality, hash and text come from that list alone.
 */
package com.torronix.scan.eventmodel.sbt.exception;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.List;
import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "0.9"
)
public class SbtStackTrace_1_0 {
    public final List<Long> stackFrames;

    public SbtStackTrace_1_0(List<Long> stackFrames) {
        // Order matters here, because List.equals compares position by position: [1, 2] and [2, 1]
        // make unequal traces.
        this.stackFrames = Validation.unmodifiable(Validation.notNull(stackFrames));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtStackTrace_1_0 that = (SbtStackTrace_1_0) o;
        return Objects.equals(stackFrames, that.stackFrames);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stackFrames);
    }

    @Override
    public String toString() {
        return "SbtStackTrace_1_0{" +
                "stackFrames=" + stackFrames +
                '}';
    }
}
