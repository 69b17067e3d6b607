/*
 * Narrows the chain once more: the remote connector must now be an
 * AuthenticatedRemoteBuildCacheConnector, with the local connector still a
 * StoringLocalBuildCacheConnector.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.buildcache.AuthenticatedRemoteBuildCacheConnector;
import com.torronix.scan.eventmodel.buildcache.DisabledReasonCategory;
import com.torronix.scan.eventmodel.buildcache.StoringLocalBuildCacheConnector;

public class BuildCacheConfigurationRevised3 extends BuildCacheConfigurationRevised2 {

    /**
     * This super call compiles only because AuthenticatedRemoteBuildCacheConnector is assignable
     * to ExtendedRemoteBuildCacheConnector.
     */
    @JsonCreator
    public BuildCacheConfigurationRevised3(DisabledReasonCategory disabledReasonCategory, String disabledReason, StoringLocalBuildCacheConnector local, AuthenticatedRemoteBuildCacheConnector remote) {
        super(disabledReasonCategory, disabledReason, local, remote);
    }

    /**
     * Uses its own label and prints the same four inherited fields.
     */
    @Override
    public String toString() {
        return "MvnBuildCacheConfiguration_1_3{" +
            "disabledReasonCategory=" + disabledReasonCategory +
            ", disabledReason='" + disabledReason + '\'' +
            ", local=" + local +
            ", remote=" + remote +
            '}';
    }
}
