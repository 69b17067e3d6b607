/*
 * Base test-start event, holding goal id, test id, test name and class name. It is the root of a
 * subclass chain in which each level adds fields, calls super.equals and folds super.hashCode into
 * its own hash.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.Event;

import java.util.Objects;

import static com.torronix.enterprise.util.ValueCopies.copyOf;

public class TestStarted implements Event {

    public final long goalId;
    public final long id;
    public final String name;
    public final String className;

    @JsonCreator
    public TestStarted(long goalId, long id, String name, String className) {
        this.goalId = goalId;
        this.id = id;
        this.name = copyOf(name);
        this.className = copyOf(className);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // An exact-class test, so a subclass instance with the same four fields is never equal to
        // a plain TestStarted.
        if (obj == null || getClass() != obj.getClass()) return false;
        TestStarted that = (TestStarted) obj;
        return goalId == that.goalId &&
            id == that.id &&
            Objects.equals(name, that.name) &&
            Objects.equals(className, that.className);
    }

    @Override
    public int hashCode() {
        // Subclasses feed this value into their own hashes, so any change here shifts every
        // subclass hash too.
        return Objects.hash(goalId, id, name, className);
    }

    @Override
    public String toString() {
        return "MvnTestStarted_1_0{" +
            "goalId=" + goalId +
            ", id=" + id +
            ", name='" + name + '\'' +
            ", className='" + className + '\'' +
            '}';
    }
}
