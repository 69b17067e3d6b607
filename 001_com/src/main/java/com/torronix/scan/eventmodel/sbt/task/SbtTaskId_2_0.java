/*
 * Event tying a task id to a dummy flag and to optional details about the task's key. The details
 * are the only reference field and may be null, which equals and hashCode handle through Objects.
 */
package com.torronix.scan.eventmodel.sbt.task;

import com.torronix.scan.eventmodel.EventModel;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0"
)
public class SbtTaskId_2_0 implements EventModel {
    public final long id;
    public final boolean dummy;
    /**
     * Null when nothing is known of the task's key.
     */
    public final SbtTaskDetails_1_0 details;

    public SbtTaskId_2_0(long id, boolean dummy, SbtTaskDetails_1_0 details) {
        this.id = id;
        this.dummy = dummy;
        // Stored as given with no check or wrapping; SbtTaskDetails_1_0 wraps its own lists in its
        // constructor.
        this.details = details;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtTaskId_2_0 that = (SbtTaskId_2_0) o;
        return id == that.id &&
                dummy == that.dummy &&
                Objects.equals(details, that.details);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, dummy, details);
    }

    @Override
    public String toString() {
        return "SbtTaskId_2_0{" +
                "id=" + id +
                ", dummy=" + dummy +
                ", details=" + details +
                '}';
    }
}
