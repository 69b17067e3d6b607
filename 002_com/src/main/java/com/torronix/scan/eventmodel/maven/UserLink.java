/*
 * Event that pairs a label with a URL string. Both pass through copyOf, and both fields drive
 * equality and hashing.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.Event;

import java.util.Objects;

import static com.torronix.enterprise.util.ValueCopies.copyOf;

public class UserLink implements Event {

    public final String label;
    public final String url;

    @JsonCreator
    public UserLink(String label, String url) {
        // Both strings are stored as returned by copyOf from ValueCopies.
        this.label = copyOf(label);
        this.url = copyOf(url);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        UserLink userLink = (UserLink) obj;
        // Objects.equals makes either field null-safe, so two links with null labels and equal
        // URLs are equal.
        return Objects.equals(label, userLink.label) &&
            Objects.equals(url, userLink.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, url);
    }

    @Override
    public String toString() {
        return "MvnUserLink_1_0{" +
            "label='" + label + '\'' +
            ", url='" + url + '\'' +
            '}';
    }
}
