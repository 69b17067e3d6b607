/*
 * Event carrying a single charset name string; equality, hashing and printing all depend on that
 * one field.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.enterprise.util.ImmutableCopies;
import com.torronix.scan.eventmodel.Event;

import java.util.Objects;

public class BuildEncoding implements Event {

    public final String defaultCharset;

    @JsonCreator
    public BuildEncoding(final String defaultCharset) {
        // The name goes through ImmutableCopies.copyOf before it is stored, and a null name still
        // equals another null name through Objects.equals.
        this.defaultCharset = ImmutableCopies.copyOf(defaultCharset);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BuildEncoding that = (BuildEncoding) o;
        return Objects.equals(defaultCharset, that.defaultCharset);
    }

    @Override
    public int hashCode() {
        return Objects.hash(defaultCharset);
    }

    @Override
    public String toString() {
        // The printed label differs from the class name, and the value is wrapped in single
        // quotes, so a null name prints as 'null'.
        return "MvnEncoding_1_0{" +
                "defaultCharset='" + defaultCharset + '\'' +
                '}';
    }
}
