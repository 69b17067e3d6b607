/*
 * Describes an edge server by id, URI and an optional region. id and uri pass through
 * Validation.notNull, while region is stored as given, and all three fields drive equality,
 * hashing and printing.
 */
package com.torronix.scan.eventmodel.sbt.servercallback;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0"
)
public class SbtEdge_1_0 {
    public final String id;
    public final String uri;
    /**
     * May be null; equals then matches it only to another null region.
     */
    public final String region;

    public SbtEdge_1_0(String id, String uri, String region) {
        this.id = Validation.notNull(id);
        this.uri = Validation.notNull(uri);
        this.region = region;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtEdge_1_0 that = (SbtEdge_1_0) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(uri, that.uri) &&
                Objects.equals(region, that.region);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, uri, region);
    }

    @Override
    public String toString() {
        // Each field is quoted, so a null region shows as 'null' in quotes.
        return "SbtEdge_1_0{" +
                "id='" + id + '\'' +
                ", uri='" + uri + '\'' +
                ", region='" + region + '\'' +
                '}';
    }
}
