/*
 * Records the end of a remote build cache load. It adds a reason string to the inherited load
 * result, and reason takes part in equality, hashing and the printed form.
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
public class SbtBuildCacheRemoteLoadFinished_1_0 extends SbtBuildCacheLoadFinished {
    /**
     * The entry key the remote cache reported for the load; null when it reported none.
     */
    public final String reason;

    public SbtBuildCacheRemoteLoadFinished_1_0(long id, Boolean hit, Long archiveSize, Long failure, String reason) {
        super(id, hit, archiveSize, failure);
        this.reason = reason;
    }

    @Override
    public boolean equals(Object o) {
        // The cast depends on super.equals having already returned false for null or for an object
        // of another class.
        return super.equals(o) && Objects.equals(reason, ((SbtBuildCacheRemoteLoadFinished_1_0) o).reason);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), reason);
    }

    @Override
    protected String moreFields() {
        // Adds reason in quotes after a leading comma, so a null reason prints as 'null'.
        return ", reason='" + reason + '\'';
    }
}
