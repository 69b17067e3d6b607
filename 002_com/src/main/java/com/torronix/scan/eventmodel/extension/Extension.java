/*
 * Immutable event recording one loaded extension: a numeric id, group and artifact coordinates, an
 * optional version, file location and realm name, a mandatory ExtensionSource, and a list of
 * listener objects. Only type goes through ImmutableCopies.mandatory; groupId and artifactId are
 * stored as given, and listeners passes through immutableCopy. Equality and hashing cover all
 * eight fields.
 */
package com.torronix.scan.eventmodel.extension;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.enterprise.util.ImmutableCopies;
import com.torronix.scan.eventmodel.Event;
import com.torronix.scan.eventmodel.mavenevents.file.FileRef;

import java.util.List;
import java.util.Objects;

public class Extension implements Event {

    public final long id;
    public final String groupId;
    public final String artifactId;

    /** {@code Optional}, no constraints. */
    public final String version;

    /** {@code Optional}, no constraints. */
    public final FileRef location;

    /** {@code Optional}, no constraints. */
    public final String realmName;

    /** {@code MandatoryField}, no constraints. */
    public final ExtensionSource type;

    /**
     * The elements are typed as Object, so whether two Extensions are equal depends on the equals
     * of whatever listener objects the list holds.
     */
    public final List<Object> listeners;

    @JsonCreator
    public Extension(long id, String groupId, String artifactId, String version,
                     FileRef location, String realmName, ExtensionSource type, List<Object> listeners) {
        this.id = id;
        // Unlike type, groupId and artifactId are assigned without a helper, so they hold whatever
        // the caller passed, including null.
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.location = location;
        this.realmName = realmName;
        this.type = ImmutableCopies.mandatory(type);
        this.listeners = ImmutableCopies.immutableCopy(listeners);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Extension that = (Extension) o;
        // Nullable fields use Objects.equals, so two nulls compare equal; type is an enum and id
        // is a primitive, so == is enough for them.
        return id == that.id &&
                Objects.equals(groupId, that.groupId) &&
                Objects.equals(artifactId, that.artifactId) &&
                Objects.equals(version, that.version) &&
                Objects.equals(location, that.location) &&
                Objects.equals(realmName, that.realmName) &&
                type == that.type &&
                Objects.equals(listeners, that.listeners);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, groupId, artifactId, version, location, realmName, type, listeners);
    }

    @Override
    public String toString() {
        return "MvnExtension_1_0{" +
                "id=" + id +
                ", groupId='" + groupId + '\'' +
                ", artifactId='" + artifactId + '\'' +
                ", version='" + version + '\'' +
                ", location=" + location +
                ", realmName='" + realmName + '\'' +
                ", type=" + type +
                ", listeners=" + listeners +
                '}';
    }
}
