/*
 * Subclass that narrows the remote constructor parameter to ExtendedRemoteBuildCacheConnector and
 * prints its own toString label; storage, equals and hashCode are inherited unchanged.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.buildcache.DisabledReasonCategory;
import com.torronix.scan.eventmodel.buildcache.ExtendedRemoteBuildCacheConnector;
import com.torronix.scan.eventmodel.buildcache.LocalBuildCacheConnector;

public class BuildCacheConfigurationRevised1 extends BuildCacheConfiguration {

    /**
     * The inherited remote field keeps its broader declared type, so code that needs the extended
     * connector's members must cast it.
     */
    @JsonCreator
    public BuildCacheConfigurationRevised1(DisabledReasonCategory disabledReasonCategory, String disabledReason, LocalBuildCacheConnector local, ExtendedRemoteBuildCacheConnector remote) {
        super(disabledReasonCategory, disabledReason, local, remote);
    }

    /**
     * The label differs from the superclass's, so instances of each class print distinguishably.
     */
    @Override
    public String toString() {
        return "MvnBuildCacheConfiguration_1_1{" +
            "disabledReasonCategory=" + disabledReasonCategory +
            ", disabledReason='" + disabledReason + '\'' +
            ", local=" + local +
            ", remote=" + remote +
            '}';
    }
}
