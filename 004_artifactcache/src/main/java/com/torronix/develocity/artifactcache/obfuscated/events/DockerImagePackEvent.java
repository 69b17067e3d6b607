/*
 * JFR event for writing one restored image's index and packing it into the archive that docker
 * load reads. It records the image reference, how many blobs went in, the archive size in bytes,
 * whether a classic manifest.json was written alongside the OCI index, and whether packing failed.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Docker"})
@Description("Event that tracks writing one restored image's index and packing it into the archive docker load reads.")
@Label("Docker Image Pack")
@Name(DockerImagePackEvent.EVENT_NAME)
@StackTrace(false)
public class DockerImagePackEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.DockerImagePack";

    @Name("reference")
    @Label("Reference")
    public String reference;

    @Name("blobCount")
    @Label("Blob Count")
    public int blobCount;

    @Name("archiveBytes")
    @Label("Archive Size")
    @DataAmount
    public long archiveBytes;

    @Name("classicManifest")
    @Label("Classic Manifest")
    @Description("Whether a classic-store manifest.json was written alongside the OCI index.")
    public boolean classicManifest;

    // Starts false, so a pack that aborts must set it before commit for the failure to show.
    @Name("failed")
    @Label("Failed")
    public boolean failed;
}
