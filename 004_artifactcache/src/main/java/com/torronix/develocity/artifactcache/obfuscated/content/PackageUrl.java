package com.torronix.develocity.artifactcache.obfuscated.content;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * A Package URL (purl) describing the identity of a dependency artifact within an artifact element.
 * 
 * @param type the appropriate package type, such as {@code "maven"} or {@code "oci"}
 * @param namespace the package namespace (maven group, or {@code ""}, for OCI)
 * @param name the package name (maven artifact, or OCI image name)
 * @param version the package version (maven version, or the OCI image digest)
 * @param digests the SHA-1 digests of the artifact files
 */
public record PackageUrl(String type, String namespace, String name, String version, List<Sha1Digest> digests) {

    private static final String MAVEN_TYPE = "maven";

    private static final String OCI_TYPE = "oci";

    public static final int MAX_PURL_LENGTH = 4096;

    public static final int MAX_DIGESTS = 64;

    public static final int MAX_NAMESPACE_AND_NAME_LENGTH = 1024;

    /**
     * Only lower-case letters are listed because percentEncode lower-cases its input before
     * matching.
     */
    private static final String UNRESERVED_CHARS =
        "abcdefghijklmnopqrstuvwxyz" + // alpha (lower-case suffices for our purposes)
        "0123456789" + // digit
        "-._~"; // unreserved

    /**
     * URL-safe Base64 without padding turns a 20-byte SHA-1 into exactly 27 ASCII characters.
     */
    private static final Base64.Encoder BASE64_ENCODER = Base64.getUrlEncoder().withoutPadding();

    public PackageUrl {
        // The copy makes the digest list immutable. List.copyOf also rejects null elements.
        digests = List.copyOf(digests);
    }

    public PackageUrl(String group, String artifact, String version, List<Sha1Digest> sha1s) {
        this(MAVEN_TYPE, group, artifact, version, sha1s);
    }

    public static PackageUrl ofOciDigest(String name, String digest) {
        // OCI packages have no namespace and no digests, so basePurl omits the namespace segment.
        return new PackageUrl(OCI_TYPE, "", name, digest, List.of());
    }

    /**
     * Returns the Package URL as a string, capped at {@value #MAX_PURL_LENGTH} bytes of UTF-8.
     */
    public Optional<String> toPurlString() {
        // A blank name yields no PURL at all rather than a malformed one.
        if (name.isBlank()) {
            return Optional.empty();
        }
        // The raw lower-cased UTF-8 sizes are measured before percent-encoding, so the 1024-byte
        // cap applies to the unencoded text.
        if (utf8Length(namespace.toLowerCase(Locale.ROOT)) + utf8Length(name.toLowerCase(Locale.ROOT)) > MAX_NAMESPACE_AND_NAME_LENGTH) {
            return Optional.empty();
        }
        StringBuilder sb = new StringBuilder(basePurl());
        int length = utf8Length(sb);
        // If even the base without digests exceeds 4096 bytes, the result is empty rather than
        // truncated.
        if (length > MAX_PURL_LENGTH) {
            return Optional.empty();
        }
        int i = 0;
        for (Sha1Digest digest : digests) {
            // The first digest costs 36 characters (";digests=" plus 27), and each further one
            // costs 28 (comma plus 27). 64 digests therefore add 1800.
            String suffix =
                (i == 0 ? ";digests=" : ",") + BASE64_ENCODER.encodeToString(digest.getBytes());
            // Digests beyond 64, or beyond the byte cap, are silently dropped. The PURL is still
            // returned with the ones that fit. suffix.length() equals its byte count because
            // Base64 output is ASCII.
            if (i == MAX_DIGESTS || length + suffix.length() > MAX_PURL_LENGTH) {
                break;
            }
            sb.append(suffix);
            length += suffix.length();
            i++;
        }
        return Optional.of(sb.toString());
    }

    String basePurl() {
        return "pkg:" + type
               + "/" + (namespace.isEmpty() ? "" : percentEncode(namespace) + "/")
               + percentEncode(name) + "@" + percentEncode(version);
    }

    private static int utf8Length(CharSequence sb) {
        return sb.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    // Lower-cases the value and percent-encodes every UTF-8 byte outside the unreserved characters
    private static String percentEncode(String s) {
        StringBuilder sb = new StringBuilder();
        // Encoding works per UTF-8 byte: "é" becomes "%C3%A9", ":" becomes "%3A" and "/" becomes
        // "%2F".
        byte[] bytes = s.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
        for (byte b : bytes) {
            // The mask turns a signed byte into 0–255, so bytes 0x80 and above are not negative
            // when split into hex digits.
            char c = (char) (0xFF & b);
            if (UNRESERVED_CHARS.indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%')
                    .append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                    .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            }
        }
        return sb.toString();
    }
}
