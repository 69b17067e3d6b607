/*
 * Settings of a remote build cache connector, held as an authentication type plus six primitive
 * boolean flags, with no URL or disablement, which RemoteBuildCacheSettings keeps separately
 * alongside it. Unlike the Boolean fields of the connector classes, these flags cannot be null, so
 * each is always true or false. Equality, hash and text form all cover the same seven fields.
 */
package com.torronix.scan.eventmodel.buildcache;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Objects;

public class RemoteBuildCacheConnectorConfig {

    public final AuthenticationType authenticationType;
    public final boolean allowInsecureProtocol;
    public final boolean useExpectContinue;
    public final boolean storeEnabled;
    public final boolean authenticated;
    public final boolean allowUntrustedServer;
    /**
     * Among the types here, only this class records useEdgeDiscovery.
     */
    public final boolean useEdgeDiscovery;

    @JsonCreator
    public RemoteBuildCacheConnectorConfig(AuthenticationType authenticationType, boolean allowInsecureProtocol, boolean useExpectContinue, boolean storeEnabled, boolean authenticated, boolean allowUntrustedServer, boolean useEdgeDiscovery) {
        this.authenticationType = authenticationType;
        this.allowInsecureProtocol = allowInsecureProtocol;
        this.useExpectContinue = useExpectContinue;
        this.storeEnabled = storeEnabled;
        this.authenticated = authenticated;
        this.allowUntrustedServer = allowUntrustedServer;
        this.useEdgeDiscovery = useEdgeDiscovery;
    }

    @Override
    public boolean equals(Object o) {
        // With no identity shortcut, comparing an object with itself still runs every field check,
        // and they all return true.
        if (o == null || getClass() != o.getClass()) return false;
        RemoteBuildCacheConnectorConfig that = (RemoteBuildCacheConnectorConfig) o;
        // Objects.equals on primitive booleans boxes each value first; the result is the same as
        // comparing them with ==.
        return authenticationType == that.authenticationType && Objects.equals(allowInsecureProtocol, that.allowInsecureProtocol) && Objects.equals(useExpectContinue, that.useExpectContinue) && Objects.equals(storeEnabled, that.storeEnabled) && Objects.equals(authenticated, that.authenticated) && Objects.equals(allowUntrustedServer, that.allowUntrustedServer) && Objects.equals(useEdgeDiscovery, that.useEdgeDiscovery);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the booleans, so objects with identical flag sets and the same
        // authentication type hash alike.
        return Objects.hash(authenticationType, allowInsecureProtocol, useExpectContinue, storeEnabled, authenticated, allowUntrustedServer, useEdgeDiscovery);
    }

    @Override
    public String toString() {
        return "MvnBuildCacheRemoteConnectorConfig_1_0{" +
            "authenticationType=" + authenticationType +
            ", allowInsecureProtocol=" + allowInsecureProtocol +
            ", useExpectContinue=" + useExpectContinue +
            ", storeEnabled=" + storeEnabled +
            ", authenticated=" + authenticated +
            ", allowUntrustedServer=" + allowUntrustedServer +
            ", useEdgeDiscovery=" + useEdgeDiscovery +
            '}';
    }
}
