/*
 * A Java Flight Recorder event for the restore step that copies SNAPSHOT files under timestamped
 * names. It records the directory worked on and the number of files copied, without a stack trace.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Restore"})
@Description("Copying restored SNAPSHOT files under their timestamped names.")
@Label("Snapshot Copy")
@Name(SnapshotEvent.EVENT_NAME)
@StackTrace(false)
public class SnapshotEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Snapshot";

    @Label("Directory")
    public String directory;

    @Label("Copied files")
    public int copiedFiles;
}
