/*
 * Event that carries a single tag string. The tag passes through copyOf and is the only field
 * compared and hashed.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.Event;

import java.util.Objects;

import static com.torronix.enterprise.util.ValueCopies.copyOf;

public class UserTag implements Event {

    public final String tag;

    @JsonCreator
    public UserTag(String tag) {
        // Stored as returned by copyOf from ValueCopies.
        this.tag = copyOf(tag);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        UserTag that = (UserTag) obj;
        return Objects.equals(tag, that.tag);
    }

    @Override
    public int hashCode() {
        // Worked example: Objects.hash(tag) is 31 + tag.hashCode(), so a null tag hashes to 31.
        return Objects.hash(tag);
    }

    @Override
    public String toString() {
        return "MvnUserTag_1_0{" +
            "tag='" + tag + '\'' +
            '}';
    }
}
