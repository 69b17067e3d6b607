/*
 * JFR event recording the outcome of resolving the server address and the Edge address. Either
 * string may be null, and JFR records the two independently, so one can be present without the
 * other.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Network"})
@Description("Event that tracks the resolution of Edge and DV addresses.")
@Label("Edge Locator")
@Name(EdgeLocatorEvent.EVENT_NAME)
@StackTrace(false)
public class EdgeLocatorEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.EdgeLocator";

    @Nullable
    @Label("DV Address")
    public String dvAddress;

    @Nullable
    @Label("Edge Address")
    public String edgeAddress;
}
