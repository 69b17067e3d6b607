/*
 * JFR event for a search for Artifact Cache content of one type, holding that type and the number
 * of elements found. Its fields are a coarser subset of those in
 * FindArtifactCacheContentElementEvent.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Locator"})
@Description("Event that tracks the search for Artifact Cache content.")
@Label("Find Artifact Cache Content")
@Name(FindArtifactCacheContentEvent.EVENT_NAME)
@StackTrace(false)
public class FindArtifactCacheContentEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.FindArtifactCacheContent";

    @Nullable
    @Label("Type")
    public String type;

    // Defaults to 0, so an unset count reads the same as a search that found nothing.
    @Label("Found Elements")
    public int foundElements;
}
