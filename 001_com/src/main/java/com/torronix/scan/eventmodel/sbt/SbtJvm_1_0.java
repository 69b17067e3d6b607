package com.torronix.scan.eventmodel.sbt;

import com.torronix.scan.eventmodel.a;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9")
public class SbtJvm_1_0 implements a {
    public final String version;
    public final String vendor;
    public final String runtimeName;
    public final String runtimeVersion;
    public final String classVersion;
    public final String vmInfo;
    public final String vmName;
    public final String vmVersion;
    public final String vmVendor;

    public SbtJvm_1_0(String version, String vendor, String runtimeName, String runtimeVersion, String classVersion, String vmInfo, String vmName, String vmVersion, String vmVendor) {
        this.version = com.torronix.enterprise.pkga.a.a(version);
        this.vendor = com.torronix.enterprise.pkga.a.a(vendor);
        this.runtimeName = com.torronix.enterprise.pkga.a.a(runtimeName);
        this.runtimeVersion = com.torronix.enterprise.pkga.a.a(runtimeVersion);
        this.classVersion = com.torronix.enterprise.pkga.a.a(classVersion);
        this.vmInfo = com.torronix.enterprise.pkga.a.a(vmInfo);
        this.vmName = com.torronix.enterprise.pkga.a.a(vmName);
        this.vmVersion = com.torronix.enterprise.pkga.a.a(vmVersion);
        this.vmVendor = com.torronix.enterprise.pkga.a.a(vmVendor);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtJvm_1_0 that = (SbtJvm_1_0) o;
        // All nine strings must match, so two JVMs differing only in vmInfo compare unequal.
        return Objects.equals(version, that.version) &&
            Objects.equals(vendor, that.vendor) &&
            Objects.equals(runtimeName, that.runtimeName) &&
            Objects.equals(runtimeVersion, that.runtimeVersion) &&
            Objects.equals(classVersion, that.classVersion) &&
            Objects.equals(vmInfo, that.vmInfo) &&
            Objects.equals(vmName, that.vmName) &&
            Objects.equals(vmVersion, that.vmVersion) &&
            Objects.equals(vmVendor, that.vmVendor);
    }

    @Override
    public int hashCode() {
        // Hash only the fields that equals compares. Hashing an extra field would give equal
        // objects different hashes.
        return Objects.hash(version, vendor, runtimeName, runtimeVersion, classVersion, vmInfo, vmName, vmVersion, vmVendor);
    }

    @Override
    public String toString() {
        return "SbtJvm_1_0{" +
            "version='" + version + '\'' +
            ", vendor='" + vendor + '\'' +
            ", runtimeName='" + runtimeName + '\'' +
            ", runtimeVersion='" + runtimeVersion + '\'' +
            ", classVersion='" + classVersion + '\'' +
            ", vmInfo='" + vmInfo + '\'' +
            ", vmName='" + vmName + '\'' +
            ", vmVersion='" + vmVersion + '\'' +
            ", vmVendor='" + vmVendor + '\'' +
            '}';
    }
}
