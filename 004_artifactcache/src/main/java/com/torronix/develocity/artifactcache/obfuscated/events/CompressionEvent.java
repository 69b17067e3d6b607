/*
 * JFR event measuring the compression of one content archive. It records the compressed and
 * uncompressed sizes, the file count, an optional relative path and a failure flag.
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

@Category({"Develocity", "Codec"})
@Description("Event that tracks the compression of a content archive.")
@Label("Archive Compression")
@Name(CompressionEvent.EVENT_NAME)
@StackTrace(false)
public class CompressionEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Compression";

    // Both sizes are bytes, the DataAmount default, so dividing them gives the compression ratio.
    // For example, 200 over 1000 gives 0.2.
    @Label("Compressed Size")
    @DataAmount
    public long compressedSize;

    @Label("Uncompressed Size")
    @DataAmount
    public long uncompressedSize;

    @Label("Number of Files")
    public int fileCount;

    @Nullable
    @Label("Relative Path")
    public String relativePath;

    // Starts false, so it must be set before commit for a failure to appear in the recording.
    @Label("Failed")
    public boolean failed;
}
