/*
 * Read-only record of a remote build cache connector that adds an authentication type to the
 * fields it inherits from ExtendedRemoteBuildCacheConnector. Jackson builds it through the
 * annotated constructor, which passes all but the last argument up the class chain. Each of
 * equals, hashCode and toString covers the inherited fields plus the new one, so equal objects
 * always hash alike.
 */
package com.torronix.scan.eventmodel.buildcache;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Objects;

public class AuthenticatedRemoteBuildCacheConnector extends ExtendedRemoteBuildCacheConnector {

    public final AuthenticationType authenticationType;

    @JsonCreator
    public AuthenticatedRemoteBuildCacheConnector(DisabledReasonCategory disabledReasonCategory, String disabledReason, Boolean storeEnabled, String url, Boolean authenticated, Boolean allowUntrustedServer, Boolean allowInsecureProtocol, Boolean useExpectContinue, AuthenticationType authenticationType) {
        super(disabledReasonCategory, disabledReason, storeEnabled, url, authenticated, allowUntrustedServer, allowInsecureProtocol, useExpectContinue);
        this.authenticationType = authenticationType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof keeps this from equalling an
        // ExtendedRemoteBuildCacheConnector with the same inherited fields, so equality stays
        // symmetric between the two classes.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AuthenticatedRemoteBuildCacheConnector that = (AuthenticatedRemoteBuildCacheConnector) o;
        return authenticationType == that.authenticationType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), authenticationType);
    }

    @Override
    public String toString() {
        return "MvnBuildCacheRemoteConnector_1_2{" +
            "disabledReasonCategory=" + disabledReasonCategory +
            ", disabledReason='" + disabledReason + '\'' +
            ", storeEnabled=" + storeEnabled +
            ", url='" + url + '\'' +
            ", authenticated=" + authenticated +
            ", allowUntrustedServer=" + allowUntrustedServer +
            ", allowInsecureProtocol=" + allowInsecureProtocol +
            ", useExpectContinue=" + useExpectContinue +
            ", authenticationType=" + authenticationType +
            '}';
    }
}
