/*
 * Immutable event marking that one artifact download has ended. Its only field is the numeric id,
 * and equals, hashCode and toString each use that id alone.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.scan.eventmodel.EventModel;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "1.0")
public class SbtArtifactDownloadFinished_1_0 implements EventModel {
    public final long id;

    public SbtArtifactDownloadFinished_1_0(long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtArtifactDownloadFinished_1_0 that = (SbtArtifactDownloadFinished_1_0) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Objects.hash wraps the long in an array, so the result is 31 plus Long.hashCode(id).
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "SbtArtifactDownloadFinished_1_0{" +
            "id=" + id +
            '}';
    }
}
