/*
 * JFR event spanning the whole step of putting restored images into the docker daemon. It counts
 * the images handled, how many were loaded and how many were dropped.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Docker"})
@Description("Event that tracks putting the restored images into the daemon: the blob checks, ordering, packing and every docker load.")
@Label("Docker Image Restore")
@Name(DockerImageRestoreEvent.EVENT_NAME)
@StackTrace(false)
public class DockerImageRestoreEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.DockerImageRestore";

    @Name("images")
    @Label("Images")
    public int images;

    // Loaded and dropped are separate counters, and nothing here forces them to add up to images.
    @Name("loaded")
    @Label("Loaded")
    public int loaded;

    @Name("dropped")
    @Label("Dropped")
    public int dropped;
}
