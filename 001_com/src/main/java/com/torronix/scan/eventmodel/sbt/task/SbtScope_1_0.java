/*
 * Describes an sbt scope along three axes: a build or project reference with its id, a
 * configuration and a task. Only the reference kind is required, and null on any other axis stands
 * for Zero. All four fields take part in equality, hashing and printing.
 */
package com.torronix.scan.eventmodel.sbt.task;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0"
)
public class SbtScope_1_0 {
    public final SbtReference_1_0 reference;
    /**
     * Id of the SbtBuildId_2_0 or SbtProjectId_2_0 the reference names; null for the Zero project axis.
     */
    public final Long referenceId;
    /**
     * Null for the Zero axis; task likewise.
     */
    public final String config;
    public final String task;

    public SbtScope_1_0(SbtReference_1_0 reference, Long referenceId, String config, String task) {
        // Only reference passes through Validation.notNull; the id, config and task are stored as
        // given, so null can mark Zero.
        this.reference = Validation.notNull(reference);
        this.referenceId = referenceId;
        this.config = config;
        this.task = task;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtScope_1_0 that = (SbtScope_1_0) o;
        // reference is an enum, so Objects.equals gives the same result as == here.
        return Objects.equals(reference, that.reference) &&
                Objects.equals(referenceId, that.referenceId) &&
                Objects.equals(config, that.config) &&
                Objects.equals(task, that.task);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reference, referenceId, config, task);
    }

    @Override
    public String toString() {
        return "SbtScope_1_0{" +
                "reference=" + reference +
                ", referenceId=" + referenceId +
                ", config='" + config + '\'' +
                ", task='" + task + '\'' +
                '}';
    }
}
