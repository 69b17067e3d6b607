/*
 * Event mapping FileRoot keys to root path strings. The constructor validates the keys after
 * storing the map, and equality, hashing and printing all use that one map.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.enterprise.util.ImmutableCopies;
import com.torronix.scan.eventmodel.Event;
import com.torronix.scan.eventmodel.EventModelUtils;
import com.torronix.scan.eventmodel.mavenevents.file.FileRoot;

import java.util.Map;
import java.util.Objects;

public class FileRefRoots implements Event {

    public final Map<FileRoot, String> rootPaths;

    @JsonCreator
    public FileRefRoots(final Map<FileRoot, String> rootPaths) {
        this.rootPaths = ImmutableCopies.copyOf(rootPaths);
        // ABSOLUTE may not be used as a root key
        ImmutableCopies.checkArgument(!rootPaths.containsKey(FileRoot.ABSOLUTE), rootPaths::keySet);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileRefRoots that = (FileRefRoots) o;
        // Map equality ignores insertion order.
        return Objects.equals(rootPaths, that.rootPaths);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rootPaths);
    }

    @Override
    public String toString() {
        return "MvnFileRefRoots_1_0{" +
            "rootPaths=" + EventModelUtils.describe(rootPaths) +
            '}';
    }
}
