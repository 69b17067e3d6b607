/*
 * Event record bundling sampled resource usage: byte[] timestamps, ten normalized sample series, a
 * plain byte[] allProcessesCpu, an optional total system memory, a process list and per-sample top
 * process indices. The constructor passes every field except totalSystemMemory through
 * Validation.notNull. equals, hashCode and toString walk the fields in declaration order, and all
 * three must be updated together when a field is added or removed.
 */
package com.torronix.scan.eventmodel.sbt.resourceusage;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@SbtVersion(
        since = "1.7.0"
)
@SbtPluginVersion(
        since = "1.1"
)
public class SbtResourceUsage_1_0 implements EventModel {

    /**
     * Each timestamp is its own byte array, which is why equals, hashCode and toString convert the
     * list with toArray and use the deep Arrays methods.
     */
    public final List<byte[]> timestamps;

    public final SbtResourceUsageNormalizedSamples_1_0 buildProcessCpu;
    public final SbtResourceUsageNormalizedSamples_1_0 buildChildProcessesCpu;
    public final SbtResourceUsageNormalizedSamples_1_0 allProcessesCpuSum;
    /**
     * Unlike the other CPU figures, this is a bare byte[] with no max, so it is compared and
     * hashed with Arrays.equals and Arrays.hashCode.
     */
    public final byte[] allProcessesCpu;

    public final SbtResourceUsageNormalizedSamples_1_0 buildProcessMemory;
    public final SbtResourceUsageNormalizedSamples_1_0 buildChildProcessesMemory;
    public final SbtResourceUsageNormalizedSamples_1_0 allProcessesMemory;

    /**
     * A boxed Long, so it can be null; it is the only field stored without Validation.notNull.
     */
    public final Long totalSystemMemory;

    public final SbtResourceUsageNormalizedSamples_1_0 diskReadSpeed;
    public final SbtResourceUsageNormalizedSamples_1_0 diskWriteSpeed;

    public final SbtResourceUsageNormalizedSamples_1_0 networkDownloadSpeed;
    public final SbtResourceUsageNormalizedSamples_1_0 networkUploadSpeed;

    /**
     * Compared with List.equals, which calls equals on each SbtProcess_1_0 element in order.
     */
    public final List<SbtProcess_1_0> processes;
    /**
     * Sample index -> List of process indices
     */
    public final List<List<Integer>> topProcesses;

    /**
     * Arguments follow field order. With fifteen parameters, ten of them the same sample type,
     * swapping two series still compiles, so callers must keep this order exactly.
     */
    public SbtResourceUsage_1_0(
            List<byte[]> timestamps,
            SbtResourceUsageNormalizedSamples_1_0 buildProcessCpu,
            SbtResourceUsageNormalizedSamples_1_0 buildChildProcessesCpu,
            SbtResourceUsageNormalizedSamples_1_0 allProcessesCpuSum,
            byte[] allProcessesCpu,
            SbtResourceUsageNormalizedSamples_1_0 buildProcessMemory,
            SbtResourceUsageNormalizedSamples_1_0 buildChildProcessesMemory,
            SbtResourceUsageNormalizedSamples_1_0 allProcessesMemory,
            Long totalSystemMemory,
            SbtResourceUsageNormalizedSamples_1_0 diskReadSpeed,
            SbtResourceUsageNormalizedSamples_1_0 diskWriteSpeed,
            SbtResourceUsageNormalizedSamples_1_0 networkDownloadSpeed,
            SbtResourceUsageNormalizedSamples_1_0 networkUploadSpeed,
            List<SbtProcess_1_0> processes,
            List<List<Integer>> topProcesses
    ) {
        this.timestamps = Validation.notNull(timestamps);
        this.buildProcessCpu = Validation.notNull(buildProcessCpu);
        this.buildChildProcessesCpu = Validation.notNull(buildChildProcessesCpu);
        this.allProcessesCpuSum = Validation.notNull(allProcessesCpuSum);
        this.allProcessesCpu = Validation.notNull(allProcessesCpu);
        this.buildProcessMemory = Validation.notNull(buildProcessMemory);
        this.buildChildProcessesMemory = Validation.notNull(buildChildProcessesMemory);
        this.allProcessesMemory = Validation.notNull(allProcessesMemory);
        // Assigned directly, so a null value is kept as it is.
        this.totalSystemMemory = totalSystemMemory;
        this.diskReadSpeed = Validation.notNull(diskReadSpeed);
        this.diskWriteSpeed = Validation.notNull(diskWriteSpeed);
        this.networkDownloadSpeed = Validation.notNull(networkDownloadSpeed);
        this.networkUploadSpeed = Validation.notNull(networkUploadSpeed);
        this.processes = Validation.notNull(processes);
        this.topProcesses = Validation.notNull(topProcesses);
    }

    /**
     * List.equals on timestamps would compare the byte arrays by identity. Arrays.deepEquals on
     * toArray() compares their contents, so lists of distinct but equal arrays match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtResourceUsage_1_0 that = (SbtResourceUsage_1_0) o;
        // Direct equals calls are used where the constructor checks for null. Only
        // totalSystemMemory, the raw byte[] and the list of byte[] need helper methods.
        return Arrays.deepEquals(timestamps.toArray(), that.timestamps.toArray()) &&
                buildProcessCpu.equals(that.buildProcessCpu) &&
                buildChildProcessesCpu.equals(that.buildChildProcessesCpu) &&
                allProcessesCpuSum.equals(that.allProcessesCpuSum) &&
                Arrays.equals(allProcessesCpu, that.allProcessesCpu) &&
                buildProcessMemory.equals(that.buildProcessMemory) &&
                buildChildProcessesMemory.equals(that.buildChildProcessesMemory) &&
                allProcessesMemory.equals(that.allProcessesMemory) &&
                Objects.equals(totalSystemMemory, that.totalSystemMemory) &&
                diskReadSpeed.equals(that.diskReadSpeed) &&
                diskWriteSpeed.equals(that.diskWriteSpeed) &&
                networkDownloadSpeed.equals(that.networkDownloadSpeed) &&
                networkUploadSpeed.equals(that.networkUploadSpeed) &&
                processes.equals(that.processes) &&
                topProcesses.equals(that.topProcesses);
    }

    @Override
    public int hashCode() {
        // Starts a 31-multiplier chain over all fifteen fields in equals order. An empty
        // timestamps list gives deepHashCode 1, so the next step is 31 * 1 +
        // buildProcessCpu.hashCode().
        int result = Arrays.deepHashCode(timestamps.toArray());
        result = 31 * result + buildProcessCpu.hashCode();
        result = 31 * result + buildChildProcessesCpu.hashCode();
        result = 31 * result + allProcessesCpuSum.hashCode();
        result = 31 * result + Arrays.hashCode(allProcessesCpu);
        result = 31 * result + buildProcessMemory.hashCode();
        result = 31 * result + buildChildProcessesMemory.hashCode();
        result = 31 * result + allProcessesMemory.hashCode();
        // Objects.hashCode maps a null totalSystemMemory to 0, where a direct hashCode call would
        // throw.
        result = 31 * result + Objects.hashCode(totalSystemMemory);
        result = 31 * result + diskReadSpeed.hashCode();
        result = 31 * result + diskWriteSpeed.hashCode();
        result = 31 * result + networkDownloadSpeed.hashCode();
        result = 31 * result + networkUploadSpeed.hashCode();
        result = 31 * result + processes.hashCode();
        // Nested Integer lists hash by value through List.hashCode, so unlike timestamps no Arrays
        // helper is needed.
        result = 31 * result + topProcesses.hashCode();
        return result;
    }

    /**
     * deepToString prints each timestamp's bytes, for example [[1, 2], [3]], where plain list
     * printing would show array identity strings.
     */
    @Override
    public String toString() {
        return "SbtResourceUsage_1_0{" +
                "timestamps=" + Arrays.deepToString(timestamps.toArray()) +
                ", buildProcessCpu=" + buildProcessCpu +
                ", buildChildProcessesCpu=" + buildChildProcessesCpu +
                ", allProcessesCpuSum=" + allProcessesCpuSum +
                ", allProcessesCpu=" + Arrays.toString(allProcessesCpu) +
                ", buildProcessMemory=" + buildProcessMemory +
                ", buildChildProcessesMemory=" + buildChildProcessesMemory +
                ", allProcessesMemory=" + allProcessesMemory +
                ", totalSystemMemory=" + totalSystemMemory +
                ", diskReadSpeed=" + diskReadSpeed +
                ", diskWriteSpeed=" + diskWriteSpeed +
                ", networkDownloadSpeed=" + networkDownloadSpeed +
                ", networkUploadSpeed=" + networkUploadSpeed +
                ", processes=" + processes +
                ", topProcesses=" + topProcesses +
                '}';
    }
}
