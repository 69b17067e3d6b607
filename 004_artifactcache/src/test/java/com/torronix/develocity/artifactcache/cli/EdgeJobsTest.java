/*
 * Runs ArtifactCacheCli inside the test JVM through picocli against a server started from
 * StandInServer, capturing standard out and standard error together. Each test gets a fresh
 * server, which is stopped after the test. run appends the image name, a Maven repository and
 * reporting directory under the temporary directory, and flags that turn off every autodetection
 * and JFR profiling.
 */
package com.torronix.develocity.artifactcache.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.linecorp.armeria.server.Server;
import com.torronix.develocity.stubs.server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/** store and restore against the stand-in server, as the program runs them. */
class EdgeJobsTest {

    @TempDir
    Path dir;

    private Server server;
    private String url;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port; activeLocalPort then reads the port actually
        // bound, and url is built from it.
        server = StandInServer.start(new StandInServer.Settings(0, "1.2.0", false, null, 0, 0, dir.resolve("edge")));
        url = "http://127.0.0.1:" + server.activeLocalPort();
    }

    @AfterEach
    void stop() {
        // join blocks until the server has finished stopping before the next test begins.
        server.stop().join();
    }

    /** Runs the tool; gives its exit code and console output. */
    private Result run(String... args) {
        // The original streams are saved and restored in finally, so a failing run does not leave
        // System.out and System.err redirected for later tests.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // Both streams write to one auto-flushing buffer, so the captured output keeps the
            // order in which lines were written across the two.
            System.setOut(new PrintStream(output, true));
            System.setErr(new PrintStream(output, true));
            List<String> all = new ArrayList<>(List.of(args));
            all.addAll(List.of("--image-name", "edge-test", "--maven-repository", dir.resolve("m2").toString(),
                "--no-autodetect", "MAVEN,GRADLE,NPM,PIP,PLAYWRIGHT,SONAR,CYPRESS,DOCKER", "--reporting-directory", dir.resolve("reports").toString(), "--disable-jfr-profiling"));
            int exitCode = new CommandLine(new ArtifactCacheCli()).execute(all.toArray(String[]::new));
            return new Result(exitCode, output.toString());
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    private record Result(int exitCode, String output) {}

    @Test
    void storeChecksInWithTheEdgeAndEndsOnTheRefusedEntitlement() {
        Result result = run("store", "--dv-edge", url);
        // The run reaches the server and ends with exit code 1 on the untrusted sign-in token
        // message.
        assertEquals(1, result.exitCode(), result.output());
        assertTrue(result.output().contains("Sign-in Token Not Trusted"), result.output());
        assertTrue(result.output().contains("is not signed by a key this CLI"), result.output());
    }

    @Test
    void theServerNamesTheEdgeAndAPublicServerIsRefused() {
        Result discovered = run("restore", "--dv-server", url);
        // This line is printed by discover after a successful check-in, so it shows the server
        // named the Edge at its own local port.
        assertTrue(discovered.output().contains("using Edge Stand-in Edge at 127.0.0.1:" + server.activeLocalPort()), discovered.output());
        assertTrue(discovered.output().contains("Sign-in Token Not Trusted"), discovered.output());

        // A public server address must be refused with exit code 1 and its own message.
        Result refused = run("store", "--dv-server", "https://192.0.2.1");
        assertEquals(1, refused.exitCode(), refused.output());
        assertTrue(refused.output().contains("Checking in with a public Develocity server is unsupported"), refused.output());
    }
}
