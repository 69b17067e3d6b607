package com.torronix.enterprise.testdistribution.agent.host.sample;

import org.junit.jupiter.api.Test;

class SampleExits {
    @Test
    void killsTheJvm() {
        Runtime.getRuntime().halt(3);
    }
}
