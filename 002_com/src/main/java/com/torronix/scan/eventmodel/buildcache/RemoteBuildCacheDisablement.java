/*
 * Pairs a disablement category with free-text detail for a remote build cache;
 * RemoteBuildCacheSettings holds one as its disablement field. Equality and hashing use both
 * values, and a null category or reason matches only another null.
 */
package com.torronix.scan.eventmodel.buildcache;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Objects;

public class RemoteBuildCacheDisablement {

    public final DisabledReasonCategory disabledReasonCategory;

    public final String disabledReason;

    @JsonCreator
    public RemoteBuildCacheDisablement(DisabledReasonCategory disabledReasonCategory, String disabledReason) {
        this.disabledReasonCategory = disabledReasonCategory;
        this.disabledReason = disabledReason;
    }

    @Override
    public boolean equals(Object o) {
        // Without an identity check, self-comparison falls through to the field checks and still
        // yields true.
        if (o == null || getClass() != o.getClass()) return false;
        RemoteBuildCacheDisablement that = (RemoteBuildCacheDisablement) o;
        return disabledReasonCategory == that.disabledReasonCategory && Objects.equals(disabledReason, that.disabledReason);
    }

    @Override
    public int hashCode() {
        return Objects.hash(disabledReasonCategory, disabledReason);
    }

    @Override
    public String toString() {
        return "MvnBuildCacheRemoteConnectorDisablement_1_0{" +
            "disabledReasonCategory=" + disabledReasonCategory +
            ", disabledReason='" + disabledReason + '\'' +
            '}';
    }
}
