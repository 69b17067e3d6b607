/*
 * Build-identity record that keeps the numeric id but points to the build through an
 * SbtFileRef_1_0 object instead of a uri string. The ref must be non-null, and it takes part in
 * equals, hashCode and toString alongside the id.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;
import com.torronix.scan.eventmodel.sbt.file.SbtFileRef_1_0;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "1.0")
public class SbtBuildId_2_0 implements EventModel {
    public final long id;
    public final SbtFileRef_1_0 build;

    public SbtBuildId_2_0(long id, SbtFileRef_1_0 build) {
        this.id = id;
        this.build = Validation.notNull(build);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtBuildId_2_0 that = (SbtBuildId_2_0) o;
        return id == that.id &&
            Objects.equals(build, that.build);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, build);
    }

    @Override
    public String toString() {
        // The ref is printed by its own toString and, unlike the string fields in sibling records,
        // has no quotes around it.
        return "SbtBuildId_2_0{" +
            "id=" + id +
            ", build=" + build +
            '}';
    }
}
