/*
 * JFR event for one search for content elements in an image directory. It records the content
 * root, element type and glob pattern used, the mutable-content and match-parent-directory flags,
 * how many elements were found, and how many acceptance filters rejected.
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
@Description("Event that tracks the search for artifact content elements in an image directory.")
@Label("Find Artifact Cache Content Element")
@Name(FindArtifactCacheContentElementEvent.EVENT_NAME)
@StackTrace(false)
public class FindArtifactCacheContentElementEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.FindArtifactCacheContentElement";

    @Nullable
    @Label("Content Root")
    public String contentRoot;

    @Nullable
    @Label("Element Type")
    public String elementType;

    @Nullable
    @Label("Glob Pattern")
    public String globPattern;

    @Label("Mutable Content")
    public boolean mutableContent;

    @Label("Match Parent Directory")
    public boolean matchParentDirectory;

    // Found and rejected are independent counts. Nothing here says whether rejected elements are
    // also included in foundElements.
    @Label("Found Elements")
    public int foundElements;

    @Label("Rejected Elements")
    @Description("The number of content elements that were rejected by acceptance filters.")
    public int rejectedElements;
}
