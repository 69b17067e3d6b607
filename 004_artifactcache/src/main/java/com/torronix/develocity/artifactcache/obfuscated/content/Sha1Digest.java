package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.Optional;

/**
 * A SHA-1 digest (160&nbsp;bits); owns a private byte array and offers a defensive copy of its raw bytes ({@link #getBytes()}).
 *
 * <p>{@link #of(byte[])} and {@link #getBytes()} defensively copy; {@link #parseHex2(String)} decodes hexadecimal text.
 */
public final class Sha1Digest implements Comparable<Sha1Digest> {

    public static final int SIZE_BYTES = 20;

    private final byte[] bytes;

    private Sha1Digest(byte[] bytes) {
        // The array is stored without copying. Every caller must pass a fresh array that nothing
        // else holds.
        this.bytes = bytes;
    }

    /**
     * Creates a digest from raw bytes, defensively copying them.
     *
     * @param bytes the 20 raw bytes of a SHA-1 digest
     * @return a new {@link Sha1Digest}
     * @throws IllegalArgumentException if {@code bytes} is not {@value #SIZE_BYTES} bytes
     */
    public static Sha1Digest of(byte[] bytes) {
        if (bytes.length != SIZE_BYTES) {
            throw new IllegalArgumentException("Not a SHA-1: expected " + SIZE_BYTES + " bytes, but got " + bytes.length + '.');
        }
        // The clone keeps later changes to the caller's array from altering this digest.
        return new Sha1Digest(bytes.clone());
    }

    /**
     * Parses a 40-character hexadecimal SHA-1 string.
     *
     * @param candidate the hex digest
     * @return a {@link Sha1Digest}, or empty if {@code candidate} is not a valid SHA-1 string
     */
    public static Optional<Sha1Digest> parseHex2(String candidate) {
        String stripped = candidate.strip();
        // Surrounding whitespace is ignored, and upper- and lower-case hex are both accepted. Any
        // length other than exactly 40 yields empty.
        if (stripped.length() == SIZE_BYTES * 2 && stripped.chars().allMatch(HexFormat::isHexDigit)) {
            // parseHex returns a new array, so no extra copy is needed here.
            return Optional.of(new Sha1Digest(HexFormat.of().parseHex(stripped)));
        }
        return Optional.empty();
    }

    /**
     * A defensive copy of the raw 20 bytes of this SHA-1 digest.
     */
    public byte[] getBytes() {
        return bytes.clone();
    }

    /**
     * Renders as a lowercase 40-character hexadecimal string.
     */
    public String toHex() {
        // Output is always lower-case, so a digest parsed from "ABC…" prints as "abc…".
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * Orders by unsigned, big-endian byte comparison.
     */
    public int compareBytes(Sha1Digest other) {
        // Unsigned comparison ranks byte 0x80 above 0x7F, matching the order of the hex strings.
        return Arrays.compareUnsigned(bytes, other.bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Sha1Digest other && Arrays.equals(bytes, other.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return toHex();
    }

    @Override
    public int compareTo(Sha1Digest other) {
        // Ordering, equality and hashing are all based on the bytes, so compareTo is consistent
        // with equals.
        return compareBytes(other);
    }
}
