/*
 * Event record carrying only the root project name at the start of a build. The name is required,
 * and it is the sole input to equality, hashing and the string form.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9")
public class SbtBuildStarted_1_0 implements EventModel {
    public final String rootProjectName;

    public SbtBuildStarted_1_0(String rootProjectName) {
        this.rootProjectName = Validation.notNull(rootProjectName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtBuildStarted_1_0 that = (SbtBuildStarted_1_0) o;
        // rootProjectName is never null after construction, yet Objects.equals is used here and
        // would also cope with null.
        return Objects.equals(rootProjectName, that.rootProjectName);
    }

    @Override
    public int hashCode() {
        // With a single field, Objects.hash gives 31 plus the name's hash, so for "a" (hash 97)
        // the result is 128.
        return Objects.hash(rootProjectName);
    }

    @Override
    public String toString() {
        return "SbtBuildStarted_1_0{" +
            "rootProjectName='" + rootProjectName + '\'' +
            '}';
    }
}
