/*
 * A JFR restore event that counts pip cache entries which were not restored.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Restore"})
@Description("pip cache entries that were not restored.")
@Label("pip Partial Restore")
@Name(PipEvent.EVENT_NAME)
@StackTrace(false)
public class PipEvent extends Event {
    // The event name registered through `@Name`.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Pip";

    // Entries missing remotely are counted apart from entries whose restore failed.
    @Label("Not found")
    public long notFound;

    @Label("Failed")
    public long failed;
}
