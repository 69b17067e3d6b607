package com.torronix.enterprise.testdistribution.agent.host.sample;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.opentest4j.AssertionFailedError;
import org.opentest4j.FileInfo;

class SampleFails {
    @Test
    void comparesFiles() {
        String expected = Path.of("expected.txt").toAbsolutePath().toString();
        throw new AssertionFailedError("files differ", new FileInfo(expected, new byte[0]), "actual");
    }
}
