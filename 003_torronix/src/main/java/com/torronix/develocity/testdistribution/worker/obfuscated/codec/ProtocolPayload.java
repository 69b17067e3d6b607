/*
 * Holds a byte array privately, cloning it on the way in and on the way out so no caller can
 * change the stored bytes.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.codec;

import java.util.Arrays;

/**
 * Raw bytes of another protocol, carried unchanged inside a message.
 */
public class ProtocolPayload {
    private final byte[] bytes;

    ProtocolPayload() {
        // Gives an empty payload, so bytes is never null and equals, hashCode and toString need no
        // null case.
        this(new byte[0]);
    }

    public ProtocolPayload(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        // Comparing getClass keeps a JdwpPayload from equalling a plain ProtocolPayload that has
        // the same bytes.
        return o != null && o.getClass() == getClass() && Arrays.equals(bytes, ((ProtocolPayload) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        // Only the byte count is printed, so the raw bytes never appear in the text.
        return getClass().getSimpleName() + "{" + bytes.length + " bytes}";
    }
}
