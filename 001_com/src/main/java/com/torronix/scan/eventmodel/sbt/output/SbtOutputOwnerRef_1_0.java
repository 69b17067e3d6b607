/*
 * Names the owner of a piece of output as a kind plus a numeric id. The kind is required, and two
 * references are equal when both the kind and the id match.
 */
package com.torronix.scan.eventmodel.sbt.output;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0"
)
public class SbtOutputOwnerRef_1_0 {
    public final SbtOutputOwnerRefType_1 type;
    public final long id;

    public SbtOutputOwnerRef_1_0(SbtOutputOwnerRefType_1 type, long id) {
        this.type = Validation.notNull(type);
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtOutputOwnerRef_1_0 that = (SbtOutputOwnerRef_1_0) o;
        // type is compared with == because enum constants are singletons, and id because it is a
        // primitive.
        return type == that.type &&
                id == that.id;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes id, so the hash covers the same two fields that equals compares.
        return Objects.hash(type, id);
    }

    @Override
    public String toString() {
        return "SbtOutputOwnerRef_1_0{" +
                "type=" + type +
                ", id=" + id +
                '}';
    }
}
