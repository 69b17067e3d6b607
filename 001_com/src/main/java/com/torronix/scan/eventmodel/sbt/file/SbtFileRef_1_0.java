/*
 * Points to a file as a root kind plus a path, both required. It compares, hashes and prints by
 * those two fields.
 */
package com.torronix.scan.eventmodel.sbt.file;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "0.9"
)
public class SbtFileRef_1_0 {
    public final SbtFileRefRootType_1 root;
    /**
     * Relative to the root's path, or the whole path for ABSOLUTE and SOURCE.
     */
    public final String path;

    public SbtFileRef_1_0(SbtFileRefRootType_1 root, String path) {
        // Both fields pass through Validation.notNull, so Objects.equals on path in equals never
        // meets a null here.
        this.root = Validation.notNull(root);
        this.path = Validation.notNull(path);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtFileRef_1_0 that = (SbtFileRef_1_0) o;
        // root is an enum, so == compares the constants directly.
        return root == that.root && Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(root, path);
    }

    @Override
    public String toString() {
        return "SbtFileRef_1_0{" +
                "root=" + root +
                ", path='" + path + '\'' +
                '}';
    }
}
