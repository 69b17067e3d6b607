/*
 * Immutable reference naming an output owner by an OutputOwnerType and a numeric id. equals
 * requires the same type constant and the same id, and hashCode uses the same pair.
 */
package com.torronix.scan.eventmodel.output;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.enterprise.util.ImmutableCopies;

import java.util.Objects;

public class OutputOwnerRef  {

    /** {@code MandatoryField}, no constraints. */
    public final OutputOwnerType type;

    public final long id;

    @JsonCreator
    public OutputOwnerRef(OutputOwnerType type, long id) {
        // The type passes through ImmutableCopies.mandatory, while the primitive id needs no such
        // step.
        this.type = ImmutableCopies.mandatory(type);
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OutputOwnerRef that = (OutputOwnerRef) o;
        return id == that.id &&
                type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }

    @Override
    public String toString() {
        return "MvnOutputOwnerRef_1_0{" +
                "type=" + type +
                ", id=" + id +
                '}';
    }
}
