/*
 * Describes one process listed in a resource usage record by a numeric id, a required name, an
 * optional display name and a required kind from SbtProcessType_1. Equality, hashing and printing
 * use all four fields.
 */
package com.torronix.scan.eventmodel.sbt.resourceusage;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Objects;

@SbtVersion(
        since = "1.7.0"
)
@SbtPluginVersion(
        since = "1.1"
)
public class SbtProcess_1_0 {
    public final long id;
    public final String name;
    /**
     * May be null when the process has no description beyond its name.
     */
    public final String displayName;
    public final SbtProcessType_1 type;

    public SbtProcess_1_0(long id, String name, String displayName, SbtProcessType_1 type) {
        this.id = id;
        // name and type go through Validation.notNull, while id is a primitive and displayName is
        // stored as given.
        this.name = Validation.notNull(name);
        this.displayName = displayName;
        this.type = Validation.notNull(type);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtProcess_1_0 that = (SbtProcess_1_0) o;
        // displayName uses Objects.equals, so two processes that both lack a display name can
        // match. type is an enum compared with ==.
        return id == that.id &&
                Objects.equals(name, that.name) &&
                Objects.equals(displayName, that.displayName) &&
                type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, displayName, type);
    }

    @Override
    public String toString() {
        // A missing displayName prints as 'null' in quotes.
        return "SbtProcess_1_0{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", displayName='" + displayName + '\'' +
                ", type=" + type +
                '}';
    }
}
