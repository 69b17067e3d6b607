/*
 * Value naming one line in one sbt file, used as an element of SbtSourceRef_1_0's positions list.
 */
package com.torronix.scan.eventmodel.sbt.task;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;
import com.torronix.scan.eventmodel.sbt.file.SbtFileRef_1_0;

import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0"
)
public class SbtSourcePosition_1_0 {
    public final SbtFileRef_1_0 file;
    public final int line;

    public SbtSourcePosition_1_0(SbtFileRef_1_0 file, int line) {
        this.file = Validation.notNull(file);
        // The line is stored as given with no range check, so zero or negative values pass.
        this.line = line;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtSourcePosition_1_0 that = (SbtSourcePosition_1_0) o;
        // Equality defers to SbtFileRef_1_0's own equals for the file, then compares the line
        // number directly.
        return Objects.equals(file, that.file) &&
                line == that.line;
    }

    @Override
    public int hashCode() {
        return Objects.hash(file, line);
    }

    @Override
    public String toString() {
        return "SbtSourcePosition_1_0{" +
                "file=" + file +
                ", line=" + line +
                '}';
    }
}
