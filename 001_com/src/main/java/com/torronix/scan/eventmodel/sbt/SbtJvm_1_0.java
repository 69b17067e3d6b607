/*
 * Record of the Java runtime a build ran on, held as nine required strings covering the Java
 * version and vendor, the runtime, the class format version and the virtual machine. Each field
 * passes through Validation.notNull in the constructor. equals, hashCode and toString each walk
 * all nine fields in the same order. Two records are equal only when every string matches exactly
 * and both are this exact class.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9")
public class SbtJvm_1_0 implements EventModel {
    public final String version;
    public final String vendor;
    public final String runtimeName;
    public final String runtimeVersion;
    public final String classVersion;
    public final String vmInfo;
    public final String vmName;
    public final String vmVersion;
    public final String vmVendor;

    /**
     * All nine parameters are Strings, so swapping two arguments at a call site still compiles and
     * stores the values in the wrong fields.
     */
    public SbtJvm_1_0(String version, String vendor, String runtimeName, String runtimeVersion, String classVersion, String vmInfo, String vmName, String vmVersion, String vmVendor) {
        // The checks run in parameter order, so when several arguments are null, version is the
        // first one checked.
        this.version = Validation.notNull(version);
        this.vendor = Validation.notNull(vendor);
        this.runtimeName = Validation.notNull(runtimeName);
        this.runtimeVersion = Validation.notNull(runtimeVersion);
        this.classVersion = Validation.notNull(classVersion);
        this.vmInfo = Validation.notNull(vmInfo);
        this.vmName = Validation.notNull(vmName);
        this.vmVersion = Validation.notNull(vmVersion);
        this.vmVendor = Validation.notNull(vmVendor);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtJvm_1_0 that = (SbtJvm_1_0) o;
        // && stops the comparison at the first field that differs, starting with version.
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
        // Objects.hash folds the nine hashes left to right as h = 31 * h + field hash, starting
        // from 1, so the field order changes the result.
        return Objects.hash(version, vendor, runtimeName, runtimeVersion, classVersion, vmInfo, vmName, vmVersion, vmVendor);
    }

    @Override
    public String toString() {
        // Every value is quoted, so an empty string shows as ''.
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
