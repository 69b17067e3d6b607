package com.torronix.enterprise.testdistribution.agent.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.enterprise.testdistribution.agent.host.sample.SamplePasses;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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

    /**
     * A session on the sample tests, copied into a workspace root, with the JUnit jars beside it.
     */
    String runTests(String tests, String more) throws Exception {
        Path classes = Path.of(SamplePasses.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String samples = SamplePasses.class.getPackageName().replace('.', '/');
        Path target = Files.createDirectories(dir.resolve("project/classes").resolve(samples));
        try (Stream<Path> files = Files.list(classes.resolve(samples))) {
            for (Path file : files.toList()) {
                Files.copy(file, target.resolve(file.getFileName()));
            }
        }
        List<String> classpath = Stream.of("org.junit.jupiter.api.Test", "org.junit.jupiter.engine.JupiterTestEngine",
                "org.junit.platform.engine.TestEngine", "org.junit.platform.commons.util.ReflectionUtils",
                "org.opentest4j.AssertionFailedError", "org.apiguardian.api.API")
            .map(name -> codeSource(name)).collect(Collectors.toList());
        classpath.add(0, "project/classes");
        String prefix = SamplePasses.class.getPackageName() + ".";
        return run("root.project=project\noutputs=project/out\nclasspath=" + String.join(java.io.File.pathSeparator, classpath)
            + "\ntests=" + Stream.of(tests.split(",")).map(test -> prefix + test).collect(Collectors.joining(",")) + "\n" + more);
    }

    static String codeSource(String className) {
        try {
            return Path.of(Class.forName(className).getProtectionDomain().getCodeSource().getLocation().toURI()).toString()
                .replace("\\", "/");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void sessionOpens() throws Exception {
        assertTrue(run("steps=open").contains("reply: DisposeCommand{}"));
    }

    @Test
    void sessionFailsOnJavaVersionTheAgentLacks() throws Exception {
        assertTrue(run("steps=open\njavaVersion=8").contains(
            "reply: SessionFailed{failure=FailureDetails{throwable=java.lang.IllegalArgumentException: No Java 1.8 installation on this agent"));
    }

    @Test
    void partitionRunsInForkedJvm() throws Exception {
        String output = runTests("SamplePasses,SampleFails,SamplePrints", "steps=open,execute");
        assertEquals(3, output.lines().filter(line -> line.contains("type=TEST")).count());
        assertEquals(3, output.lines().filter(line -> line.contains("TestResultEvent") && line.contains("[method:")).count());
        assertTrue(output.contains("destination=STD_OUT, message=hello from the test JVM"));
        assertTrue(output.contains("destination=STD_ERR, message=no line end}"));
        assertTrue(output.contains("fileValue=FileValue{path=" + dir.resolve("project/expected.txt") + "}"));
        assertTrue(output.contains("reply: AllTestsCompleted{isPassed=false, retries=0}"));
    }

    @Test
    void partitionFailsWhenJvmDies() throws Exception {
        assertTrue(runTests("SampleExits", "steps=open,execute").contains(
            "reply: TestFailure{failure=FailureDetails{throwable=java.lang.RuntimeException: Failure during test execution: Forked test JVM terminated unexpectedly with exit value 3"));
    }

    @Test
    void closeReleasesOutputsAndNextSessionReusesWorkspace() throws Exception {
        String output = runTests("SamplePrints", "steps=open,execute,close,open,close");
        assertTrue(output.contains("output: " + dir.resolve("project/out/report.txt")));
        assertEquals("report", Files.readString(dir.resolve("project/out/report.txt")));
        assertEquals(2, output.lines().filter(line -> line.equals("reply: ShutdownCommand{}")).count());
        assertEquals(1, output.lines().filter(line -> line.startsWith("progress: Transferring 4 files")).count());
    }

    @Test
    void debuggerTalksToSuspendedJvmUntilItEndsTheRelay() throws Exception {
        String output = runTests("SamplePasses", "steps=open,execute\njvmArgs=-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=5005");
        List<Integer> order = Stream.of("reply: StopCommand{}", "debugger: reply id=1 error=0", "reply: ReadyCommand{}", "reply: DisposeCommand{}",
            "reply: AllTestsCompleted{isPassed=true").map(output::indexOf).toList();
        assertTrue(order.get(0) >= 0 && order.equals(order.stream().sorted().toList()), output);
    }

    @Test
    void jdwpLaunchOptionIsRejected() throws Exception {
        assertTrue(run("steps=open\njvmArgs=-agentlib:jdwp=transport=dt_socket,launch=x").contains("The 'launch' option is not supported"));
    }
}
