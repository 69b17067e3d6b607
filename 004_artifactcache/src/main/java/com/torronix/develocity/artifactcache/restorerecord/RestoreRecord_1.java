package com.torronix.develocity.artifactcache.restorerecord;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torronix.obfuscation.KeepNameAndProperties;

import java.util.List;

import org.immutables.value.Value;

/**
 * A restore record: its edge, a timestamp and a list of entries.
 * <p>
 * Serialized as JSON; unknown properties are ignored when reading.
 */
@KeepNameAndProperties
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(as = ImmutableRestoreRecord.class)
@JsonDeserialize(as = ImmutableRestoreRecord.class)
@Value.Immutable
public interface RestoreRecord_1 {
    /**
     * Edge and timestamp are required; reading JSON without either fails.
     */
    RestoreRecordEdge_1 getEdge();
    String getTimestamp();

    /**
     * An empty list is left out of written JSON, and a missing or null value reads back as empty,
     * so a round trip stays equal.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    List<Long> getEntries();
}
