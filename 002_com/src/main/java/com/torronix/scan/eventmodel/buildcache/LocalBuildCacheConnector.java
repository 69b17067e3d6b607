/*
 * Holds the settings recorded for a local build cache connector: a disablement category and text,
 * its directory and its cleanup options. Values arrive through the Jackson constructor and are
 * only read afterwards, since every field is final. equals, hashCode and toString all use the same
 * six fields, and StoringLocalBuildCacheConnector extends that set with a store flag.
 */
package com.torronix.scan.eventmodel.buildcache;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.mavenevents.file.FileRef;

import java.util.Objects;

public class LocalBuildCacheConnector {

    public final DisabledReasonCategory disabledReasonCategory;

    public final String disabledReason;

    public final FileRef directory;

    public final Boolean cleanupEnabled;

    /**
     * Kept as raw text, like retentionPeriod; nothing here parses the value or checks its unit, so
     * equality compares the strings exactly.
     */
    public final String cleanupInterval;

    public final String retentionPeriod;

    @JsonCreator
    public LocalBuildCacheConnector(DisabledReasonCategory disabledReasonCategory, String disabledReason, FileRef directory, Boolean cleanupEnabled, String cleanupInterval, String retentionPeriod) {
        this.disabledReasonCategory = disabledReasonCategory;
        this.disabledReason = disabledReason;
        this.directory = directory;
        this.cleanupEnabled = cleanupEnabled;
        this.cleanupInterval = cleanupInterval;
        this.retentionPeriod = retentionPeriod;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocalBuildCacheConnector that = (LocalBuildCacheConnector) o;
        // The enum category is compared with ==, which also handles null; the other fields go
        // through Objects.equals, so null matches only null, and directory equality depends on
        // FileRef's own equals.
        return disabledReasonCategory == that.disabledReasonCategory && Objects.equals(disabledReason, that.disabledReason) && Objects.equals(directory, that.directory) && Objects.equals(cleanupEnabled, that.cleanupEnabled) && Objects.equals(cleanupInterval, that.cleanupInterval) && Objects.equals(retentionPeriod, that.retentionPeriod);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, which keeps the hashes of equal objects
        // equal.
        return Objects.hash(disabledReasonCategory, disabledReason, directory, cleanupEnabled, cleanupInterval, retentionPeriod);
    }

    @Override
    public String toString() {
        return "MvnBuildCacheLocalConnector_1_0{" +
            "disabledReasonCategory=" + disabledReasonCategory +
            ", disabledReason='" + disabledReason + '\'' +
            ", directory=" + directory +
            ", cleanupEnabled=" + cleanupEnabled +
            ", cleanupInterval='" + cleanupInterval + '\'' +
            ", retentionPeriod='" + retentionPeriod + '\'' +
            '}';
    }
}
