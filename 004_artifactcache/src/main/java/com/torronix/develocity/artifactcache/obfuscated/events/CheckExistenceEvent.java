/*
 * A JFR event for one check of which cache entries exist remotely. It inherits the `failed`,
 * `protocol` and `attempt` fields from `NetworkOperationEvent`.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Description;
import jdk.jfr.Label;
import jdk.jfr.Name;

@Description("Event that tracks a check for cache entries present in the remote storage.")
@Label("Check Existence")
@Name(CheckExistenceEvent.EVENT_NAME)
public class CheckExistenceEvent extends NetworkOperationEvent {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.CheckExistence";

    /**
     * The number of keys asked about in the check.
     */
    @Label("Requested Count")
    public int requestedCount;

    @Label("Found Count")
    public int foundCount;

    @Label("Missing Count")
    public int missingCount;
}
