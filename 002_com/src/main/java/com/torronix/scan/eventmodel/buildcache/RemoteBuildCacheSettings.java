/*
 * Groups a remote build cache URL with its disablement record and connector config, any of which
 * the constructor accepts as null. equals and hashCode delegate to RemoteBuildCacheDisablement and
 * RemoteBuildCacheConnectorConfig, so two settings objects match only when those nested objects
 * match field by field.
 */
package com.torronix.scan.eventmodel.buildcache;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Objects;

public class RemoteBuildCacheSettings {

    public final String url;

    public final RemoteBuildCacheDisablement disablement;

    public final RemoteBuildCacheConnectorConfig config;

    @JsonCreator
    public RemoteBuildCacheSettings(String url, RemoteBuildCacheDisablement disablement, RemoteBuildCacheConnectorConfig config) {
        this.url = url;
        this.disablement = disablement;
        this.config = config;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        RemoteBuildCacheSettings that = (RemoteBuildCacheSettings) o;
        // Nested objects are compared through their own equals; a null url matches only another
        // null.
        return Objects.equals(url, that.url) && Objects.equals(disablement, that.disablement) && Objects.equals(config, that.config);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, disablement, config);
    }

    @Override
    public String toString() {
        return "MvnBuildCacheRemoteConnector_2_0{" +
            "url='" + url + '\'' +
            ", enablement=" + disablement +
            ", config=" + config +
            '}';
    }
}
