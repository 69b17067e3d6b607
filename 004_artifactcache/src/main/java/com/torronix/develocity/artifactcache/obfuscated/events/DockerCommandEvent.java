/*
 * JFR event for one docker command run. It records the subcommand words and any image references
 * it names, the exit code, whether it timed out or gave any answer, the timeout it was given, and
 * the size of the archive it saved or loaded. Each field has an explicit Name, so the recorded
 * field names stay fixed even if the Java fields are renamed.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timespan;

@Category({"Develocity", "Docker"})
@Description("Event that tracks a single docker command invocation.")
@Label("Docker Command")
@Name(DockerCommandEvent.EVENT_NAME)
@StackTrace(false)
public class DockerCommandEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.DockerCommand";

    @Name("subcommand")
    @Label("Subcommand")
    @Description("The docker subcommand words, e.g. \"image save\" or \"buildx history ls\".")
    public String subcommand;

    @Nullable
    @Name("reference")
    @Label("Reference")
    @Description("The image reference(s) the command names, or null when it names none.")
    public String reference;

    @Name("exitCode")
    @Label("Exit Code")
    public int exitCode;

    @Name("timedOut")
    @Label("Timed Out")
    public boolean timedOut;

    // Kept apart from timedOut because answered also turns false for unreadable output or a
    // command that never ran. A false answered with a false timedOut therefore points to one of
    // those two cases.
    @Name("answered")
    @Label("Answered")
    @Description("False when the command gave no answer at all: a timeout, unreadable output, or it never ran.")
    public boolean answered;

    // Timespan SECONDS makes JFR read this as seconds rather than the nanosecond default, so store
    // the timeout unconverted.
    @Name("timeoutSeconds")
    @Label("Timeout")
    @Timespan(Timespan.SECONDS)
    public long timeoutSeconds;

    @Name("archiveBytes")
    @Label("Archive Size")
    @Description("Size of the --output archive after `image save`, or the --input archive for `image load`.")
    @DataAmount
    public long archiveBytes;
}
