/*
 * Chooses the form by size, testing the smaller limits first.
 */
package com.torronix.develocity.artifactcache.obfuscated.format;

import java.time.Duration;

/** Writes a duration for people: "850ms", "12.3s", "2m 5s", "1h 2m". */
public final class DurationFormatter {

    public static String format(Duration duration) {
        long millis = duration.toMillis();
        if (millis < 1000) {
            return millis + "ms";
        }
        if (millis < 60_000) {
            // Locale.ROOT keeps a dot as the decimal point: 12,345 ms gives 12.3s.
            return String.format(java.util.Locale.ROOT, "%.1fs", millis / 1000.0);
        }
        long seconds = duration.toSeconds();
        if (seconds < 3600) {
            // For example, 125 s gives 2m 5s.
            return "%dm %ds".formatted(seconds / 60, seconds % 60);
        }
        // Seconds are dropped here: 3,725 s gives 1h 2m.
        return "%dh %dm".formatted(seconds / 3600, seconds % 3600 / 60);
    }

    private DurationFormatter() {}
}
