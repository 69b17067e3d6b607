/*
 * Local build cache connector record that adds a nullable store flag to the six fields of
 * LocalBuildCacheConnector. Its constructor passes the shared fields up first, and equals and
 * hashCode combine the parent's result with the new flag.
 */
package com.torronix.scan.eventmodel.buildcache;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.mavenevents.file.FileRef;

import java.util.Objects;

public class StoringLocalBuildCacheConnector extends LocalBuildCacheConnector {

    /**
     * Boxed Boolean, so null, TRUE and FALSE are three distinct values for equals.
     */
    public final Boolean storeEnabled;

    @JsonCreator
    public StoringLocalBuildCacheConnector(DisabledReasonCategory disabledReasonCategory, String disabledReason, FileRef directory, Boolean cleanupEnabled, String cleanupInterval, String retentionPeriod, Boolean storeEnabled) {
        super(disabledReasonCategory, disabledReason, directory, cleanupEnabled, cleanupInterval, retentionPeriod);
        this.storeEnabled = storeEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass keeps a plain LocalBuildCacheConnector from ever equalling this subclass, even
        // when their six shared fields match.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        StoringLocalBuildCacheConnector that = (StoringLocalBuildCacheConnector) o;
        return Objects.equals(storeEnabled, that.storeEnabled);
    }

    @Override
    public int hashCode() {
        // Mixes the parent hash in as one input, so two objects equal under equals hash alike.
        return Objects.hash(super.hashCode(), storeEnabled);
    }

    @Override
    public String toString() {
        return "MvnBuildCacheLocalConnector_1_1{" +
            "disabledReasonCategory=" + disabledReasonCategory +
            ", disabledReason='" + disabledReason + '\'' +
            ", directory=" + directory +
            ", cleanupEnabled=" + cleanupEnabled +
            ", cleanupInterval='" + cleanupInterval + '\'' +
            ", retentionPeriod='" + retentionPeriod + '\'' +
            ", storeEnabled='" + storeEnabled + '\'' +
            '}';
    }
}
