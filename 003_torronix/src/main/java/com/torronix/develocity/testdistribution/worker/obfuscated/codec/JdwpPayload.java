package com.torronix.develocity.testdistribution.worker.obfuscated.codec;

/**
 * One whole JDWP packet: its length, id, flags and command or error code, then its data.
 */
public final class JdwpPayload extends ProtocolPayload {
    private JdwpPayload() {
    }

    public JdwpPayload(byte[] packet) {
        super(packet);
    }
}
