/*
 * Holds one sample series that covers only some of the event's timestamps, together with a max
 * value. A reader pairs each byte sample with its timestamp through the parallel indices array.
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
        since = "1.2"
)
public class SbtResourceUsageIndexedNormalizedSamples_1_0 {
    /**
     * indices[i] is the position, in the event's timestamps, of the sample samples[i]; timestamps
     * without a sample have no entry. Arrays are compared and printed by content.
     */
    public final int[] indices;
    /**
     * samples[i] belongs to the timestamp at position indices[i]. For example, indices {0, 2} with
     * samples {10, 40} gives timestamp 0 the sample 10 and timestamp 2 the sample 40, and leaves
     * timestamp 1 without one.
     */
    public final byte[] samples;
    public final long max;

    public SbtResourceUsageIndexedNormalizedSamples_1_0(int[] indices, byte[] samples, long max) {
        this.indices = Validation.notNull(indices);
        this.samples = Validation.notNull(samples);
        this.max = max;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        SbtResourceUsageIndexedNormalizedSamples_1_0 that = (SbtResourceUsageIndexedNormalizedSamples_1_0) o;
        return max == that.max && Arrays.equals(indices, that.indices) && Arrays.equals(samples, that.samples);
    }

    @Override
    public int hashCode() {
        // Mirrors equals: the content hashes of both arrays and the hash of max are folded with
        // the factor 31, so arrays with equal content give equal hashes.
        int result = Arrays.hashCode(indices);
        result = 31 * result + Arrays.hashCode(samples);
        result = 31 * result + Long.hashCode(max);
        return result;
    }

    @Override
    public String toString() {
        return "SbtResourceUsageIndexedNormalizedSamples_1_0{" +
                "indices=" + Arrays.toString(indices) +
                ", samples=" + Arrays.toString(samples) +
                ", max=" + max +
                '}';
    }
}
