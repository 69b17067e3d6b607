/*
 * Immutable record of one exception: a class name, an optional message, a long stackTrace value
 * and a list of long causes. It does not implement EventModel and is the value type of
 * SbtExceptionData_1_0.exceptions.
 */
package com.torronix.scan.eventmodel.sbt.exception;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;

import java.util.List;
import java.util.Objects;

@SbtPluginVersion(
        since = "0.9"
)
public class SbtException_1_0 {
    public final String className;
    public final String message;

    /**
     * Held as a plain long rather than as a SbtStackTrace_1_0 object.
     */
    public final long stackTrace;
    public final List<Long> causes;

    public SbtException_1_0(String className, String message, long stackTrace, List<Long> causes) {
        this.className = Validation.notNull(className);
        // message is the only reference field not passed through Validation.notNull, so it can be
        // null; equals and hashCode use Objects helpers, and toString prints message='null'.
        this.message = message;
        this.stackTrace = stackTrace;
        this.causes = Validation.unmodifiable(Validation.notNull(causes));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtException_1_0 that = (SbtException_1_0) o;
        // The primitive stackTrace is compared first with ==, before the Objects.equals checks on
        // the reference fields.
        return stackTrace == that.stackTrace &&
                Objects.equals(className, that.className) &&
                Objects.equals(message, that.message) &&
                Objects.equals(causes, that.causes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, message, stackTrace, causes);
    }

    @Override
    public String toString() {
        return "SbtException_1_0{" +
                "className='" + className + '\'' +
                ", message='" + message + '\'' +
                ", stackTrace=" + stackTrace +
                ", causes=" + causes +
                '}';
    }
}
