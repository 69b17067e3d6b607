package com.torronix.develocity.testdistribution.worker.obfuscated.debug;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

/**
 * A debug server listening on its address.
 */
public interface BoundDebugServer {
    InetSocketAddress address();

    /**
     * Completes once a JVM has connected and the JDWP handshake is done.
     */
    CompletableFuture<DebugConnection> acceptConnection();
}
