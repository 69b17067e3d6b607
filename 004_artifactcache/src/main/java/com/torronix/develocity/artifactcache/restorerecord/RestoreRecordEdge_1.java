/*
 * Declares a restore record's edge as a URL and a location name; Jackson reads and writes it
 * through ImmutableRestoreRecordEdge and ignores unknown properties.
 */
package com.torronix.develocity.artifactcache.restorerecord;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torronix.obfuscation.KeepNameAndProperties;

import org.immutables.value.Value;

/**
 * The edge URL and location name of a restore record.
 */
@KeepNameAndProperties
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(as = ImmutableRestoreRecordEdge.class)
@JsonDeserialize(as = ImmutableRestoreRecordEdge.class)
@Value.Immutable
public interface RestoreRecordEdge_1 {
    /**
     * Both properties are required: the generated builder rejects null for either one.
     */
    String getUrl();
    String getLocationName();
}
