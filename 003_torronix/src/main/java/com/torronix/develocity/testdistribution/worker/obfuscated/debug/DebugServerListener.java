package com.torronix.develocity.testdistribution.worker.obfuscated.debug;

import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.PayloadMessage;

/**
 * Told about each JDWP packet the local JVM sends, the end of its connection, and errors.
 */
public interface DebugServerListener {
    void onClosed();

    void onPacket(PayloadMessage message);

    void onError(Throwable cause);
}
