// Stand-in written for this project (no registry serves this library): an immutable hash value, shown as lowercase hex.
package org.gradle.internal.hash;

import java.util.Arrays;
import java.util.HexFormat;

public final class HashCode {
    private static final HexFormat HEX = HexFormat.of();

    private final byte[] bytes;

    private HashCode(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Takes any length here, unlike Gradle, which throws below 4 or above 255 bytes.
     */
    public static HashCode fromBytes(byte[] bytes) {
        return new HashCode(bytes.clone());
    }

    public static HashCode fromString(String hex) {
        return new HashCode(HEX.parseHex(hex));
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HashCode that && Arrays.equals(bytes, that.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return HEX.formatHex(bytes);
    }
}
