/*
 * Immutable event that combines the local and remote connector settings into one value. Both
 * connectors are required. Equality and hashing delegate to the connectors' own equals and
 * hashCode, so two configurations match only when every field of both connectors matches.
 */
package com.torronix.scan.eventmodel.sbt.buildcache;

import com.torronix.enterprise.pkga.Validation;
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
public class SbtBuildCacheConfiguration_1_0 implements EventModel {
    public final SbtBuildCacheLocalConnector_1_0 local;
    public final SbtBuildCacheRemoteConnector_1_0 remote;

    public SbtBuildCacheConfiguration_1_0(SbtBuildCacheLocalConnector_1_0 local, SbtBuildCacheRemoteConnector_1_0 remote) {
        // The local connector is checked before the remote one. A disabled cache is still passed
        // as a connector object with its reason fields set, never as null, and a null here throws
        // NullPointerException.
        this.local = Validation.notNull(local);
        this.remote = Validation.notNull(remote);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtBuildCacheConfiguration_1_0 that = (SbtBuildCacheConfiguration_1_0) o;
        return Objects.equals(local, that.local) &&
                Objects.equals(remote, that.remote);
    }

    @Override
    public int hashCode() {
        return Objects.hash(local, remote);
    }

    @Override
    public String toString() {
        return "SbtBuildCacheConfiguration_1_0{" +
                "local=" + local +
                ", remote=" + remote +
                '}';
    }
}
