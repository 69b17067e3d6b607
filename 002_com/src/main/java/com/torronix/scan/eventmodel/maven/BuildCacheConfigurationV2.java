/*
 * Standalone build cache configuration event with the same four-field shape as
 * BuildCacheConfiguration. It implements Event directly instead of extending that class, and its
 * remote part is a RemoteBuildCacheSettings value rather than a connector. Jackson builds it
 * through the annotated constructor, and equals, hashCode and toString cover all four fields.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.Event;
import com.torronix.scan.eventmodel.buildcache.DisabledReasonCategory;
import com.torronix.scan.eventmodel.buildcache.LocalBuildCacheConnector;
import com.torronix.scan.eventmodel.buildcache.RemoteBuildCacheSettings;
import com.torronix.scan.eventmodel.buildcache.StoringLocalBuildCacheConnector;

import java.util.Objects;

public class BuildCacheConfigurationV2 implements Event {

    public final DisabledReasonCategory disabledReasonCategory;
    public final String disabledReason;
    /**
     * Declared as LocalBuildCacheConnector, but the constructor accepts only the
     * StoringLocalBuildCacheConnector subtype.
     */
    public final LocalBuildCacheConnector local;
    public final RemoteBuildCacheSettings remote;

    @JsonCreator
    public BuildCacheConfigurationV2(DisabledReasonCategory disabledReasonCategory, String disabledReason, StoringLocalBuildCacheConnector local, RemoteBuildCacheSettings remote) {
        this.disabledReasonCategory = disabledReasonCategory;
        this.disabledReason = disabledReason;
        this.local = local;
        this.remote = remote;
    }

    @Override
    public boolean equals(Object obj) {
        // Null and any other class, including the BuildCacheConfiguration family, yield false. The
        // same reference falls through to the field comparison, which then returns true.
        if (obj == null || getClass() != obj.getClass()) return false;
        BuildCacheConfigurationV2 that = (BuildCacheConfigurationV2) obj;
        // The category is compared by reference. The reason, local and remote fields use
        // Objects.equals, so two nulls match.
        return disabledReasonCategory == that.disabledReasonCategory &&
            Objects.equals(disabledReason, that.disabledReason) &&
            Objects.equals(local, that.local) &&
            Objects.equals(remote, that.remote);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal instances hash alike.
        return Objects.hash(disabledReasonCategory, disabledReason, local, remote);
    }

    @Override
    public String toString() {
        return "MvnBuildCacheConfiguration_2_0{" +
            "disabledReasonCategory=" + disabledReasonCategory +
            ", disabledReason='" + disabledReason + '\'' +
            ", local=" + local +
            ", remote=" + remote +
            '}';
    }
}
