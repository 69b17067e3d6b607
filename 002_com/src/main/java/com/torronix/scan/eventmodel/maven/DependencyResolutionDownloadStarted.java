/*
 * Event marking the start of one download: a numeric id, an owner reference and a URL string, all
 * fixed at construction.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.enterprise.util.ImmutableCopies;
import com.torronix.scan.eventmodel.Event;
import com.torronix.scan.eventmodel.dependency.DownloadOwnerRef;

import java.util.Objects;

public class DependencyResolutionDownloadStarted implements Event {
    public final long id;

    public final DownloadOwnerRef owner;

    public final String url;

    @JsonCreator
    public DependencyResolutionDownloadStarted(final long id,
                                               final DownloadOwnerRef owner,
                                               final String url) {
        // owner is stored exactly as given, while url goes through ImmutableCopies.copyOf.
        this.id = id;
        this.owner = owner;
        this.url = ImmutableCopies.copyOf(url);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DependencyResolutionDownloadStarted that = (DependencyResolutionDownloadStarted) o;
        // The long id is compared first, so events with different ids are rejected before owner or
        // url are examined. The owner comparison relies on DownloadOwnerRef's own equals.
        return id == that.id &&
                Objects.equals(owner, that.owner) &&
                Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, owner, url);
    }

    @Override
    public String toString() {
        // The url is wrapped in single quotes in the output, so a null url prints as 'null'.
        return "MvnDependencyResolutionDownloadStarted_1_0{" +
                "id=" + id +
                ", owner=" + owner +
                ", url='" + url + '\'' +
                '}';
    }
}
