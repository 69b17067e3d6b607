/*
 * Records the upload of one cache entry to remote storage as a NetworkOperationEvent, adding the
 * entry's cache key, entry type and content length.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Label;
import jdk.jfr.Name;

@Description("Event that tracks the upload of a cache entry to the remote storage.")
@Label("Cache Store")
@Name(StoreContentEvent.EVENT_NAME)
public class StoreContentEvent extends NetworkOperationEvent {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.StoreContent";

    @Nullable
    @Label("Cache Key")
    public String cacheKey;

    @Nullable
    @Label("Entry Type")
    public String entryType;

    /**
     * Shown as a byte amount in recordings; as a primitive it cannot be null, so a length that is
     * never set reads as zero.
     */
    @Label("Content Length")
    @DataAmount
    public long contentLength;
}
