/*
 * Immutable event carrying one required tag string. Equality, hashing and the quoted string form
 * are based on that tag alone.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9")
public class SbtUserTag_1_0 implements EventModel {
    public final String tag;

    public SbtUserTag_1_0(String tag) {
        // Only null is rejected; any other string, including a blank one, is stored as given.
        this.tag = Validation.notNull(tag);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtUserTag_1_0 that = (SbtUserTag_1_0) o;
        return Objects.equals(tag, that.tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tag);
    }

    @Override
    public String toString() {
        return "SbtUserTag_1_0{" +
            "tag='" + tag + '\'' +
            '}';
    }
}
