/*
 * Describes the local build cache's settings as a plain value nested inside the configuration
 * event rather than emitted on its own. Every field is nullable and the constructor checks none of
 * them, so the enabled or disabled shape is left to the caller. equals compares all seven fields,
 * the enum by identity and the rest through Objects.equals.
 */
package com.torronix.scan.eventmodel.sbt.buildcache;

import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;
import com.torronix.scan.eventmodel.sbt.file.SbtFileRef_1_0;

import java.util.Objects;

/**
 * A disabled connector has only the reason fields set; an enabled one has them null.
 */
@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0"
)
public class SbtBuildCacheLocalConnector_1_0 {
    public final SbtBuildCacheDisabledReasonCategory_1 disabledReasonCategory;
    public final String disabledReasonMessage;
    /**
     * Boxed rather than primitive so that a disabled connector can leave it null.
     */
    public final Boolean storeEnabled;
    public final SbtFileRef_1_0 directory;
    public final Boolean cleanupEnabled;
    /**
     * Kept as text and only printed, never parsed here; toString quotes it.
     */
    public final String cleanupInterval;
    public final String retentionPeriod;

    /**
     * Seven nullable arguments of mixed type, with Boolean and String values next to each other,
     * so arguments must be matched by position with care.
     */
    public SbtBuildCacheLocalConnector_1_0(SbtBuildCacheDisabledReasonCategory_1 disabledReasonCategory, String disabledReasonMessage, Boolean storeEnabled, SbtFileRef_1_0 directory, Boolean cleanupEnabled, String cleanupInterval, String retentionPeriod) {
        this.disabledReasonCategory = disabledReasonCategory;
        this.disabledReasonMessage = disabledReasonMessage;
        this.storeEnabled = storeEnabled;
        this.directory = directory;
        this.cleanupEnabled = cleanupEnabled;
        this.cleanupInterval = cleanupInterval;
        this.retentionPeriod = retentionPeriod;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtBuildCacheLocalConnector_1_0 that = (SbtBuildCacheLocalConnector_1_0) o;
        // Enum constants are singletons, so == is enough for the category and also treats two
        // nulls as equal.
        return disabledReasonCategory == that.disabledReasonCategory &&
                Objects.equals(disabledReasonMessage, that.disabledReasonMessage) &&
                Objects.equals(storeEnabled, that.storeEnabled) &&
                Objects.equals(directory, that.directory) &&
                Objects.equals(cleanupEnabled, that.cleanupEnabled) &&
                Objects.equals(cleanupInterval, that.cleanupInterval) &&
                Objects.equals(retentionPeriod, that.retentionPeriod);
    }

    @Override
    public int hashCode() {
        return Objects.hash(disabledReasonCategory, disabledReasonMessage, storeEnabled, directory, cleanupEnabled, cleanupInterval, retentionPeriod);
    }

    @Override
    public String toString() {
        // Strings are quoted while the enum, the Booleans and the directory print bare; a null
        // string shows as null inside quotes.
        return "SbtBuildCacheLocalConnector_1_0{" +
                "disabledReasonCategory=" + disabledReasonCategory +
                ", disabledReasonMessage='" + disabledReasonMessage + '\'' +
                ", storeEnabled=" + storeEnabled +
                ", directory=" + directory +
                ", cleanupEnabled=" + cleanupEnabled +
                ", cleanupInterval='" + cleanupInterval + '\'' +
                ", retentionPeriod='" + retentionPeriod + '\'' +
                '}';
    }
}
