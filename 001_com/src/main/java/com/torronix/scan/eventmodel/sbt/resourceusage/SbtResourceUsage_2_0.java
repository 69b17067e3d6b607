/*
 * Carries one resource usage record, built around a single list of timestamps. Ten indexed sample
 * series for CPU, memory, disk and network point into that list, and two more series of another
 * sample type hold GC time and system load. The record also holds the list of processes and two
 * optional capacity totals. The constructor passes every field except totalSystemMemory and
 * diskCapacity through Validation.notNull and wraps both lists with Validation.unmodifiable. Each
 * timestamp is a byte array, so equals, hashCode and toString turn the list into an array and use
 * the deep methods of Arrays to match timestamps by content.
 */
package com.torronix.scan.eventmodel.sbt.resourceusage;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Successor of SbtResourceUsage_1_0: each series carries the indices of the timestamps it has
 * samples for, the processes are listed once, and GC time and system load are added.
 */
@SbtVersion(
        since = "1.7.0"
)
@SbtPluginVersion(
        since = "1.2"
)
public class SbtResourceUsage_2_0 implements EventModel {

    /**
     * Each entry is one timestamp as a byte array, and an indices value in any indexed series is a
     * position in this list.
     */
    public final List<byte[]> timestamps;

    /**
     * CPU series for the build process, its child processes and all processes, each with its own
     * indices into timestamps and its own max.
     */
    public final SbtResourceUsageIndexedNormalizedSamples_1_0 buildProcessCpu;
    public final SbtResourceUsageIndexedNormalizedSamples_1_0 buildChildProcessesCpu;
    public final SbtResourceUsageIndexedNormalizedSamples_1_0 allProcessesCpu;

    /**
     * Boxed and, like diskCapacity, left null when unknown.
     */
    public final Long totalSystemMemory;

    /**
     * The memory series are split the same way as the CPU series, with totalSystemMemory as the
     * optional total beside them.
     */
    public final SbtResourceUsageIndexedNormalizedSamples_1_0 buildProcessMemory;
    public final SbtResourceUsageIndexedNormalizedSamples_1_0 buildChildProcessesMemory;
    public final SbtResourceUsageIndexedNormalizedSamples_1_0 allProcessesMemory;

    /**
     * Sits beside the disk throughput series and, being nullable, is compared with Objects.equals
     * so two null values match.
     */
    public final Long diskCapacity;

    /**
     * Disk read and write series in the same indexed form as the CPU and memory series.
     */
    public final SbtResourceUsageIndexedNormalizedSamples_1_0 diskReadThroughput;
    public final SbtResourceUsageIndexedNormalizedSamples_1_0 diskWriteThroughput;

    /**
     * Network upload and download series, likewise indexed into timestamps.
     */
    public final SbtResourceUsageIndexedNormalizedSamples_1_0 networkUploadThroughput;
    public final SbtResourceUsageIndexedNormalizedSamples_1_0 networkDownloadThroughput;

    /**
     * Listed once for the whole record; equality follows List.equals, so the order of the
     * processes counts.
     */
    public final List<SbtProcess_1_0> processes;

    /**
     * These two use SbtResourceUsageNormalizedSamples_1_0 rather than the indexed type used by the
     * ten series above.
     */
    public final SbtResourceUsageNormalizedSamples_1_0 gcTime;
    public final SbtResourceUsageNormalizedSamples_1_0 systemLoad;

    public SbtResourceUsage_2_0(
            List<byte[]> timestamps,
            SbtResourceUsageIndexedNormalizedSamples_1_0 buildProcessCpu,
            SbtResourceUsageIndexedNormalizedSamples_1_0 buildChildProcessesCpu,
            SbtResourceUsageIndexedNormalizedSamples_1_0 allProcessesCpu,
            Long totalSystemMemory,
            SbtResourceUsageIndexedNormalizedSamples_1_0 buildProcessMemory,
            SbtResourceUsageIndexedNormalizedSamples_1_0 buildChildProcessesMemory,
            SbtResourceUsageIndexedNormalizedSamples_1_0 allProcessesMemory,
            Long diskCapacity,
            SbtResourceUsageIndexedNormalizedSamples_1_0 diskReadThroughput,
            SbtResourceUsageIndexedNormalizedSamples_1_0 diskWriteThroughput,
            SbtResourceUsageIndexedNormalizedSamples_1_0 networkUploadThroughput,
            SbtResourceUsageIndexedNormalizedSamples_1_0 networkDownloadThroughput,
            List<SbtProcess_1_0> processes,
            SbtResourceUsageNormalizedSamples_1_0 gcTime,
            SbtResourceUsageNormalizedSamples_1_0 systemLoad
    ) {
        // notNull runs before unmodifiable, so a null list is refused rather than wrapped;
        // processes below follows the same order.
        this.timestamps = Validation.unmodifiable(Validation.notNull(timestamps));
        this.buildProcessCpu = Validation.notNull(buildProcessCpu);
        this.buildChildProcessesCpu = Validation.notNull(buildChildProcessesCpu);
        this.allProcessesCpu = Validation.notNull(allProcessesCpu);
        // Only the two capacity totals skip Validation.notNull, so both may be null.
        this.totalSystemMemory = totalSystemMemory;
        this.buildProcessMemory = Validation.notNull(buildProcessMemory);
        this.buildChildProcessesMemory = Validation.notNull(buildChildProcessesMemory);
        this.allProcessesMemory = Validation.notNull(allProcessesMemory);
        this.diskCapacity = diskCapacity;
        this.diskReadThroughput = Validation.notNull(diskReadThroughput);
        this.diskWriteThroughput = Validation.notNull(diskWriteThroughput);
        this.networkUploadThroughput = Validation.notNull(networkUploadThroughput);
        this.networkDownloadThroughput = Validation.notNull(networkDownloadThroughput);
        this.processes = Validation.unmodifiable(Validation.notNull(processes));
        this.gcTime = Validation.notNull(gcTime);
        this.systemLoad = Validation.notNull(systemLoad);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Each required field is compared with its own equals; only the two Long totals need
        // Objects.equals, because only they may be null.
        SbtResourceUsage_2_0 that = (SbtResourceUsage_2_0) o;
        // The timestamps are byte arrays, compared by content.
        return Arrays.deepEquals(timestamps.toArray(), that.timestamps.toArray()) &&
                buildProcessCpu.equals(that.buildProcessCpu) &&
                buildChildProcessesCpu.equals(that.buildChildProcessesCpu) &&
                allProcessesCpu.equals(that.allProcessesCpu) &&
                Objects.equals(totalSystemMemory, that.totalSystemMemory) &&
                buildProcessMemory.equals(that.buildProcessMemory) &&
                buildChildProcessesMemory.equals(that.buildChildProcessesMemory) &&
                allProcessesMemory.equals(that.allProcessesMemory) &&
                Objects.equals(diskCapacity, that.diskCapacity) &&
                diskReadThroughput.equals(that.diskReadThroughput) &&
                diskWriteThroughput.equals(that.diskWriteThroughput) &&
                networkUploadThroughput.equals(that.networkUploadThroughput) &&
                networkDownloadThroughput.equals(that.networkDownloadThroughput) &&
                processes.equals(that.processes) &&
                gcTime.equals(that.gcTime) &&
                systemLoad.equals(that.systemLoad);
    }

    @Override
    public int hashCode() {
        // List.hashCode would hash each byte array by identity, so the list is turned into an
        // array and hashed with Arrays.deepHashCode to stay consistent with equals.
        return Objects.hash(Arrays.deepHashCode(timestamps.toArray()), buildProcessCpu, buildChildProcessesCpu, allProcessesCpu,
                totalSystemMemory, buildProcessMemory, buildChildProcessesMemory, allProcessesMemory, diskCapacity,
                diskReadThroughput, diskWriteThroughput, networkUploadThroughput, networkDownloadThroughput, processes,
                gcTime, systemLoad);
    }

    @Override
    public String toString() {
        // Arrays.deepToString prints each timestamp's bytes, for example [[1, 2], [3]], where
        // plain list printing would show array identities.
        return "SbtResourceUsage_2_0{" +
                "timestamps=" + Arrays.deepToString(timestamps.toArray()) +
                ", buildProcessCpu=" + buildProcessCpu +
                ", buildChildProcessesCpu=" + buildChildProcessesCpu +
                ", allProcessesCpu=" + allProcessesCpu +
                ", totalSystemMemory=" + totalSystemMemory +
                ", buildProcessMemory=" + buildProcessMemory +
                ", buildChildProcessesMemory=" + buildChildProcessesMemory +
                ", allProcessesMemory=" + allProcessesMemory +
                ", diskCapacity=" + diskCapacity +
                ", diskReadThroughput=" + diskReadThroughput +
                ", diskWriteThroughput=" + diskWriteThroughput +
                ", networkUploadThroughput=" + networkUploadThroughput +
                ", networkDownloadThroughput=" + networkDownloadThroughput +
                ", processes=" + processes +
                ", gcTime=" + gcTime +
                ", systemLoad=" + systemLoad +
                '}';
    }
}
