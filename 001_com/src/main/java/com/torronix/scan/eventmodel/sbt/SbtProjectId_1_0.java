/*
 * Project identity record with a numeric id, the uri of its build as a string and a project name;
 * both strings are required. Equality covers all three fields and requires the exact same class,
 * so this record never equals an SbtProjectId_2_0.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9", until = "0.10")
public class SbtProjectId_1_0 implements EventModel {
    public final long id;
    /**
     * Here the build is identified by a uri string, whereas SbtProjectId_2_0 keeps a numeric
     * buildId instead.
     */
    public final String buildUri;
    public final String name;

    public SbtProjectId_1_0(long id, String buildUri, String name) {
        this.id = id;
        this.buildUri = Validation.notNull(buildUri);
        this.name = Validation.notNull(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtProjectId_1_0 that = (SbtProjectId_1_0) o;
        // Two projects with the same id and name but different build uris compare unequal.
        return id == that.id &&
            Objects.equals(buildUri, that.buildUri) &&
            Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, buildUri, name);
    }

    @Override
    public String toString() {
        return "SbtProjectId_1_0{" +
            "id=" + id +
            ", buildUri='" + buildUri + '\'' +
            ", name='" + name + '\'' +
            '}';
    }
}
