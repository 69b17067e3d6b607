package com.torronix.enterprise.testdistribution.agent.host.sample;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SamplePrints {
    @Test
    void printsAndWrites() throws Exception {
        System.out.println("hello from the test JVM");
        System.err.print("no line end");
        Files.createDirectories(Path.of("out"));
        Files.writeString(Path.of("out", "report.txt"), "report");
    }
}
