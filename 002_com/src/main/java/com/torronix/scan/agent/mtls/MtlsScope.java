/*
 * Names three mTLS configuration scopes and, from each scope's prefix, derives the system property
 * and environment variable names for client certificate, client key, key password and CA
 * certificate. Each setting is read fresh on every call. A non-empty system property wins over the
 * environment variable.
 */
package com.torronix.scan.agent.mtls;

import com.torronix.enterprise.common.util.Strings;

import java.util.Locale;
import java.util.Optional;

public enum MtlsScope {
    DEVELOCITY("develocity"),
    DEVELOCITY_SERVER("develocity.server"),
    DEVELOCITY_BUILD_CACHE("develocity.buildCache");

    private final String clientCertProperty;
    private final String clientCertEnv;
    private final String clientKeyProperty;
    private final String clientKeyEnv;
    private final String keyPasswordProperty;
    private final String keyPasswordEnv;
    private final String caCertProperty;
    private final String caCertEnv;

    MtlsScope(String propertiesPrefix) {
        // The environment prefix is the upper-cased property prefix with dots turned into
        // underscores. Upper-casing inserts no word breaks, so "x.buildCache" gives property
        // "x.buildCache.mtls.clientCert" and variable "X_BUILDCACHE_MTLS_CLIENT_CERT".
        String prefix = propertiesPrefix.toUpperCase(Locale.ROOT).replace('.', '_');
        this.clientCertProperty = propertiesPrefix + ".mtls.clientCert";
        this.clientCertEnv = prefix + "_MTLS_CLIENT_CERT";
        this.clientKeyProperty = propertiesPrefix + ".mtls.clientKey";
        this.clientKeyEnv = prefix + "_MTLS_CLIENT_KEY";
        this.keyPasswordProperty = propertiesPrefix + ".mtls.clientKeyPassword";
        this.keyPasswordEnv = prefix + "_MTLS_CLIENT_KEY_PASSWORD";
        this.caCertProperty = propertiesPrefix + ".mtls.clientCaCert";
        this.caCertEnv = prefix + "_MTLS_CLIENT_CA_CERT";
    }

    Optional<String> clientCert() {
        return readSetting(clientCertProperty, clientCertEnv);
    }

    Optional<String> clientKey() {
        return readSetting(clientKeyProperty, clientKeyEnv);
    }

    Optional<String> keyPassword() {
        return readSetting(keyPasswordProperty, keyPasswordEnv);
    }

    Optional<String> caCert() {
        return readSetting(caCertProperty, caCertEnv);
    }

    /**
     * An empty property counts as unset and falls through to the environment; an empty or missing
     * variable gives an empty Optional.
     */
    private static Optional<String> readSetting(String property, String envVariable) {
        Optional<String> propertyValue = Optional.ofNullable(System.getProperty(property)).filter(Strings::isNotNullOrEmpty);
        if (propertyValue.isPresent()) {
            return propertyValue;
        }

        return Optional.ofNullable(System.getenv(envVariable)).filter(Strings::isNotNullOrEmpty);
    }
}
