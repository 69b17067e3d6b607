/*
 * Holds one build cache configuration event as four final fields: a disabled-reason category, its
 * free-text reason, and a local and a remote connector. Jackson builds instances through the
 * annotated constructor. Equality and hashing use all four fields, so two decoded events with the
 * same contents compare equal.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.Event;
import com.torronix.scan.eventmodel.buildcache.DisabledReasonCategory;
import com.torronix.scan.eventmodel.buildcache.LocalBuildCacheConnector;
import com.torronix.scan.eventmodel.buildcache.RemoteBuildCacheConnector;

import java.util.Objects;

public class BuildCacheConfiguration implements Event {

    public final DisabledReasonCategory disabledReasonCategory;
    /**
     * May be null; equals and hashCode treat null as an ordinary value that matches only another
     * null.
     */
    public final String disabledReason;
    public final LocalBuildCacheConnector local;
    public final RemoteBuildCacheConnector remote;

    @JsonCreator
    public BuildCacheConfiguration(DisabledReasonCategory disabledReasonCategory, String disabledReason, LocalBuildCacheConnector local, RemoteBuildCacheConnector remote) {
        this.disabledReasonCategory = disabledReasonCategory;
        this.disabledReason = disabledReason;
        this.local = local;
        this.remote = remote;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Because this tests the exact class, a subclass instance such as
        // BuildCacheConfigurationRevised1 with identical fields never equals an instance of this
        // class.
        if (obj == null || getClass() != obj.getClass()) return false;
        BuildCacheConfiguration that = (BuildCacheConfiguration) obj;
        // The category is compared by reference with ==, while the other three fields go through
        // Objects.equals so that null matches null.
        return disabledReasonCategory == that.disabledReasonCategory &&
            Objects.equals(disabledReason, that.disabledReason) &&
                Objects.equals(local, that.local) &&
                Objects.equals(remote, that.remote);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps equal objects on equal hash
        // codes.
        return Objects.hash(disabledReasonCategory, disabledReason, local, remote);
    }

    @Override
    public String toString() {
        return "MvnBuildCacheConfiguration_1_0{" +
            "disabledReasonCategory=" + disabledReasonCategory +
            ", disabledReason='" + disabledReason + '\'' +
            ", local=" + local +
            ", remote=" + remote +
            '}';
    }
}
