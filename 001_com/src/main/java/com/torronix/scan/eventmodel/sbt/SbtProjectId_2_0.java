/*
 * Project identity record that refers to its build by a numeric buildId rather than a uri. The
 * name is required. All three fields take part in equals, hashCode and toString.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "1.0")
public class SbtProjectId_2_0 implements EventModel {
    public final long id;
    /**
     * buildId is a plain long with no check, so zero or a negative value is stored as given.
     */
    public final long buildId;
    public final String name;

    public SbtProjectId_2_0(long id, long buildId, String name) {
        this.id = id;
        this.buildId = buildId;
        this.name = Validation.notNull(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtProjectId_2_0 that = (SbtProjectId_2_0) o;
        // Both longs are compared before the name, so the string comparison runs only when both
        // ids match.
        return id == that.id &&
            buildId == that.buildId &&
            Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        // Objects.hash depends on field order, so a record with id and buildId swapped generally
        // hashes differently.
        return Objects.hash(id, buildId, name);
    }

    @Override
    public String toString() {
        return "SbtProjectId_2_0{" +
            "id=" + id +
            ", buildId=" + buildId +
            ", name='" + name + '\'' +
            '}';
    }
}
