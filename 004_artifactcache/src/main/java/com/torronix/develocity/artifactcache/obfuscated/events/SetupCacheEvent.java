/*
 * A Java Flight Recorder event holding the store outcome of one cache type. It records artifacts
 * seen, stored and already existing with their byte sizes, the failures, and the serial duration
 * in milliseconds. It is filed under the Develocity Store category and carries no stack trace.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Store"})
@Description("The store outcome of one cache type.")
@Label("Store Metrics")
@Name(SetupCacheEvent.EVENT_NAME)
@StackTrace(false)
public class SetupCacheEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.SetupCache";

    @Label("Type")
    public String type;

    @Label("Artifacts count")
    public long artifactsCount;

    @Label("Stored artifacts count")
    public long storedArtifactsCount;

    @Label("Stored artifacts size in bytes")
    public long storedArtifactsSizeInBytes;

    @Label("Existing artifacts count")
    public long existingArtifactsCount;

    @Label("Existing artifacts size in bytes")
    public long existingArtifactsSizeInBytes;

    @Label("Failed artifacts count")
    public long failedArtifactsCount;

    @Label("Serial duration in millis")
    public long serialDurationInMillis;
}
