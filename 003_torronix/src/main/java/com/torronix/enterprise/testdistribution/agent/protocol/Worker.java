package com.torronix.enterprise.testdistribution.agent.protocol;

/**
 * A worker that an agent loads: it is started with a context, is handed each message from the
 * build as bytes, may be asked to shut down, and is stopped at the end.
 */
public interface Worker {
    void start(WorkerContext context);

    void handle(byte[] message);

    void initiateShutdown(String reason);

    void stop();
}
