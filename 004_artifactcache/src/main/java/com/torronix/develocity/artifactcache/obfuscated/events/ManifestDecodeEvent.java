/*
 * JFR event for decoding one manifest. It records the input and output sizes in bytes, the decrypt
 * and decompress durations in nanoseconds, and whether decoding failed.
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
@Description("Event that records the decryption and decompression of a manifest.")
@Label("Manifest Decode")
@Name(ManifestDecodeEvent.EVENT_NAME)
@StackTrace(false)
public class ManifestDecodeEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.ManifestDecode";

    @Label("Input Size")
    @DataAmount
    public long inputSize;

    @Label("Output Size")
    @DataAmount
    public long outputSize;

    // Decryption and decompression are timed in separate fields, so either stage can be read on
    // its own.
    @Label("Decrypt Duration")
    @Timespan
    public long decryptDuration;

    @Label("Decompress Duration")
    @Timespan
    public long decompressDuration;

    // Starts false and must be set before commit for a failed decode to show.
    @Label("Failed")
    public boolean failed;
}
