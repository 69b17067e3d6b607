package com.torronix.enterprise.testdistribution.agent.protocol;

/**
 * What the agent hands a worker: the channel to the build, a progress listener and the build
 * environment of this machine.
 */
public interface WorkerContext {
    BuildCommunicator getBuildCommunicator();

    WorkerProgressListener getProgressListener();

    BuildEnvironment getBuildEnvironment();
}
