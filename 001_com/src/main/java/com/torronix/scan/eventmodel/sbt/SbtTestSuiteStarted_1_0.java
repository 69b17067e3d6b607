/*
 * Event record for the start of a test suite: a task id, the suite's own id, a required name and
 * an optional fork-options reference. equals, hashCode and toString use all four fields, and
 * equality requires the exact same class.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "1.0")
public class SbtTestSuiteStarted_1_0 implements EventModel {
    /**
     * taskId and id are both primitive longs, so neither can be absent; only forkOptions can.
     */
    public final long taskId;
    public final long id;
    public final String name;
    /**
     * A boxed Long, so it can be null. It is not checked, and Objects.equals,
     * Objects.hash and string concatenation all accept null.
     */
    public final Long forkOptions;

    public SbtTestSuiteStarted_1_0(long taskId, long id, String name, Long forkOptions) {
        this.taskId = taskId;
        this.id = id;
        this.name = Validation.notNull(name);
        this.forkOptions = forkOptions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtTestSuiteStarted_1_0 that = (SbtTestSuiteStarted_1_0) o;
        // forkOptions is compared through Objects.equals, which uses Long.equals and so compares
        // by value, meaning two separately boxed 1000s still match.
        return taskId == that.taskId &&
            id == that.id &&
            Objects.equals(name, that.name) &&
            Objects.equals(forkOptions, that.forkOptions);
    }

    @Override
    public int hashCode() {
        // A null forkOptions adds 0 to the fold in Objects.hash, so it hashes differently from any
        // Long whose hash is not 0.
        return Objects.hash(taskId, id, name, forkOptions);
    }

    @Override
    public String toString() {
        // A missing forkOptions prints as forkOptions=null, without quotes.
        return "SbtTestSuiteStarted_1_0{" +
            "taskId=" + taskId +
            ", id=" + id +
            ", name='" + name + '\'' +
            ", forkOptions=" + forkOptions +
            '}';
    }
}
