/*
 * Records the end of a remote build cache store. It adds three fields to the inherited stored flag
 * and failure key: the rejection reason, the rejected size and the server's message. All three are
 * stored as given and take part in equals, hashCode and toString.
 */
package com.torronix.scan.eventmodel.sbt.buildcache;

import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0"
)
public class SbtBuildCacheRemoteStoreFinished_1_0 extends SbtBuildCacheStoreFinished {
    /**
     * Set, with rejectedSize, when the server refused the artifact.
     */
    public final SbtBuildCacheArtifactRejectedReason_1 rejectedReason;
    public final Long rejectedSize;
    /**
     * The server's message on a failed store, if it gave one.
     */
    public final String message;

    public SbtBuildCacheRemoteStoreFinished_1_0(long id, Boolean stored, Long failure, SbtBuildCacheArtifactRejectedReason_1 rejectedReason, Long rejectedSize, String message) {
        super(id, stored, failure);
        this.rejectedReason = rejectedReason;
        this.rejectedSize = rejectedSize;
        this.message = message;
    }

    @Override
    public boolean equals(Object o) {
        // super.equals returns false for null and for any other class, so the cast below only ever
        // sees an instance of this exact class.
        if (!super.equals(o)) return false;
        SbtBuildCacheRemoteStoreFinished_1_0 that = (SbtBuildCacheRemoteStoreFinished_1_0) o;
        // rejectedReason is compared by reference with ==, and the other two fields by
        // Objects.equals, so two null values match.
        return rejectedReason == that.rejectedReason &&
                Objects.equals(rejectedSize, that.rejectedSize) &&
                Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), rejectedReason, rejectedSize, message);
    }

    @Override
    protected String moreFields() {
        // Only message is quoted; rejectedReason and rejectedSize print bare, each as null when
        // absent.
        return ", rejectedReason=" + rejectedReason +
                ", rejectedSize=" + rejectedSize +
                ", message='" + message + '\'';
    }
}
