/*
 * Stores and restores npm, pip, Playwright, Cypress and SonarQube caches, built by hand under a
 * temporary home, through the CLI process. Restored files are compared byte for byte, and the
 * tests check which files stay behind. blobPath and bucketLine build npm cacache content paths and
 * index lines from a hex digest. Unlike the Gradle and Maven test, tool here does not assert the
 * exit code.
 */
package com.torronix.develocity.artifactcache.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** store and restore of npm, pip, Playwright, Cypress and SonarQube caches through a local cache directory. */
class ToolCachesTest {

    /**
     * Each value is 128 hex digits, i.e. 64 bytes, the size of a SHA-512 digest. Different first
     * bytes put the two blobs in separate content directories.
     */
    private static final String BLOB_A = "ab" + "0".repeat(126);
    private static final String BLOB_B = "cd" + "1".repeat(126);

    @TempDir
    Path home;

    private void write(String file, String text) throws Exception {
        Files.createDirectories(home.resolve(file).getParent());
        Files.writeString(home.resolve(file), text);
    }

    /**
     * For BLOB_A this gives _cacache/content-v2/sha512/ab/00/ followed by the remaining 124
     * digits.
     */
    private static String blobPath(String hex) {
        return "_cacache/content-v2/sha512/" + hex.substring(0, 2) + "/" + hex.substring(2, 4) + "/" + hex.substring(4);
    }

    /**
     * The line is a key, a tab, then JSON whose integrity is sha512- plus the Base64 of the digest
     * bytes. This ties the index line to the blob that blobPath names for the same digest.
     */
    private static String bucketLine(String hex) {
        return "key\t{\"key\":\"k\",\"integrity\":\"sha512-" + Base64.getEncoder().encodeToString(HexFormat.of().parseHex(hex)) + "\"}\n";
    }

    private ToolProcess.Result tool(Map<String, String> env, String command, String... args) throws Exception {
        List<String> all = new ArrayList<>(List.of(command, "--dv-edge", "http://127.0.0.1:1", "--local-cache-directory", "cache",
            "--image-name", "img", "--disable-jfr-profiling"));
        all.addAll(List.of(args));
        return new ToolProcess(home).run(env, all.toArray(String[]::new));
    }

    @Test
    void eachToolsCacheComesBackAndSonarArchivesAreUnpacked() throws Exception {
        write("n/" + blobPath(BLOB_A), "tarball");
        write("n/_cacache/index-v5/12/34/bucket", bucketLine(BLOB_A));
        write("p/http-v2/a/b/response", "response");
        write("p/wheels/x/y.whl", "wheel");
        // Chromium has its INSTALLATION_COMPLETE marker and firefox-99 has none; only the finished
        // installation is expected back.
        write("pw/chromium-1234/INSTALLATION_COMPLETE", "");
        write("pw/chromium-1234/chrome-linux/chrome", "chrome");
        write("pw/chromium-1234/DEPENDENCIES_VALIDATED", "");
        write("pw/firefox-99/firefox", "half installed");
        write("cy/13.6.0/Cypress/resources/app/package.json", "{}");
        write("cy/13.6.0/binary_state.json", "{\"verified\":true}");
        // The extracted directory holds the text unpacked while the zip entry holds tool, so after
        // restore the file's text shows whether it came from the archive.
        write("s/cache/abc/tool.zip_extracted/bin/tool", "unpacked");
        try (var zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(home.resolve("s/cache/abc/tool.zip")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("bin/tool"));
            zip.write("tool".getBytes());
        }
        List<String> options = List.of("--no-autodetect", "MAVEN,GRADLE,DOCKER");
        ToolProcess.Result store = tool(Map.of(), "store", "--npm-home", "n", "--pip-home", "p", "--playwright-home", "pw", "--cypress-home", "cy", "--sonar-home", "s", options.get(0), options.get(1));
        // Seven entries are expected, matching the seven files compared after restore.
        assertTrue(store.output().contains("7 entries were successfully stored"), store.output());

        ToolProcess.Result restore = tool(Map.of(), "restore", "--npm-home", "n2", "--pip-home", "p2", "--playwright-home", "pw2", "--cypress-home", "cy2", "--sonar-home", "s2", options.get(0), options.get(1));
        assertTrue(restore.output().contains("7 entries were successfully restored"), restore.output());
        // Each restored path maps back to its source by turning the first 2/ into /, e.g.
        // pw2/chromium-1234/... becomes pw/chromium-1234/.... Files.mismatch returns -1 only for
        // identical files.
        for (String file : List.of("n2/" + blobPath(BLOB_A), "n2/_cacache/index-v5/12/34/bucket", "p2/http-v2/a/b/response", "p2/wheels/x/y.whl",
                "pw2/chromium-1234/chrome-linux/chrome", "cy2/13.6.0/Cypress/resources/app/package.json", "s2/cache/abc/tool.zip")) {
            assertEquals(-1, Files.mismatch(home.resolve(file.replaceFirst("2/", "/")), home.resolve(file)), file);
        }
        assertFalse(Files.exists(home.resolve("pw2/firefox-99")), "an unfinished browser installation is not stored");
        assertFalse(Files.exists(home.resolve("pw2/chromium-1234/DEPENDENCIES_VALIDATED")), "host validation stays behind");
        assertFalse(Files.exists(home.resolve("cy2/13.6.0/binary_state.json")), "host verification stays behind");
        assertEquals("tool", Files.readString(home.resolve("s2/cache/abc/tool.zip_extracted/bin/tool")), "unpacked from the archive, not stored");
        assertTrue(Files.exists(home.resolve("n2/.develocity/npm/artifact-cache/.enable-file-journal")), "npm hook armed");
    }

    @Test
    void toolsAreFoundThroughTheirEnvironmentVariables() throws Exception {
        // These are minimal fixtures; the npm cache has an index bucket but no blob.
        write("n/_cacache/index-v5/12/34/bucket", bucketLine(BLOB_A));
        write("p/wheels/x/y.whl", "wheel");
        write("pw/chromium-1234/INSTALLATION_COMPLETE", "");
        write("cy/13.6.0/Cypress/resources/app/package.json", "{}");
        write("s/cache/abc/plugin.jar", "plugin");
        // The paths are absolute. ToolProcess clears the inherited environment, so these are the
        // only tool locations the child sees.
        Map<String, String> env = Map.of("NPM_CONFIG_CACHE", home.resolve("n").toString(), "PIP_CACHE_DIR", home.resolve("p").toString(),
            "PLAYWRIGHT_BROWSERS_PATH", home.resolve("pw").toString(), "CYPRESS_CACHE_FOLDER", home.resolve("cy").toString(),
            "SONAR_USER_HOME", home.resolve("s").toString());
        ToolProcess.Result found = tool(env, "store", "--dry-run", "--autodetect", "NPM,PIP,PLAYWRIGHT,CYPRESS,SONAR");
        assertTrue(found.output().contains("entries for upload discovered: 5"), found.output());

        // A relative value is reported and not used, which leaves nothing to store.
        ToolProcess.Result relative = tool(Map.of("CYPRESS_CACHE_FOLDER", "cy"), "store", "--dry-run", "--autodetect", "CYPRESS");
        assertTrue(relative.output().contains("environment variable 'CYPRESS_CACHE_FOLDER' is a relative path"), relative.output());
        assertTrue(relative.output().contains("No content to store"), relative.output());
    }

    @Test
    void npmJournalsNarrowTheContentAndEvictIndexBucketsOfUnusedContent() throws Exception {
        write("n/" + blobPath(BLOB_A), "used");
        write("n/" + blobPath(BLOB_B), "unused");
        write("n/_cacache/index-v5/aa/used", bucketLine(BLOB_A));
        write("n/_cacache/index-v5/bb/unused", bucketLine(BLOB_B));
        // This bucket's line has no integrity field.
        write("n/_cacache/index-v5/cc/unreadable", "no integrity here\n");
        // The tarball journal holds only BLOB_A's 64 raw digest bytes, and the metadata journal
        // directory is created empty.
        Path journal = home.resolve("n/.develocity/npm/artifact-cache/journal-1/tarball/journal-1.bin");
        Files.createDirectories(journal.getParent());
        Files.write(journal, HexFormat.of().parseHex(BLOB_A));
        Files.createDirectories(home.resolve("n/.develocity/npm/artifact-cache/journal-1/metadata"));

        List<String> options = List.of("--no-autodetect", "MAVEN,GRADLE,NPM,PIP,PLAYWRIGHT,SONAR,CYPRESS,DOCKER");
        ToolProcess.Result store = tool(Map.of(), "store", "--npm-home", "n", options.get(0), options.get(1));
        // Two entries are stored. After restore, BLOB_B's blob and bucket are gone, while BLOB_A's
        // and the unreadable bucket remain.
        assertTrue(store.output().contains("2 entries were successfully stored"), store.output());
        tool(Map.of(), "restore", "--npm-home", "n2", options.get(0), options.get(1));
        assertTrue(Files.exists(home.resolve("n2/" + blobPath(BLOB_A))));
        assertFalse(Files.exists(home.resolve("n2/" + blobPath(BLOB_B))));
        assertTrue(Files.exists(home.resolve("n2/_cacache/index-v5/aa/used")));
        assertFalse(Files.exists(home.resolve("n2/_cacache/index-v5/bb/unused")));
        assertTrue(Files.exists(home.resolve("n2/_cacache/index-v5/cc/unreadable")), "kept when its integrity cannot be read");
    }

    @Test
    void anIndexWhoseContentIsNotFullyRestoredIsRemoved() throws Exception {
        write("n/" + blobPath(BLOB_A), "tarball");
        write("n/_cacache/index-v5/12/34/bucket", bucketLine(BLOB_A));
        List<String> options = List.of("--no-autodetect", "MAVEN,GRADLE,NPM,PIP,PLAYWRIGHT,SONAR,CYPRESS,DOCKER");
        ToolProcess.Result store = tool(Map.of(), "store", "--npm-home", "n", options.get(0), options.get(1));
        // Reads the npm content entry's key from the store log and deletes its archive, which the
        // local cache keeps at cache/store/<key>.tgz. That entry can then no longer be restored.
        java.util.regex.Matcher blobKey = java.util.regex.Pattern.compile("key: (\\w+), path: _cacache/content-v2").matcher(store.output());
        assertTrue(blobKey.find(), store.output());
        Files.delete(home.resolve("cache/store/" + blobKey.group(1) + ".tgz"));

        // With that content missing, restore reports one entry not found and deletes the whole
        // index-v5 directory.
        ToolProcess.Result restore = tool(Map.of(), "restore", "--npm-home", "n2", options.get(0), options.get(1));
        assertTrue(restore.output().contains("Deleted npm index cache directory"), restore.output());
        assertTrue(restore.output().contains("1 entry was not found"), restore.output());
        assertFalse(Files.exists(home.resolve("n2/_cacache/index-v5")));
    }
}
