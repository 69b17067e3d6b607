package com.torronix.scan.eventmodel.sbt;

import com.torronix.scan.eventmodel.a;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9")
public class SbtOs_1_0 implements a {
    public final String family;
    public final String name;
    public final String version;
    public final String arch;

    public SbtOs_1_0(String family, String name, String version, String arch) {
        this.family = com.torronix.enterprise.pkga.a.a(family);
        this.name = com.torronix.enterprise.pkga.a.a(name);
        this.version = com.torronix.enterprise.pkga.a.a(version);
        this.arch = com.torronix.enterprise.pkga.a.a(arch);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtOs_1_0 that = (SbtOs_1_0) o;
        return Objects.equals(family, that.family) &&
            Objects.equals(name, that.name) &&
            Objects.equals(version, that.version) &&
            Objects.equals(arch, that.arch);
    }

    @Override
    public int hashCode() {
        // Hash only the fields that equals compares. Hashing an extra field would give equal
        // objects different hashes.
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
