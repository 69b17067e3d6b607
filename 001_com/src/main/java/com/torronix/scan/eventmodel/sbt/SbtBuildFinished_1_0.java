/*
 * Immutable event that ends a build with a single outcome flag, true when the build failed.
 * equals, hashCode and toString use only that flag, so every instance is equal to one of just two
 * distinct values.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9")
public class SbtBuildFinished_1_0 implements EventModel {
    public final boolean failed;

    public SbtBuildFinished_1_0(boolean failed) {
        this.failed = failed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtBuildFinished_1_0 that = (SbtBuildFinished_1_0) o;
        return failed == that.failed;
    }

    @Override
    public int hashCode() {
        return Objects.hash(failed);
    }

    @Override
    public String toString() {
        return "SbtBuildFinished_1_0{" +
            "failed=" + failed +
            '}';
    }
}
