/*
 * Narrows BuildCacheConfigurationRevised1 further: the local connector must be a
 * StoringLocalBuildCacheConnector, while remote stays an ExtendedRemoteBuildCacheConnector.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.buildcache.DisabledReasonCategory;
import com.torronix.scan.eventmodel.buildcache.ExtendedRemoteBuildCacheConnector;
import com.torronix.scan.eventmodel.buildcache.StoringLocalBuildCacheConnector;

public class BuildCacheConfigurationRevised2 extends BuildCacheConfigurationRevised1 {

    /**
     * Both arguments are passed upward unchanged, and the inherited fields still carry the broader
     * declared types.
     */
    @JsonCreator
    public BuildCacheConfigurationRevised2(DisabledReasonCategory disabledReasonCategory, String disabledReason, StoringLocalBuildCacheConnector local, ExtendedRemoteBuildCacheConnector remote) {
        super(disabledReasonCategory, disabledReason, local, remote);
    }

    /**
     * Prints the same four inherited fields as the parents, under this class's own label.
     */
    @Override
    public String toString() {
        return "MvnBuildCacheConfiguration_1_2{" +
            "disabledReasonCategory=" + disabledReasonCategory +
            ", disabledReason='" + disabledReason + '\'' +
            ", local=" + local +
            ", remote=" + remote +
            '}';
    }
}
