package com.torronix.enterprise.testdistribution.agent.host.sample;

import org.junit.jupiter.api.Test;

/**
 * Sample tests that the host's sessions run in the forked test JVM (not run by Maven).
 */
public class SamplePasses {
    @Test
    void passes() {
    }
}
