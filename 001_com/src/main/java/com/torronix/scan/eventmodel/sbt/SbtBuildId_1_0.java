/*
 * Value record pairing a numeric build id with a required uri string. equals and hashCode cover
 * both fields. Because equals checks getClass(), no other class, including SbtBuildId_2_0, ever
 * compares equal to this one.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9", until = "0.10")
public class SbtBuildId_1_0 implements EventModel {
    public final long id;
    public final String uri;

    public SbtBuildId_1_0(long id, String uri) {
        this.id = id;
        this.uri = Validation.notNull(uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtBuildId_1_0 that = (SbtBuildId_1_0) o;
        // The long id is compared with == first, and && short-circuits, so uri is examined only
        // when the ids already match.
        return id == that.id &&
            Objects.equals(uri, that.uri);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the id, and a Long hashes as (int)(id ^ (id >>> 32)), so an id of 5
        // contributes 5.
        return Objects.hash(id, uri);
    }

    @Override
    public String toString() {
        return "SbtBuildId_1_0{" +
            "id=" + id +
            ", uri='" + uri + '\'' +
            '}';
    }
}
