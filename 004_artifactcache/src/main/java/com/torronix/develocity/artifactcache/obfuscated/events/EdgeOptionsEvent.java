/*
 * JFR event capturing the options a command ran with: the local cache directory, the server and
 * Edge URLs, whether untrusted SSL is allowed, and the cache metrics file path. Each string field
 * is nullable, so an option that was not given can be recorded as null.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "CLI"})
@Description("Captures the used edge options for a command execution.")
@Label("Edge Options")
@Name(EdgeOptionsEvent.EVENT_NAME)
@StackTrace(false)
public class EdgeOptionsEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.EdgeOptions";

    @Label("Local Cache Directory")
    @Description("Path to the local cache directory, if any.")
    @Nullable
    public String localCacheDirectory;

    @Label("Develocity Server")
    @Description("The Develocity server URL.")
    @Nullable
    public String serverUrl;

    @Label("Develocity Edge")
    @Description("The Develocity Edge URL, if explicitly specified.")
    @Nullable
    public String edgeUrl;

    // A primitive boolean, so unlike the string options it cannot be absent. If it is never
    // assigned, the recording shows false.
    @Label("Allow Untrusted Server")
    @Description("Whether untrusted SSL communication is allowed.")
    public boolean allowUntrustedServer;

    @Label("Cache Metrics File")
    @Description("Path to the cache metrics file, if any.")
    @Nullable
    public String cacheMetricsFile;
}
