/*
 * Immutable series of byte samples paired with a long max, used by ten of the fields of
 * SbtResourceUsage_1_0 rather than implementing EventModel itself. Because samples is an array,
 * equality, hashing and text all go through java.util.Arrays so that its contents are used.
 */
package com.torronix.scan.eventmodel.sbt.resourceusage;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Arrays;

@SbtVersion(
        since = "1.7.0"
)
@SbtPluginVersion(
        since = "1.1"
)
public class SbtResourceUsageNormalizedSamples_1_0 {
    public final byte[] samples;
    public final long max;

    public SbtResourceUsageNormalizedSamples_1_0(byte[] samples, long max) {
        this.samples = Validation.notNull(samples);
        this.max = max;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        SbtResourceUsageNormalizedSamples_1_0 that = (SbtResourceUsageNormalizedSamples_1_0) o;
        // Arrays.equals compares contents, so two distinct arrays {1, 2} and {1, 2} with the same
        // max are equal.
        return max == that.max && Arrays.equals(samples, that.samples);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(samples);
        // An empty samples array hashes to 1, so max 5 gives 31 * 1 + 5 = 36.
        result = 31 * result + Long.hashCode(max);
        return result;
    }

    @Override
    public String toString() {
        return "SbtResourceUsageNormalizedSamples_1_0{" +
                "samples=" + Arrays.toString(samples) +
                ", max=" + max +
                '}';
    }
}
