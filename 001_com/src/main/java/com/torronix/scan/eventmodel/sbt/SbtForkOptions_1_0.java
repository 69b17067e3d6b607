/*
 * Record of a fork configuration: a numeric id plus two required SbtFileRef_1_0 references, the
 * Java home and the working directory. equals, hashCode and toString cover the three fields in
 * declaration order. Equality requires the exact same class.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;
import com.torronix.scan.eventmodel.sbt.file.SbtFileRef_1_0;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "1.0")
public class SbtForkOptions_1_0 implements EventModel {
    public final long id;
    public final SbtFileRef_1_0 javaHome;
    public final SbtFileRef_1_0 workingDirectory;

    public SbtForkOptions_1_0(long id, SbtFileRef_1_0 javaHome, SbtFileRef_1_0 workingDirectory) {
        this.id = id;
        // The two refs are checked in parameter order, so when both are null the javaHome check is
        // reached first.
        this.javaHome = Validation.notNull(javaHome);
        this.workingDirectory = Validation.notNull(workingDirectory);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtForkOptions_1_0 that = (SbtForkOptions_1_0) o;
        // The id is compared before the refs, so differing ids end the check through && without
        // calling SbtFileRef_1_0.equals.
        return id == that.id &&
            Objects.equals(javaHome, that.javaHome) &&
            Objects.equals(workingDirectory, that.workingDirectory);
    }

    @Override
    public int hashCode() {
        // Field order matters to Objects.hash, which folds each value as 31 * h + hash starting
        // from 1.
        return Objects.hash(id, javaHome, workingDirectory);
    }

    @Override
    public String toString() {
        return "SbtForkOptions_1_0{" +
            "id=" + id +
            ", javaHome=" + javaHome +
            ", workingDirectory=" + workingDirectory +
            '}';
    }
}
