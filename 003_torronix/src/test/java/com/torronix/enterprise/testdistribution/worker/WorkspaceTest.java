/*
 * Exercises Workspace path mapping in both directions and text substitution, using three roots
 * against a workspace directory /ws: /c/p, the nested /c/p/lib/ with a trailing separator, and the
 * Windows-style C:\w.
 */
package com.torronix.enterprise.testdistribution.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.WorkspaceOptions;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.WorkspaceRoot;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class WorkspaceTest {
    /**
     * toAbsolutePath makes the expected paths match what Workspace builds on this machine,
     * whatever its file system.
     */
    final Path dir = Path.of("/ws").toAbsolutePath();
    final Workspace workspace = new Workspace(dir, WorkspaceOptions.create(
        List.of(WorkspaceRoot.create("p", "/c/p"), WorkspaceRoot.create("lib", "/c/p/lib/"), WorkspaceRoot.create("w", "C:\\w")),
        List.of(), List.of(), List.of()));

    @Test
    void mapsPathsBelowTheLongestRootAndBack() {
        assertEquals(dir.resolve("p/src/A.java"), workspace.toLocalPath("/c/p/src/A.java"));
        // The longer root lib wins over p, so the file lands in lib's folder, not in p/lib.
        assertEquals(dir.resolve("lib/a.jar"), workspace.toLocalPath("/c/p/lib/a.jar"));
        assertEquals(dir.resolve("w/x/y.txt"), workspace.toLocalPath("C:\\w\\x\\y.txt"));
        // /c/pp only shares a prefix with /c/p, so it is below no root and comes back unchanged.
        assertEquals(Path.of("/c/pp/b.jar"), workspace.toLocalPath("/c/pp/b.jar"));
        assertEquals(Optional.of("/c/p/lib/a.jar"), workspace.translatePath(dir.resolve("lib/a.jar").toString()));
        assertEquals(Optional.of("C:\\w\\x\\y.txt"), workspace.translatePath(dir.resolve("w/x/y.txt").toString()));
        // A path below the workspace directory but outside every root folder has no client path.
        assertEquals(Optional.empty(), workspace.translatePath(dir.resolve("other/a").toString()));
    }

    @Test
    void replacesRootPathsInArguments() {
        // The longer root /c/p/lib is replaced first, so its text never becomes the p folder plus
        // /lib.
        assertEquals("-Dlib=" + dir.resolve("lib") + "/x -Dp=" + dir.resolve("p"), workspace.replacePaths("-Dlib=/c/p/lib/x -Dp=/c/p"));
    }
}
