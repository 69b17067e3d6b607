package com.torronix.enterprise.testdistribution.agent.protocol;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The channel between a worker and the build it serves.
 */
public interface BuildCommunicator {
    /**
     * Sends one whole encoded message to the build.
     */
    void sendMessage(byte[] message);

    /**
     * Copies the build's file at the given client path to the local target.
     */
    void fetchFile(String clientPath, Path target) throws IOException, InterruptedException;

    /**
     * Copies the local file back to the given client path of the build.
     */
    void sendFile(Path source, String clientPath) throws IOException;
}
