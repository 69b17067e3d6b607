/*
 * Runs the CLI's store and restore commands as child processes against Gradle and Maven homes
 * under a temporary directory, using a local cache directory. It checks console output, written
 * files and restored content. Each fixture file holds its own relative path, so a restored copy
 * can be checked just by reading it back.
 */
package com.torronix.develocity.artifactcache.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.hash.Hashing;

import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** store and restore of Gradle and Maven homes through a local cache directory. */
class LocalCacheJobsTest {

    /**
     * Three files sit under Gradle home g and three under Maven home m2. The last, a SNAPSHOT jar,
     * is left out by default, so restore checks cover only the first five.
     */
    private static final List<String> FILES = List.of(
        "g/caches/modules-2/files-2.1/org.example/lib/1.0/abc123/lib-1.0.jar",
        "g/caches/modules-2/metadata-2.106/descriptors/lib.bin",
        "g/wrapper/dists/gradle-8.5-bin/x/gradle.zip",
        "m2/repository/org/example/lib/1.0/lib-1.0.jar",
        "m2/repository/org/example/lib/1.0/lib-1.0.pom",
        "m2/repository/org/example/lib/2.0-SNAPSHOT/lib-2.0-SNAPSHOT.jar");

    /**
     * The directory is fresh for each test. ToolProcess also makes it user.home and the working
     * directory, so relative options such as cache and g resolve inside it.
     */
    @TempDir
    Path home;

    @BeforeEach
    void homes() throws Exception {
        for (String file : FILES) {
            Files.createDirectories(home.resolve(file).getParent());
            Files.writeString(home.resolve(file), file);
        }
    }

    /**
     * The command goes first, then the fixed options: local cache directory cache (so stored
     * archives land in home/cache), autodetection off for every listed kind, and JFR profiling
     * off. Extra args follow. A nonzero exit fails the test with the full CLI output as its
     * message.
     */
    private ToolProcess.Result tool(Map<String, String> env, String command, String... args) throws Exception {
        List<String> all = new ArrayList<>(List.of(command, "--dv-edge", "http://127.0.0.1:1", "--local-cache-directory", "cache",
            "--no-autodetect", "MAVEN,GRADLE,NPM,PIP,PLAYWRIGHT,SONAR,CYPRESS,DOCKER", "--disable-jfr-profiling"));
        all.addAll(List.of(args));
        ToolProcess.Result result = new ToolProcess(home).run(env, all.toArray(String[]::new));
        assertEquals(0, result.exitCode(), result.output());
        return result;
    }

    private ToolProcess.Result tool(String command, String... args) throws Exception {
        return tool(Map.of(), command, args);
    }

    @Test
    void restoreIntoEmptyHomesBringsBackWhatStoreStored() throws Exception {
        // Four entries are expected, reported both in the summary line and in the JSON metrics.
        ToolProcess.Result store = tool("store", "--image-name", "img", "--gradle-home", "g", "--maven-home", "m2");
        assertTrue(store.output().contains("4 entries were successfully stored"), store.output());
        assertTrue(store.output().contains("\"storedArtifactsCount\" : 4"), store.output());

        ToolProcess.Result restore = tool("restore", "--image-name", "img", "--gradle-home", "g2", "--maven-home", "m22", "--cache-metrics-file", "out/metrics.json");
        assertTrue(restore.output().contains("4 entries were successfully restored"), restore.output());
        for (String file : FILES.subList(0, 5)) {
            // Only the leading home directory is rewritten, e.g. g/wrapper/dists/... becomes
            // g2/wrapper/dists/..., which is where the restore wrote the file.
            Path restored = home.resolve(file.replaceFirst("^g/", "g2/").replaceFirst("^m2/", "m22/"));
            assertEquals(file, Files.readString(restored));
        }
        assertFalse(Files.exists(home.resolve("m22/repository/org/example/lib/2.0-SNAPSHOT")), "SNAPSHOTs are left out by default");
        assertTrue(Files.readString(home.resolve("out/metrics.json")).contains("\"restoredArtifactsCount\" : 4"));
        // The properties form escapes the space in the key as backslash-space.
        assertTrue(Files.readString(home.resolve("g2/.develocity/artifact-cache/restore/metrics.properties")).contains("Restored\\ artifacts=4"));
        assertTrue(Files.exists(home.resolve("g2/init.d/develocity-inject-restore-metrics.gradle")));
        // The record names the host of the --dv-edge option as its location.
        String record = Files.readString(home.resolve("g2/.develocity/artifact-cache/restore/restore-record.json"));
        assertTrue(record.contains("\"locationName\":\"127.0.0.1\"") && record.contains("\"entries\":["), record);
        assertTrue(Files.readString(home.resolve("m22/.develocity/custom-user-data/DevelocityInjectRestoreMetrics.groovy"))
            .contains(home.resolve("m22") + "/.develocity/artifact-cache/restore/metrics.properties"));

        // A second restore into the now filled homes skips all four entries.
        ToolProcess.Result again = tool("restore", "--image-name", "img", "--gradle-home", "g2", "--maven-home", "m22");
        assertTrue(again.output().contains("4 entries were skipped"), again.output());
    }

    @Test
    void dryRunsOnlyCount() throws Exception {
        // A dry run counts four entries but stores nothing. Files.list throws on a missing
        // directory, so cache/store must still be created.
        ToolProcess.Result store = tool("store", "--dry-run", "--image-name", "img", "--gradle-home", "g", "--maven-home", "m2");
        assertTrue(store.output().contains("entries for upload discovered: 4"), store.output());
        try (Stream<Path> stored = Files.list(home.resolve("cache/store"))) {
            assertEquals(0, stored.count());
        }

        tool("store", "--image-name", "img", "--gradle-home", "g", "--maven-home", "m2");
        ToolProcess.Result restore = tool("restore", "--dry-run", "--image-name", "img", "--gradle-home", "g2", "--maven-home", "m22");
        assertTrue(restore.output().contains("artifacts to download: 4"), restore.output());
        assertFalse(Files.exists(home.resolve("g2")));
    }

    @Test
    void anImageNeverStoredIsNotFound() throws Exception {
        ToolProcess.Result restore = tool("restore", "--image-name", "never", "--gradle-home", "g2");
        assertTrue(restore.output().contains("1 image was not found"), restore.output());
        assertFalse(Files.exists(home.resolve("g2/caches")));
    }

    @Test
    void typesPastTheirGenerationLimitAreRefreshedNotRestored() throws Exception {
        // The image is stored twice, then restored with --refresh-every-generation 1. Module
        // metadata is refreshed and left out, while module files are still restored.
        tool("store", "--image-name", "img", "--gradle-home", "g");
        tool("store", "--image-name", "img", "--gradle-home", "g");
        ToolProcess.Result restore = tool("restore", "--image-name", "img", "--gradle-home", "g2", "--refresh-every-generation", "1");
        assertTrue(restore.output().contains("Refreshing gradle-modules-metadata content"), restore.output());
        assertFalse(Files.exists(home.resolve("g2/caches/modules-2/metadata-2.106")));
        assertTrue(Files.exists(home.resolve("g2/caches/modules-2/files-2.1/org.example/lib/1.0/abc123/lib-1.0.jar")));
    }

    @Test
    void storeSelectsGradleTypesByMaskAndSnapshotsOnlyWithAJournal() throws Exception {
        // The variable holds an underscore-separated binary mask of Gradle content types; with
        // this value one entry is discovered from g.
        ToolProcess.Result modulesOnly = tool(Map.of("DEVELOCITY_ARTIFACT_CACHE_INCLUDE_GRADLE_CONTENT", "0b10_0000_0000"),
            "store", "--dry-run", "--image-name", "img", "--gradle-home", "g");
        assertTrue(modulesOnly.output().contains("entries for upload discovered: 1"), modulesOnly.output());

        ToolProcess.Result noJournal = tool("store", "--dry-run", "--image-name", "img", "--maven-home", "m2", "--include-snapshot-dependencies");
        assertTrue(noJournal.output().contains("SNAPSHOT dependencies are not stored"), noJournal.output());
        assertTrue(noJournal.output().contains("entries for upload discovered: 1"), noJournal.output());

        // DataOutputStream writes each 64-bit FarmHash fingerprint as eight big-endian bytes. The
        // hashed strings are absolute paths under home.
        Path journal = home.resolve("m2/.develocity/artifact-cache/file-journal-1/journal-1.bin");
        Files.createDirectories(journal.getParent());
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(journal))) {
            // These are the release jar and the SNAPSHOT jar.
            for (String file : List.of(FILES.get(3), FILES.get(5))) {
                out.writeLong(Hashing.farmHashFingerprint64().hashString(home.resolve(file).toString(), StandardCharsets.UTF_8).asLong());
            }
        }
        // The journal raises the discovered count from one to two.
        ToolProcess.Result withJournal = tool("store", "--dry-run", "--image-name", "img", "--maven-home", "m2", "--include-snapshot-dependencies");
        assertTrue(withJournal.output().contains("entries for upload discovered: 2"), withJournal.output());
    }
}
