package com.torronix.develocity.artifactcache.obfuscated.events;

import java.util.function.Supplier;

/**
 * Names the steps of a command. The steps run in the calling thread; their timing is kept in the
 * command's recording through the events that the steps commit, so a step adds nothing of its own.
 */
public final class Tracing {

    public static <T> T call(String stepName, Supplier<T> step) {
        return step.get();
    }

    public static void run(String stepName, Runnable step) {
        step.run();
    }

    private Tracing() {}
}
