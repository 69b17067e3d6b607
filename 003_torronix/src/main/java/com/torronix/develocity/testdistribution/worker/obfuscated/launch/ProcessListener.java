package com.torronix.develocity.testdistribution.worker.obfuscated.launch;

/**
 * Notifies interested parties about the lifecycle of a child process.
 */
public interface ProcessListener {
    /**
     * Called after a forked process has been started.
     */
    void onStart();

    /**
     * Called when a session is being closed, before its forked process is shut down.
     */
    void onStop();

    /**
     * Listener implementation that does nothing.
     */
    ProcessListener NOOP = new ProcessListener() {
        // Holds no state, so the single shared instance can be given to any number of sessions.
        @Override
        public void onStart() {
            // No-op
        }

        @Override
        public void onStop() {
            // No-op
        }
    };
}
