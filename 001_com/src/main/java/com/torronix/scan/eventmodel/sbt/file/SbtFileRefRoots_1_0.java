/*
 * Event record mapping file reference root types to root path strings. The constructor stores the
 * map and then rejects ABSOLUTE and SOURCE as keys. toString prints the map through
 * EventModelUtils.describe instead of its default form.
 */
package com.torronix.scan.eventmodel.sbt.file;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;
import com.torronix.scan.eventmodel.EventModelUtils;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Map;
import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0"
)
public class SbtFileRefRoots_1_0 implements EventModel {
    public final Map<SbtFileRefRootType_1, String> rootPaths;

    public SbtFileRefRoots_1_0(Map<SbtFileRefRootType_1, String> rootPaths) {
        this.rootPaths = Validation.notNull(Validation.unmodifiable(rootPaths));
        // The condition is false as soon as ABSOLUTE or SOURCE is a key, so a map holding either
        // one fails. rootPaths::keySet is passed as a method reference rather than as an evaluated
        // key set.
        Validation.check(!rootPaths.containsKey(SbtFileRefRootType_1.ABSOLUTE) && !rootPaths.containsKey(SbtFileRefRootType_1.SOURCE), rootPaths::keySet);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtFileRefRoots_1_0 that = (SbtFileRefRoots_1_0) o;
        return Objects.equals(rootPaths, that.rootPaths);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rootPaths);
    }

    @Override
    public String toString() {
        return "SbtFileRefRoots_1_0{" +
                "rootPaths=" + EventModelUtils.describe(rootPaths) +
                '}';
    }
}
