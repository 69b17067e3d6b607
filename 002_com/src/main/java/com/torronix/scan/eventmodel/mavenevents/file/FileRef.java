/*
 * Immutable file location given as a FileRoot plus a path string, both set through
 * ImmutableCopies.mandatory. Equality needs the same root constant and an equal path, and the hash
 * uses the same two values.
 */
package com.torronix.scan.eventmodel.mavenevents.file;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.enterprise.util.ImmutableCopies;

import java.util.Objects;

public class FileRef  {

    /** {@code MandatoryField}, no constraints. */
    public final FileRoot root;

    public final String path;

    @JsonCreator
    public FileRef(FileRoot root, String path) {
        this.root = ImmutableCopies.mandatory(root);
        this.path = ImmutableCopies.mandatory(path);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileRef that = (FileRef) o;
        // root is an enum, so identity comparison is enough, while path needs equals because
        // strings must be compared by content.
        return root == that.root &&
                Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(root, path);
    }

    @Override
    public String toString() {
        return "MvnFileRef_1_0{" +
                "root=" + root +
                ", path='" + path + '\'' +
                '}';
    }
}
