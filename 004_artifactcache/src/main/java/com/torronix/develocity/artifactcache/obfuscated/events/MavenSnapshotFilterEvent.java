/*
 * JFR event for building the content filter of a Maven snapshot archive, including parsing its
 * metadata. It records the absolute snapshot version directory, the artifact id derived from the
 * directory structure, the timestamped version prefix resolved from metadata, and whether valid
 * snapshot metadata was found.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Cache"})
@Description("Event that tracks the construction of a Maven snapshot archive content filter, including metadata parsing.")
@Label("Maven Snapshot Archive Content Filter")
@Name(MavenSnapshotFilterEvent.EVENT_NAME)
@StackTrace(false)
public class MavenSnapshotFilterEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.MavenSnapshotFilter";

    @Label("Element Directory")
    @Description("The absolute path to the snapshot version directory being filtered.")
    @Nullable
    public String elementDirectory;

    @Label("Artifact ID")
    @Description("The Maven artifact ID derived from the directory structure.")
    @Nullable
    public String artifactId;

    // Per its description, this stays null when metadata was not found. It pairs with
    // metadataFound: a null prefix with a false flag describes that single case.
    @Label("Current Timestamped Prefix")
    @Description("The resolved timestamped version prefix from metadata (e.g. lib-1.0-20250416.120000-1), or null if metadata was not found.")
    @Nullable
    public String currentTimestampedPrefix;

    // Found means a maven-metadata file with a snapshot timestamp. A file without that timestamp
    // still leaves this false.
    @Label("Metadata Found")
    @Description("Whether a valid maven-metadata-*.xml with snapshot timestamp was found.")
    public boolean metadataFound;
}
