package com.torronix.develocity.artifactcache.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tool as a user starts it: its own JVM, a home of its own, no CI variables. */
class CommandLineTest {

    @TempDir
    Path home;

    record Result(int exitCode, String output) {}

    Result run(Map<String, String> env, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.home=" + home,
            "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
            ArtifactCacheCli.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true);
        builder.environment().clear();
        builder.environment().put("PATH", "/usr/bin:/bin");
        builder.environment().putAll(env);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), output);
    }

    Result run(String... args) throws IOException, InterruptedException {
        return run(Map.of(), args);
    }

    @Test
    void helpListsTheCommandsAndTheOptionsOfEveryMixin() throws Exception {
        Result top = run("--help");
        assertEquals(0, top.exitCode(), top.output());
        assertTrue(top.output().contains("store") && top.output().contains("restore"), top.output());
        for (String command : List.of("store", "restore")) {
            Result help = run(command, "--help");
            assertEquals(0, help.exitCode(), help.output());
            // one option of each: command, server, cache, reporting and autodetection options
            for (String option : List.of("--image-name", "--gradle-home", "--dv-edge", "--timeout", "--verbose", "--autodetect")) {
                assertTrue(help.output().contains(option), command + " lacks " + option + ":\n" + help.output());
            }
        }
    }

    @Test
    void versionIsTheBuildsVersion() throws Exception {
        Result result = run("--version");
        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().strip().matches("develocity-artifact-cache \\d+\\.\\d+\\.\\d+.*"), result.output());
    }

    @Test
    void mistakesEndWithTheirMessageBeforeAnyWork() throws Exception {
        String edge = "http://127.0.0.1:1";
        Map<String, String> mistakes = Map.of(
            "No --image-name has been provided, and no CI provider has been detected", "store --dv-edge " + edge,
            "Both --dv-server and --dv-edge cannot be specified at the same time", "restore --image-name a --dv-edge " + edge + " --dv-server " + edge,
            "Unable to parse --dv-edge address: ::", "store --image-name a --dv-edge ::",
            "--timeout has to be positive but was PT0S", "restore --image-name a --dv-edge " + edge + " --timeout PT0S");
        for (var mistake : mistakes.entrySet()) {
            Result result = run(mistake.getValue().split(" "));
            assertEquals(2, result.exitCode(), result.output());
            assertTrue(result.output().contains(mistake.getKey()), result.output());
            assertTrue(!result.output().contains("Starting operation"), result.output());
        }
    }

    @Test
    void aCiProviderNamesTheImageWhenNoneIsGiven() throws Exception {
        Result result = run(Map.of("GITHUB_ACTIONS", "true", "GITHUB_REPOSITORY", "org/repo", "GITHUB_REF_NAME", "main"),
            "store", "--dv-edge", "http://127.0.0.1:1", "--local-cache-directory", "cache", "--dry-run", "--no-autodetect", "DOCKER");
        assertTrue(result.output().contains("generated image names: [org/repo~main]"), result.output());
    }
}
