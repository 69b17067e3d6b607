/*
 * A JFR network event for looking up the newest image that matches the requested names, with the
 * inherited `failed`, `protocol` and `attempt` fields.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Label;
import jdk.jfr.Name;

@Description("Event that tracks the lookup of the newest image matching the requested names.")
@Label("Lookup Latest")
@Name(LookupEvent.EVENT_NAME)
public class LookupEvent extends NetworkOperationEvent {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Lookup";

    /**
     * Null when no names were given.
     */
    @Nullable
    @Label("Requested Names")
    public String requestNames;

    /**
     * Null when no key matched.
     */
    @Nullable
    @Label("Matched Key")
    public String matchedKey;

    @Label("Response Bytes")
    @DataAmount
    public long responseBytes;
}
