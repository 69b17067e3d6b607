/*
 * A JFR command event for a restore and its outcome: dry run, timeout, error title, restored,
 * missing and failed counts, and several image-name fields.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Command"})
@Description("The restore command and its outcome.")
@Label("Restore")
@Name(RestoreEvent.EVENT_NAME)
@StackTrace(false)
public class RestoreEvent extends Event {
    // Recordings identify this event by this name.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Restore";

    @Label("Dry run")
    public boolean dryRun;

    // Whether the restore ran out of time.
    @Label("Timed out")
    public boolean timedOut;

    @Label("Error title")
    public String errorTitle;

    @Label("Restored artifacts")
    public long restoredArtifacts;

    @Label("Restored bytes")
    public long restoredBytes;

    @Label("Not found artifacts")
    public long notFoundArtifacts;

    @Label("Failed artifacts")
    public long failedArtifacts;

    // The fields holding several names or mappings are single strings, so each list is flattened
    // into one value.
    @Label("Cli image names")
    public String cliImageNames;

    @Label("Generated image names")
    public String generatedImageNames;

    @Label("Image name mappings")
    public String imageNameMappings;

    // The name as it was used, kept next to its normalized form.
    @Label("Raw used image name")
    public String rawUsedImageName;

    @Label("Used image name")
    public String usedImageName;
}
