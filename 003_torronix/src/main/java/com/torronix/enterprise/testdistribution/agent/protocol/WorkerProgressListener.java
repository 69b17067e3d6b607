/*
 * Takes progress text as a Supplier, so the listener can build it lazily.
 */
package com.torronix.enterprise.testdistribution.agent.protocol;

import java.util.function.Supplier;

@FunctionalInterface
public interface WorkerProgressListener {
    void onWorkerProgress(Supplier<String> message);
}
