/*
 * Builds mTLS key and trust material from PEM files named in settings for three scopes. A client
 * certificate chain and a PKCS#8 private key, plain or password-encrypted, go into an in-memory
 * PKCS12 key store under a fixed internal password. A key manager factory is built from that
 * store. An optional CA bundle becomes a trust manager factory. A scope with no settings or
 * missing files is skipped quietly. Once both files exist, any parse or crypto failure stops
 * loading with a RuntimeException.
 */
package com.torronix.scan.agent.mtls;

import com.torronix.enterprise.common.util.Strings;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

@SuppressFBWarnings("PATH_TRAVERSAL_IN")
public final class MtlsLoader {
    /**
     * The same password protects the key entry in loadKeyStore and unlocks it in kmf.init; if the
     * two differed, the key manager could not recover the key.
     */
    @SuppressFBWarnings(value = "SECHCP", justification = "Transient password for in-memory keystore")
    static final char[] transientPassword = "internal_transient_password".toCharArray();

    private static final Pattern beginMarker = Pattern.compile("-----BEGIN [A-Z ]+-----");
    private static final Pattern endMarker = Pattern.compile("-----END [A-Z ]+-----");
    private static final Pattern whitespace = Pattern.compile("\\s+");

    /**
     * The combined DEVELOCITY scope, when present, is the only result and the two narrower scopes
     * are not read at all. Otherwise the server and build-cache scopes each add an entry if
     * configured, so the list holds zero, one or two contexts.
     */
    public static List<MtlsSslContext> loadAll() {
        List<MtlsSslContext> configs = new ArrayList<>();

        Optional<MtlsSslContext> develocityConfig = loadScope(MtlsScope.DEVELOCITY);
        develocityConfig.ifPresent(configs::add);
        if (configs.isEmpty()) {
            loadScope(MtlsScope.DEVELOCITY_SERVER).ifPresent(configs::add);
            loadScope(MtlsScope.DEVELOCITY_BUILD_CACHE).ifPresent(configs::add);
        }
        return configs;
    }

    private static Optional<MtlsSslContext> loadScope(MtlsScope scope) {
        String clientCertPath = scope.clientCert().orElse(null);
        String clientKeyPath = scope.clientKey().orElse(null);
        String keyPass = scope.keyPassword().orElse(null);

        String caCertPath = scope.caCert().orElse(null);

        // A missing or empty certificate or key setting means mTLS is off for this scope, not an
        // error; the password and CA are optional.
        if (Strings.isNullOrEmpty(clientCertPath) || Strings.isNullOrEmpty(clientKeyPath)) {
            return Optional.empty();
        }

        Path certFile = Paths.get(clientCertPath);
        Path keyFile = Paths.get(clientKeyPath);

        // Files that do not exist are also treated as not configured, and no exception is raised.
        if (!Files.exists(certFile) || !Files.exists(keyFile)) {
            return Optional.empty();
        }

        try {
            KeyStore keyStore = loadKeyStore(certFile, keyFile, keyPass);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, transientPassword);

            // A null trust manager factory, whether no CA is set or the CA file is missing, leads
            // MtlsSslContext to fall back to the platform's default trust.
            TrustManagerFactory tmf = null;
            if (Strings.isNotNullOrEmpty(caCertPath)) {
                tmf = loadTrustManagerFactory(Paths.get(caCertPath));
            }

            return Optional.of(new MtlsSslContext(scope, kmf, tmf));

        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize mTLS from configured files.", e);
        }
    }

    static KeyStore loadKeyStore(Path certFile, Path keyFile, String keyPass) throws Exception {
        PrivateKey pk = readPrivateKey(keyFile, keyPass);
        Certificate[] chain = readCertificates(certFile);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with null initialises an empty in-memory store; without this step setKeyEntry
        // would throw because the store is not initialised.
        ks.load(null, null);

        // The whole file's certificates become the chain for the single "mtls-identity" entry, in
        // file order.
        ks.setKeyEntry("mtls-identity", pk, transientPassword, chain);
        return ks;
    }

    private static TrustManagerFactory loadTrustManagerFactory(Path caCertFile) throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        if (!Files.exists(caCertFile)) {
            return null;
        }

        try (InputStream caInput = Files.newInputStream(caCertFile)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            int index = 0;
            for (Certificate ca : cf.generateCertificates(caInput)) {
                // Each CA in the bundle gets its own alias, "trusted-server-ca-0", "-1" and so on,
                // so every certificate in the file is trusted.
                keyStore.setCertificateEntry("trusted-server-ca-" + index++, ca);
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            return tmf;
        }
    }

    private static PrivateKey readPrivateKey(Path keyFile, String password) throws IOException {
        String keyFileContent = new String(Files.readAllBytes(keyFile), StandardCharsets.UTF_8);

        // Strips every BEGIN/END marker and all whitespace, then Base64-decodes what remains. The
        // decode runs before the try, so bad Base64 surfaces as IllegalArgumentException and not
        // as IOException.
        String keyPEM = beginMarker.matcher(keyFileContent).replaceAll("");
        keyPEM = endMarker.matcher(keyPEM).replaceAll("");
        keyPEM = whitespace.matcher(keyPEM).replaceAll("");

        byte[] decoded = Base64.getDecoder().decode(keyPEM);

        try {
            // the PEM markers of the original file tell the key type
            if (keyFileContent.contains("ENCRYPTED PRIVATE KEY")) {
                if (password == null) {
                    // This runs inside the try, so the catch below rewraps it in the PKCS#8 parse
                    // error, and the password message becomes the cause.
                    throw new IOException("Encrypted key (" + keyFile.getFileName() + ") requires a password.");
                }

                EncryptedPrivateKeyInfo encryptPrivateKeyInfo = new EncryptedPrivateKeyInfo(decoded);
                // The secret key factory is chosen by the algorithm named in the encrypted key
                // info, and the decrypted result is a PKCS#8 spec handled like a plain key.
                SecretKeyFactory secretFactory = SecretKeyFactory.getInstance(encryptPrivateKeyInfo.getAlgName());

                PBEKeySpec pbeSpec = new PBEKeySpec(password.toCharArray());
                SecretKey secret = secretFactory.generateSecret(pbeSpec);

                return parsePkcs8Key(encryptPrivateKeyInfo.getKeySpec(secret));
            }
            if (keyFileContent.contains("PRIVATE KEY")) {
                return parsePkcs8Key(new PKCS8EncodedKeySpec(decoded));
            }
        } catch (Exception e) {
            throw new IOException("Failed to parse Private Key. Ensure it is in PKCS#8 format.", e);
        }
        // Reached only when the content contains no "PRIVATE KEY" marker text at all.
        throw new IOException("Unknown key format in: " + keyFile);
    }

    /**
     * Tries RSA first and retries as EC only on InvalidKeySpecException; a key of any other type
     * fails with the EC factory's exception.
     */
    private static PrivateKey parsePkcs8Key(PKCS8EncodedKeySpec keySpec) throws Exception {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            return factory.generatePrivate(keySpec);
        } catch (InvalidKeySpecException e) {
            KeyFactory factory = KeyFactory.getInstance("EC");
            return factory.generatePrivate(keySpec);
        }
    }

    private static Certificate[] readCertificates(Path certFile) throws Exception {
        try (InputStream is = Files.newInputStream(certFile)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return cf.generateCertificates(is).toArray(new Certificate[0]);
        }
    }
}
