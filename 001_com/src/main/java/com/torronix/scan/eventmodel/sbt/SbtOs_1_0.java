/*
 * Record of the operating system as four required strings: family, name, version and architecture.
 * equals, hashCode and toString cover the four fields in declaration order, and equality requires
 * the exact same class.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9")
public class SbtOs_1_0 implements EventModel {
    public final String family;
    public final String name;
    public final String version;
    public final String arch;

    /**
     * The four parameters are all Strings in a row, so the compiler does not catch arguments
     * passed in the wrong order.
     */
    public SbtOs_1_0(String family, String name, String version, String arch) {
        this.family = Validation.notNull(family);
        this.name = Validation.notNull(name);
        this.version = Validation.notNull(version);
        this.arch = Validation.notNull(arch);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtOs_1_0 that = (SbtOs_1_0) o;
        // Strings are compared exactly, so case and spacing both count toward a mismatch.
        return Objects.equals(family, that.family) &&
            Objects.equals(name, that.name) &&
            Objects.equals(version, that.version) &&
            Objects.equals(arch, that.arch);
    }

    @Override
    public int hashCode() {
        // With four fields, Objects.hash starts at 1 and folds each one in as 31 * h + hash.
        return Objects.hash(family, name, version, arch);
    }

    @Override
    public String toString() {
        return "SbtOs_1_0{" +
            "family='" + family + '\'' +
            ", name='" + name + '\'' +
            ", version='" + version + '\'' +
            ", arch='" + arch + '\'' +
            '}';
    }
}
