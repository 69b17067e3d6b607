/*
 * Event marking that a task began, recording the task's id and the thread index it started on. It
 * holds only primitives, so the constructor needs no checks and equality is a plain field
 * comparison.
 */
package com.torronix.scan.eventmodel.sbt.task;

import com.torronix.scan.eventmodel.EventModel;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Objects;

/**
 * Declared from plugin version 0.9, ahead of the 1.0 the other task events in this package
 * declare.
 */
@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "0.9"
)
public class SbtTaskStarted_1_0 implements EventModel {
    public final long id;
    /**
     * Index of the worker thread, as numbered by the listener.
     */
    public final int thread;

    public SbtTaskStarted_1_0(long id, int thread) {
        this.id = id;
        this.thread = thread;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtTaskStarted_1_0 that = (SbtTaskStarted_1_0) o;
        return id == that.id &&
                thread == that.thread;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, thread);
    }

    @Override
    public String toString() {
        return "SbtTaskStarted_1_0{" +
                "id=" + id +
                ", thread=" + thread +
                '}';
    }
}
