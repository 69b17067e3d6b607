/*
 * Describes the remote build cache's settings as a value nested inside the configuration event.
 * The constructor takes a java.net.URL but stores only its text, and it accepts null for every
 * argument, so a disabled connector can leave all its settings null. Equality covers all nine
 * fields, comparing the two enums by identity and the rest through Objects.equals.
 */
package com.torronix.scan.eventmodel.sbt.buildcache;

import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.net.URL;
import java.util.Objects;

/**
 * A disabled connector has only the reason fields set; an enabled one has them null.
 */
@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "1.0"
)
public class SbtBuildCacheRemoteConnector_1_0 {
    public final SbtBuildCacheDisabledReasonCategory_1 disabledReasonCategory;
    public final String disabledReasonMessage;
    /**
     * Boxed so that a disabled connector can leave it null, as with the Boolean flags below.
     */
    public final Boolean storeEnabled;
    /**
     * Kept as text: URL.equals and hashCode would resolve the host.
     */
    public final String url;
    public final SbtBuildCacheRemoteAuthenticationType_1 authenticationType;
    public final Boolean allowUntrustedServer;
    public final Boolean allowInsecureProtocol;
    public final Boolean useExpectContinue;
    /**
     * Whether the url was found by edge discovery rather than configured.
     */
    public final Boolean edgeDiscovery;

    /**
     * Nine nullable arguments, four of them Boolean in a row, so swapped flags still compile;
     * match the arguments by position.
     */
    public SbtBuildCacheRemoteConnector_1_0(SbtBuildCacheDisabledReasonCategory_1 disabledReasonCategory, String disabledReasonMessage, Boolean storeEnabled, URL url, SbtBuildCacheRemoteAuthenticationType_1 authenticationType, Boolean allowUntrustedServer, Boolean allowInsecureProtocol, Boolean useExpectContinue, Boolean edgeDiscovery) {
        this.disabledReasonCategory = disabledReasonCategory;
        this.disabledReasonMessage = disabledReasonMessage;
        this.storeEnabled = storeEnabled;
        // A null URL stays null. Otherwise the stored text is exactly what URL.toString returns,
        // with no normalising, so two URLs that differ only by an explicit default port compare
        // unequal.
        this.url = url == null ? null : url.toString();
        this.authenticationType = authenticationType;
        this.allowUntrustedServer = allowUntrustedServer;
        this.allowInsecureProtocol = allowInsecureProtocol;
        this.useExpectContinue = useExpectContinue;
        this.edgeDiscovery = edgeDiscovery;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtBuildCacheRemoteConnector_1_0 that = (SbtBuildCacheRemoteConnector_1_0) o;
        // Both enums use ==, which also treats two nulls as equal and so matches Objects.equals
        // for the other fields.
        return disabledReasonCategory == that.disabledReasonCategory &&
                Objects.equals(disabledReasonMessage, that.disabledReasonMessage) &&
                Objects.equals(storeEnabled, that.storeEnabled) &&
                Objects.equals(url, that.url) &&
                authenticationType == that.authenticationType &&
                Objects.equals(allowUntrustedServer, that.allowUntrustedServer) &&
                Objects.equals(allowInsecureProtocol, that.allowInsecureProtocol) &&
                Objects.equals(useExpectContinue, that.useExpectContinue) &&
                Objects.equals(edgeDiscovery, that.edgeDiscovery);
    }

    @Override
    public int hashCode() {
        return Objects.hash(disabledReasonCategory, disabledReasonMessage, storeEnabled, url, authenticationType, allowUntrustedServer, allowInsecureProtocol, useExpectContinue, edgeDiscovery);
    }

    @Override
    public String toString() {
        // The url is quoted like the message even though it arrived as a URL; a null url prints as
        // null inside quotes.
        return "SbtBuildCacheRemoteConnector_1_0{" +
                "disabledReasonCategory=" + disabledReasonCategory +
                ", disabledReasonMessage='" + disabledReasonMessage + '\'' +
                ", storeEnabled=" + storeEnabled +
                ", url='" + url + '\'' +
                ", authenticationType=" + authenticationType +
                ", allowUntrustedServer=" + allowUntrustedServer +
                ", allowInsecureProtocol=" + allowInsecureProtocol +
                ", useExpectContinue=" + useExpectContinue +
                ", edgeDiscovery=" + edgeDiscovery +
                '}';
    }
}
