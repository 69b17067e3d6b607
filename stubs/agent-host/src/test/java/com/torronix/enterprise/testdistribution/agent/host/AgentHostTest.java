package com.torronix.enterprise.testdistribution.agent.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The worker's jobs, run through the host as its start command does.
 */
class AgentHostTest {
    @TempDir
    Path dir;

    /**
     * The host's output followed by the worker's log.
     */
    String run(String session) throws Exception {
        Path file = dir.resolve("session.properties");
        Files.writeString(file, session);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try {
            new AgentHost(new PrintStream(out, true)).run(file);
        } finally {
            System.setErr(err);
        }
        return out + "\n" + log;
    }

    @Test
    void startedWorkerWaitsForRequests() throws Exception {
        assertTrue(run("steps=").startsWith("progress: Waiting for test execution requests"));
    }

    @Test
    void commandInWrongStateIsRejected() throws Exception {
        assertTrue(run("steps=execute").contains("Received an unexpected command to execute tests remotely in the STARTED test worker state"));
    }

    @Test
    void shutdownRequestIsAnsweredWithReason() throws Exception {
        assertTrue(run("steps=shutdown\nshutdownReason=Agent update").contains("reply: ForkRejected{reason=Agent update}"));
    }

    @Test
    void stoppedWorkerTakesNoCommands() throws Exception {
        assertTrue(run("steps=stop,open").contains("open remote session in the STOPPED test worker state"));
    }
}
