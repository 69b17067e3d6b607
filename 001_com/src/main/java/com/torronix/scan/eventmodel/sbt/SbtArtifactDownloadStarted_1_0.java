/*
 * Immutable event marking the start of an artifact download: the owning project's id, the
 * download's own id and the url fetched. All three fields take part in equals and hashCode, and
 * toString quotes the url.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "1.0")
public class SbtArtifactDownloadStarted_1_0 implements EventModel {
    public final long projectId;
    public final long id;
    public final String url;

    public SbtArtifactDownloadStarted_1_0(long projectId, long id, String url) {
        this.projectId = projectId;
        this.id = id;
        // Validation.notNull throws NullPointerException on a null url, so the Objects.equals
        // below never meets a null url from an instance built here.
        this.url = Validation.notNull(url);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtArtifactDownloadStarted_1_0 that = (SbtArtifactDownloadStarted_1_0) o;
        return projectId == that.projectId &&
            id == that.id &&
            Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(projectId, id, url);
    }

    @Override
    public String toString() {
        return "SbtArtifactDownloadStarted_1_0{" +
            "projectId=" + projectId +
            ", id=" + id +
            ", url='" + url + '\'' +
            '}';
    }
}
