/*
 * Remote build cache connector record that adds two Boolean flags, insecure-protocol permission
 * and expect-continue use, to the base remote connector fields. Each of equals, hashCode and
 * toString first relies on or repeats the base fields and then folds in the two new ones.
 * AuthenticatedRemoteBuildCacheConnector extends this class in the same way.
 */
package com.torronix.scan.eventmodel.buildcache;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Objects;

public class ExtendedRemoteBuildCacheConnector extends RemoteBuildCacheConnector {

    public final Boolean allowInsecureProtocol;

    public final Boolean useExpectContinue;

    @JsonCreator
    public ExtendedRemoteBuildCacheConnector(DisabledReasonCategory disabledReasonCategory, String disabledReason, Boolean storeEnabled, String url, Boolean authenticated, Boolean allowUntrustedServer, Boolean allowInsecureProtocol, Boolean useExpectContinue) {
        super(disabledReasonCategory, disabledReason, storeEnabled, url, authenticated, allowUntrustedServer);
        this.allowInsecureProtocol = allowInsecureProtocol;
        this.useExpectContinue = useExpectContinue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // super.equals repeats the class check and compares the six base fields; since both
        // objects already share a runtime class, only a field difference can make it fail.
        if (!super.equals(o)) return false;
        ExtendedRemoteBuildCacheConnector that = (ExtendedRemoteBuildCacheConnector) o;
        // Objects.equals counts two null flags as equal, but null and FALSE as different.
        return Objects.equals(allowInsecureProtocol, that.allowInsecureProtocol) && Objects.equals(useExpectContinue, that.useExpectContinue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), allowInsecureProtocol, useExpectContinue);
    }

    @Override
    public String toString() {
        return "MvnBuildCacheRemoteConnector_1_1{" +
            "disabledReasonCategory=" + disabledReasonCategory +
            ", disabledReason='" + disabledReason + '\'' +
            ", storeEnabled=" + storeEnabled +
            ", url='" + url + '\'' +
            ", authenticated=" + authenticated +
            ", allowUntrustedServer=" + allowUntrustedServer +
            ", allowInsecureProtocol=" + allowInsecureProtocol +
            ", useExpectContinue=" + useExpectContinue +
            '}';
    }
}
