package com.torronix.develocity.testdistribution.worker.obfuscated.debug;

import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.PayloadMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * The JDWP connection of the local JVM; packets from the remote debugger are written to it.
 */
public final class DebugConnection {
    private final OutputStream output;

    DebugConnection(OutputStream output) {
        this.output = output;
    }

    public synchronized void sendJdwpPacket(PayloadMessage message) {
        try {
            output.write(message.getPayload().getBytes());
            output.flush();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to send JDWP packet to local JVM", e);
        }
    }
}
