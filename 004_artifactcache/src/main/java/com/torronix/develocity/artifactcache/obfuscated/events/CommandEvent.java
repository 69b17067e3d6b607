/*
 * A JFR event for a store command and how it ended. It records the counts of artifacts stored,
 * already present and failed, together with several image names.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Command"})
@Description("The store command and its outcome.")
@Label("Store")
@Name(CommandEvent.EVENT_NAME)
@StackTrace(false)
public class CommandEvent extends Event {
    // Recordings list this event under this name.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Command";

    // Whether the command ran as a dry run.
    @Label("Dry run")
    public boolean dryRun;

    @Label("Cancelled")
    public boolean cancelled;

    // The error message, when the command failed.
    @Label("Error message")
    public String errorMessage;

    @Label("Stored artifacts count")
    public long storedArtifactsCount;

    @Label("Stored artifact size in bytes")
    public long storedArtifactSizeInBytes;

    @Label("Existing artifacts count")
    public long existingArtifactsCount;

    @Label("Existing artifacts bytes")
    public long existingArtifactsBytes;

    @Label("Failed artifacts count")
    public long failedArtifactsCount;

    // The image names are kept apart as given on the command line, generated, actually used, and
    // source, so that recordings show each one.
    @Label("Cli image name")
    public String cliImageName;

    @Label("Generated image name")
    public String generatedImageName;

    @Label("Actual image name")
    public String actualImageName;

    @Label("Source image name")
    public String sourceImageName;
}
