/*
 * Immutable reference naming an owner by an OwnerType and a numeric id. Two references are equal
 * only when both the type constant and the id match, and the hash is built from the same pair.
 */
package com.torronix.scan.eventmodel.dependency;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.enterprise.util.ImmutableCopies;

import java.util.Objects;

public class DownloadOwnerRef {

    /** {@code MandatoryField}, no constraints. */
    public final OwnerType type;

    public final long id;

    @JsonCreator
    public DownloadOwnerRef(OwnerType type, long id) {
        this.type = ImmutableCopies.mandatory(type);
        this.id = id;
    }

    @Override
    public String
    toString() {
        return "MvnDependencyResolutionDownloadOwnerRef_1_0{" +
                "type=" + type +
                ", id=" + id +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DownloadOwnerRef that = (DownloadOwnerRef) o;
        // Enum constants are singletons, so == on type is a complete comparison.
        return id == that.id &&
                type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }
}
