/*
 * Immutable event recording six independent mode flags. The constructor copies each argument into
 * the field at the same position, and equals, hashCode and toString walk the flags in that same
 * order, so adding a flag means changing all four places.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9")
public class SbtBuildModes_1_0 implements EventModel {
    public final boolean interactive;
    public final boolean batch;
    public final boolean server;
    public final boolean client;
    public final boolean continuous;
    public final boolean offline;

    /**
     * Six booleans in a row: callers pass them in this order, interactive first and offline last.
     */
    public SbtBuildModes_1_0(boolean interactive, boolean batch, boolean server, boolean client, boolean continuous, boolean offline) {
        // No combination is rejected; for example, interactive and batch may both be true, since
        // nothing here checks the flags against each other.
        this.interactive = interactive;
        this.batch = batch;
        this.server = server;
        this.client = client;
        this.continuous = continuous;
        this.offline = offline;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtBuildModes_1_0 that = (SbtBuildModes_1_0) o;
        return interactive == that.interactive &&
            batch == that.batch &&
            server == that.server &&
            client == that.client &&
            continuous == that.continuous &&
            offline == that.offline;
    }

    @Override
    public int hashCode() {
        // Objects.hash mixes the flags in declaration order, so swapping two flags that hold
        // different values gives a different hash.
        return Objects.hash(interactive, batch, server, client, continuous, offline);
    }

    @Override
    public String toString() {
        return "SbtBuildModes_1_0{" +
            "interactive=" + interactive +
            ", batch=" + batch +
            ", server=" + server +
            ", client=" + client +
            ", continuous=" + continuous +
            ", offline=" + offline +
            '}';
    }
}
