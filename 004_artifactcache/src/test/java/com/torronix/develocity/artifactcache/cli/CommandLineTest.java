/*
 * Runs the tool through ToolProcess, rooted at a fresh temporary home for each test, and checks
 * its exit code and output. The tests cover the version line, option mistakes that must fail with
 * exit code 2 before any work starts, and a CI-provided image name together with the recording
 * written under the home directory.
 */
package com.torronix.develocity.artifactcache.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Version and the option mistakes the tool checks before any work. */
class CommandLineTest {

    @TempDir
    Path home;

    private ToolProcess.Result run(Map<String, String> env, String... args) throws Exception {
        return new ToolProcess(home).run(env, args);
    }

    private ToolProcess.Result run(String... args) throws Exception {
        return run(Map.of(), args);
    }

    @Test
    void versionIsTheBuildsVersion() throws Exception {
        ToolProcess.Result result = run("--version");
        assertEquals(0, result.exitCode(), result.output());
        // Only the leading three-part number is fixed; any suffix after it is allowed.
        assertTrue(result.output().strip().matches("develocity-artifact-cache \\d+\\.\\d+\\.\\d+.*"), result.output());
    }

    @Test
    void mistakesEndWithTheirMessageBeforeAnyWork() throws Exception {
        String edge = "http://127.0.0.1:1";
        // Keys are the expected messages and values are the command lines, which are later split
        // on single spaces, so no argument here may contain a space.
        Map<String, String> mistakes = Map.of(
            "No --image-name has been provided, and no CI provider has been detected", "store --dv-edge " + edge,
            "Both --dv-server and --dv-edge cannot be specified at the same time", "restore --image-name a --dv-edge " + edge + " --dv-server " + edge,
            "Unable to parse --dv-edge address: ::", "store --image-name a --dv-edge ::",
            "--timeout has to be positive but was PT0S", "restore --image-name a --dv-edge " + edge + " --timeout PT0S");
        for (var mistake : mistakes.entrySet()) {
            ToolProcess.Result result = run(mistake.getValue().split(" "));
            assertEquals(2, result.exitCode(), result.output());
            assertTrue(result.output().contains(mistake.getKey()), result.output());
            // The absence of "Starting operation" is what shows that the mistake was caught before
            // any work began.
            assertTrue(!result.output().contains("Starting operation"), result.output());
        }
    }

    @Test
    void aCiProviderNamesTheImageWhenNoneIsGivenAndTheRunIsRecorded() throws Exception {
        // The repository "org/repo" and the ref "main" are expected to form the image name
        // "org/repo~main"; Docker detection is switched off so the dry run does not depend on a
        // docker executable.
        ToolProcess.Result result = run(Map.of("GITHUB_ACTIONS", "true", "GITHUB_REPOSITORY", "org/repo", "GITHUB_REF_NAME", "main"),
            "store", "--dv-edge", "http://127.0.0.1:1", "--local-cache-directory", "cache", "--dry-run", "--no-autodetect", "DOCKER");
        assertTrue(result.output().contains("generated image names: [org/repo~main]"), result.output());
        // Files.list holds the directory open until the stream is closed, hence the try block; the
        // recording must be named "store-", then digits, then ".jfr".
        try (Stream<Path> reports = Files.list(home.resolve(".develocity/artifact-cache"))) {
            assertTrue(reports.anyMatch(file -> file.getFileName().toString().matches("store-\\d+\\.jfr")), "JFR recording");
        }
    }
}
