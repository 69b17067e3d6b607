/*
 * JFR event mirroring ManifestDecodeEvent for the forward step. It records the input and output
 * sizes in bytes, separate compress and encrypt durations in nanoseconds, and a failure flag.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timespan;

@Category({"Develocity", "Codec"})
@Description("Event that records the compression and encryption of a manifest.")
@Label("Manifest Encode")
@Name(ManifestEncodeEvent.EVENT_NAME)
@StackTrace(false)
public class ManifestEncodeEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.ManifestEncode";

    @Label("Input Size")
    @DataAmount
    public long inputSize;

    @Label("Output Size")
    @DataAmount
    public long outputSize;

    // The two stages are timed apart, so a slow encode can be traced to compression or to
    // encryption.
    @Label("Compress Duration")
    @Timespan
    public long compressDuration;

    @Label("Encrypt Duration")
    @Timespan
    public long encryptDuration;

    // Starts false and must be set before commit for a failed encode to show.
    @Label("Failed")
    public boolean failed;
}
