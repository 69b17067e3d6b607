/*
 * Immutable event describing one failure as an optional task id, an optional message and an
 * optional exception key. None of the three is checked, so any of them may be null, and equals and
 * hashCode go through Objects.equals and Objects.hash to handle that.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9")
public class SbtFailure_1_0 implements EventModel {
    /**
     * Id of the failed task; null for a failure outside any task.
     */
    public final Long task;
    /**
     * Not checked for null; a null message shows in toString as null inside the quotes.
     */
    public final String message;
    /**
     * Key into SbtExceptionData_1_0.exceptions; null when only a message is known.
     */
    public final Long exception;

    public SbtFailure_1_0(Long task, String message, Long exception) {
        this.task = task;
        this.message = message;
        this.exception = exception;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtFailure_1_0 that = (SbtFailure_1_0) o;
        return Objects.equals(task, that.task) &&
            Objects.equals(message, that.message) &&
            Objects.equals(exception, that.exception);
    }

    @Override
    public int hashCode() {
        return Objects.hash(task, message, exception);
    }

    @Override
    public String toString() {
        return "SbtFailure_1_0{" +
            "task=" + task +
            ", message='" + message + '\'' +
            ", exception=" + exception +
            '}';
    }
}
