/*
 * Holds the key and optional trust factories loaded for one mTLS scope and turns them into TLS
 * SSLContexts. Each call to sslContext or trustAllSslContext builds a new context. The first
 * checks the server against the configured CA or the platform default; the second presents the
 * client identity but accepts any server certificate. The scope decides whether the context
 * applies to the build cache, the server, or both.
 */
package com.torronix.scan.agent.mtls;

import edu.umd.cs.findbugs.annotations.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MtlsSslContext {
    @Nullable
    public final TrustManagerFactory trustManagerFactory;
    public final KeyManagerFactory keyManagerFactory;
    private final MtlsScope scope;

    MtlsSslContext(MtlsScope scope, KeyManagerFactory kmf, @Nullable TrustManagerFactory tmf) {
        this.scope = scope;
        this.keyManagerFactory = kmf;
        this.trustManagerFactory = tmf;
    }

    /**
     * When no CA was configured, null trust managers make SSLContext.init use the installed
     * default trust managers.
     */
    public SSLContext sslContext() {
        return trustManagerFactory == null
            ? buildSslContext(null)
            : buildSslContext(trustManagerFactory.getTrustManagers());
    }

    public SSLContext trustAllSslContext() {
        return buildSslContext(trustAllManagers());
    }

    private SSLContext buildSslContext(TrustManager[] trustManagers) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Every context presents the same client key managers; a null SecureRandom lets the
            // platform choose its default.
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);
            return sslContext;
        } catch (Exception e) {
            // Any failure to create or initialise the context is rethrown unchecked, so callers
            // need no checked-exception handling.
            throw new RuntimeException("Failed to build SSL Context", e);
        }
    }

    /**
     * True for the combined DEVELOCITY scope and for the build-cache scope, false for the
     * server-only scope.
     */
    public boolean coversBuildCache() {
        return scope == MtlsScope.DEVELOCITY || scope == MtlsScope.DEVELOCITY_BUILD_CACHE;
    }

    public boolean coversServer() {
        return scope == MtlsScope.DEVELOCITY || scope == MtlsScope.DEVELOCITY_SERVER;
    }

    /**
     * Both check methods return without throwing, so every client and server chain is accepted;
     * getAcceptedIssuers returns null and not an empty array.
     */
    @SuppressFBWarnings(value = "SECWTM", justification = "All trusting manager for an untrusted context")
    private static TrustManager[] trustAllManagers() {
        return new TrustManager[] {
            new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] xcs, String string) {}

                public void checkServerTrusted(X509Certificate[] xcs, String string) {}

                @SuppressFBWarnings("NP_NONNULL_RETURN_VIOLATION")
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            }
        };
    }
}
