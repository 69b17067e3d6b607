/*
 * Base record of a remote build cache connector: its disablement category and reason, whether
 * storing is enabled, its URL and two trust-related flags. Jackson creates it through the
 * annotated constructor. ExtendedRemoteBuildCacheConnector and
 * AuthenticatedRemoteBuildCacheConnector extend it, calling its equals and hashCode and then
 * adding their own fields.
 */
package com.torronix.scan.eventmodel.buildcache;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Objects;

public class RemoteBuildCacheConnector {

    /**
     * Paired with disabledReason; the constructor accepts null for either, and equals treats two
     * nulls as a match.
     */
    public final DisabledReasonCategory disabledReasonCategory;

    public final String disabledReason;

    public final Boolean storeEnabled;

    public final String url;

    public final Boolean authenticated;

    public final Boolean allowUntrustedServer;

    @JsonCreator
    public RemoteBuildCacheConnector(DisabledReasonCategory disabledReasonCategory, String disabledReason, Boolean storeEnabled, String url, Boolean authenticated, Boolean allowUntrustedServer) {
        this.disabledReasonCategory = disabledReasonCategory;
        this.disabledReason = disabledReason;
        this.storeEnabled = storeEnabled;
        this.url = url;
        this.authenticated = authenticated;
        this.allowUntrustedServer = allowUntrustedServer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of getClass, a base instance and a subclass instance never compare equal, even
        // with matching fields; subclasses rely on this check passing when they call super.equals.
        if (o == null || getClass() != o.getClass()) return false;
        RemoteBuildCacheConnector that = (RemoteBuildCacheConnector) o;
        return disabledReasonCategory == that.disabledReasonCategory && Objects.equals(disabledReason, that.disabledReason) && Objects.equals(storeEnabled, that.storeEnabled) && Objects.equals(url, that.url) && Objects.equals(authenticated, that.authenticated) && Objects.equals(allowUntrustedServer, that.allowUntrustedServer);
    }

    @Override
    public int hashCode() {
        return Objects.hash(disabledReasonCategory, disabledReason, storeEnabled, url, authenticated, allowUntrustedServer);
    }

    @Override
    public String toString() {
        return "MvnBuildCacheRemoteConnector_1_0{" +
            "disabledReasonCategory=" + disabledReasonCategory +
            ", disabledReason='" + disabledReason + '\'' +
            ", storeEnabled=" + storeEnabled +
            ", url='" + url + '\'' +
            ", authenticated=" + authenticated +
            ", allowUntrustedServer=" + allowUntrustedServer +
            '}';
    }
}
