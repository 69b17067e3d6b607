/*
 * A JFR restore event, recorded when an npm index is removed because its content was not fully
 * restored.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Restore"})
@Description("Removal of an npm index whose content was not fully restored.")
@Label("npm Index Removal")
@Name(NpmIndexEvent.EVENT_NAME)
@StackTrace(false)
public class NpmIndexEvent extends Event {
    // The name this event is recorded under.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.NpmIndex";

    // `notFound` and `failed` count the entries that caused the index to be removed.
    @Label("Not found")
    public long notFound;

    @Label("Failed")
    public long failed;

    // The error message, if any.
    @Label("Error message")
    public String errorMessage;
}
