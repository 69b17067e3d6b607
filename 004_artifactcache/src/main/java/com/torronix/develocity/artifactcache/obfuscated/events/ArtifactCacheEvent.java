/*
 * A JFR event, recorded without a stack trace, with the same restore counts as the content-type
 * event, grouped by cache type.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Restore"})
@Description("The restore outcome of one cache type.")
@Label("Restore Metrics")
@Name(ArtifactCacheEvent.EVENT_NAME)
@StackTrace(false)
public class ArtifactCacheEvent extends Event {
    // Recordings are filtered by this string, which `@Name` uses as the event's name.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.ArtifactCache";

    // The cache type that the counts of this event describe.
    @Label("Type")
    public String type;

    @Label("Artifacts count")
    public long artifactsCount;

    @Label("Restored artifacts count")
    public long restoredArtifactsCount;

    @Label("Restored artifacts size in bytes")
    public long restoredArtifactsSizeInBytes;

    @Label("Not found artifacts count")
    public long notFoundArtifactsCount;

    @Label("Skipped artifacts count")
    public long skippedArtifactsCount;

    @Label("Failed artifacts count")
    public long failedArtifactsCount;

    // The duration of serial work, in milliseconds, for this cache type.
    @Label("Serial duration in millis")
    public long serialDurationInMillis;
}
