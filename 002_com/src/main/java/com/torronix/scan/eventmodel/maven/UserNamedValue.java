/*
 * Event that carries a key and value string pair. Both pass through copyOf, and equality and
 * hashing use both fields.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.Event;

import java.util.Objects;

import static com.torronix.enterprise.util.ValueCopies.copyOf;

public class UserNamedValue implements Event {

    public final String key;
    public final String value;

    @JsonCreator
    public UserNamedValue(String key, String value) {
        // Both strings are stored as returned by copyOf from ValueCopies.
        this.key = copyOf(key);
        this.value = copyOf(value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        UserNamedValue that = (UserNamedValue) obj;
        // Key and value both must match, so the same key with different values gives unequal
        // events; null matches only null.
        return Objects.equals(key, that.key) &&
            Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return "MvnUserNamedValue_1_0{" +
            "key='" + key + '\'' +
            ", value='" + value + '\'' +
            '}';
    }
}
