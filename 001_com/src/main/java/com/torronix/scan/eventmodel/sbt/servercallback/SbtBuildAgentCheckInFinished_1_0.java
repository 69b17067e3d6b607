/*
 * Records how a build agent check-in ended: the edge server it found, or a failure key. Both
 * fields are stored as given, and equals, hashCode and toString use both of them.
 */
package com.torronix.scan.eventmodel.sbt.servercallback;

import com.torronix.scan.eventmodel.EventModel;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Objects;

/**
 * Either edge (the discovered edge server) or failure (a key into SbtExceptionData_1_0.exceptions) is set.
 */
@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0"
)
public class SbtBuildAgentCheckInFinished_1_0 implements EventModel {
    public final SbtEdge_1_0 edge;
    public final Long failure;

    public SbtBuildAgentCheckInFinished_1_0(SbtEdge_1_0 edge, Long failure) {
        this.edge = edge;
        this.failure = failure;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtBuildAgentCheckInFinished_1_0 that = (SbtBuildAgentCheckInFinished_1_0) o;
        // Objects.equals lets two events that both lack an edge, or both lack a failure, compare
        // equal.
        return Objects.equals(edge, that.edge) &&
                Objects.equals(failure, that.failure);
    }

    @Override
    public int hashCode() {
        return Objects.hash(edge, failure);
    }

    @Override
    public String toString() {
        // edge prints through SbtEdge_1_0.toString, or as null when absent.
        return "SbtBuildAgentCheckInFinished_1_0{" +
                "edge=" + edge +
                ", failure=" + failure +
                '}';
    }
}
