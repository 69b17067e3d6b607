/*
 * Checks that store saves images from one image store and restore loads them into another, using
 * the docker script under stubs/docker placed first on PATH. env points that script at a directory
 * in the temporary home through an environment variable, so "store" and "empty" act as separate
 * image stores. docker calls the script directly to set up and inspect images, while tool runs the
 * program with a fixed Edge URL, a local cache directory, one image name, verbose output, and
 * every autodetection except Docker turned off.
 */
package com.torronix.develocity.artifactcache.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** store and restore of Docker images, with the stand-in docker (stubs/docker) on PATH. */
class DockerImagesJobsTest {

    /**
     * The path is relative to the test run's working directory, so the run must start in a
     * directory whose parent holds stubs/docker.
     */
    private static final Path STAND_IN = Path.of("../stubs/docker").toAbsolutePath().normalize();

    @TempDir
    Path home;

    private Map<String, String> env(String store) {
        // PATH lists the script's directory first and after it only /usr/bin and /bin; JAVA_HOME
        // is taken from the running JVM.
        return Map.of("PATH", STAND_IN + ":/usr/bin:/bin", "JAVA_HOME", System.getProperty("java.home"),
            "DOCKER_STANDIN_STORE", home.resolve(store).toString());
    }

    private String docker(String store, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(STAND_IN.resolve("docker").toString()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(env(store));
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit from the script fails the test immediately, with the script's output as
        // the message.
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    private ToolProcess.Result tool(Map<String, String> env, String... args) throws Exception {
        List<String> all = new ArrayList<>(List.of(args));
        // Docker is the one tool missing from the --no-autodetect list, so its detection stays on
        // in every run.
        all.addAll(List.of("--dv-edge", "http://127.0.0.1:1", "--local-cache-directory", "cache", "--image-name", "img",
            "--no-autodetect", "MAVEN,GRADLE,NPM,PIP,PLAYWRIGHT,SONAR,CYPRESS", "--disable-jfr-profiling", "--verbose"));
        return new ToolProcess(home).run(env, all.toArray(String[]::new));
    }

    private String layer(String name) throws Exception {
        // Each layer file holds its own name and a newline repeated 100 times, so layers differ by
        // name; the path is returned for docker import.
        return Files.writeString(home.resolve(name + ".tar"), (name + "\n").repeat(100)).toString();
    }

    @Test
    void storeSavesTheTaggedImagesAndRestoreLoadsThemIntoAnEmptyImageStore() throws Exception {
        // Four images are set up: app tagged 1.0 and latest, tool tagged 2, and one with no tag.
        docker("store", "import", layer("app"), "demo/app:1.0");
        docker("store", "image", "tag", "demo/app:1.0", "demo/app:latest");
        docker("store", "import", layer("tool"), "demo/tool:2");
        docker("store", "import", layer("untagged"));

        // The exclude pattern removes tool, and the log must list only app:1.0 with the docker.io
        // prefix; the skipped count of 2 is asserted, but not which references it covers.
        ToolProcess.Result stored = tool(env("store"), "store", "--docker-exclude", "*/tool:*");
        assertEquals(0, stored.exitCode(), stored.output());
        assertTrue(stored.output().contains("Docker: storing 1 image: docker.io/demo/app:1.0"), stored.output());
        assertTrue(stored.output().contains("\"storedContainerImagesCount\" : 1"), stored.output());
        assertTrue(stored.output().contains("\"skippedContainerImageReferencesCount\" : 2"), stored.output());

        // Restore uses the same local cache directory but loads into the "empty" store, which held
        // no images beforehand.
        ToolProcess.Result restored = tool(env("empty"), "restore");
        assertEquals(0, restored.exitCode(), restored.output());
        assertTrue(restored.output().contains("\"restoredContainerImagesCount\" : 1"), restored.output());
        // The exact list shows that only app:1.0 exists after restore, so the latest tag does not
        // reach the new store.
        assertEquals(List.of("demo/app:1.0"), docker("empty", "image", "ls", "--format", "{{.Repository}}:{{.Tag}}").lines().toList());
    }

    @Test
    void withoutDockerOnThePathDockerIsSkipped() throws Exception {
        // With no environment variables given, the run is expected to report that no docker
        // executable is on PATH.
        ToolProcess.Result result = tool(Map.of(), "store");
        assertTrue(result.output().contains("Autodetect (Docker): Skipped, no docker executable found on 'PATH'"), result.output());
    }
}
