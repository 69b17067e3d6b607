/*
 * Immutable event pairing a label with a url. Both parts are required, and both take part in
 * equality, hashing and the quoted string form.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9")
public class SbtUserLink_1_0 implements EventModel {
    public final String label;
    public final String url;

    public SbtUserLink_1_0(String label, String url) {
        // The label is checked before the url, so when both are null the NullPointerException
        // comes from the label; a null in either one rejects the whole event.
        this.label = Validation.notNull(label);
        this.url = Validation.notNull(url);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtUserLink_1_0 that = (SbtUserLink_1_0) o;
        return Objects.equals(label, that.label) &&
            Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, url);
    }

    @Override
    public String toString() {
        return "SbtUserLink_1_0{" +
            "label='" + label + '\'' +
            ", url='" + url + '\'' +
            '}';
    }
}
