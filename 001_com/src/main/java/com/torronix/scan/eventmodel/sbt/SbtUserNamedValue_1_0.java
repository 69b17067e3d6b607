/*
 * Immutable event holding a name and an optional value. The name is required while the value may
 * be null, and both feed equals, hashCode and toString.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9")
public class SbtUserNamedValue_1_0 implements EventModel {
    public final String name;
    public final String value;

    public SbtUserNamedValue_1_0(String name, String value) {
        this.name = Validation.notNull(name);
        // Unlike name, value is not checked, so a name with no value is allowed and prints as
        // value='null'.
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtUserNamedValue_1_0 that = (SbtUserNamedValue_1_0) o;
        return Objects.equals(name, that.name) &&
            Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return "SbtUserNamedValue_1_0{" +
            "name='" + name + '\'' +
            ", value='" + value + '\'' +
            '}';
    }
}
