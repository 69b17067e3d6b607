/*
 * Mirrors the build's workspace on this machine. create fetches each required file into a folder
 * per root and then rewrites root paths inside processed resources to those folders; release walks
 * the declared outputs and sends each file back under its client path. Mapping goes through
 * relativize: toLocalPath and replacePaths turn client paths into local ones, translatePath turns
 * local ones back. created is set only when create finishes and is cleared first by delete, so a
 * workspace whose options match a later session is reused only after a full creation.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.develocity.testdistribution.worker.obfuscated.file.FileDeleter;
import com.torronix.develocity.testdistribution.worker.obfuscated.lang.Plurals;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.DeclaredOutputPath;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ProcessedResourcePath;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.RequiredFile;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.WorkspaceOptions;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.WorkspaceRoot;
import com.torronix.enterprise.testdistribution.agent.protocol.BuildCommunicator;
import com.torronix.enterprise.testdistribution.agent.protocol.WorkerProgressListener;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A local copy of the build's workspace roots: one folder per root under the workspace directory,
 * holding the required files at their paths relative to the root. Client paths map to local ones
 * and back through the roots, the longest root first.
 */
class Workspace {
    private final Path directory;
    private final WorkspaceOptions options;
    private final List<WorkspaceRoot> roots;
    /**
     * Separator of this machine, used for local paths; each root's client separator is instead
     * read from its own path string.
     */
    private final PathSeparator localSeparator;
    /**
     * volatile so that a thread asking isInUse sees the flag written by another thread's create or
     * delete.
     */
    private volatile boolean created;

    Workspace(Path directory, WorkspaceOptions options) {
        this.directory = directory;
        this.options = options;
        // Sorting by length, longest first, lets a nested root win over its parent: with /c/p and
        // /c/p/lib/, the path /c/p/lib/a.jar maps into lib's folder, not into p/lib; a trailing
        // separator counts toward the length.
        this.roots = options.getWorkspaceRoots().stream()
            .sorted(Comparator.comparingInt((WorkspaceRoot root) -> root.getPath().length()).reversed())
            .collect(Collectors.toList());
        OperatingSystem os = OperatingSystem.detectCurrent();
        // When the OS cannot be detected, the separator is inferred from the workspace directory's
        // own path string.
        this.localSeparator = os == null ? PathSeparator.forPath(directory.toString()) : os.getSeparator();
    }

    boolean matches(WorkspaceOptions options) {
        return this.options.equals(options);
    }

    /**
     * A created workspace holds files that a later session with the same options can use.
     */
    boolean isInUse() {
        // The flag alone is not enough, as the directory may no longer exist on disk.
        return created && Files.isDirectory(directory);
    }

    boolean isCreated() {
        return created;
    }

    Path getDirectory() {
        return directory;
    }

    Path getRoot() {
        return directory;
    }

    void delete() throws IOException {
        // Cleared before deleting, so a deletion that fails halfway leaves the workspace marked as
        // not created.
        created = false;
        FileDeleter.deleteRecursively(directory);
    }

    /**
     * Fetches the required files from the build, then rewrites the paths in processed resources.
     */
    void create(BuildCommunicator communicator, WorkerProgressListener progressListener) throws InterruptedException {
        List<RequiredFile> requiredFiles = options.getRequiredFiles();
        // The message is passed as a supplier, so it is built only when the listener asks for it.
        progressListener.onWorkerProgress(() -> "Transferring " + requiredFiles.size() + " " + Plurals.pluralize(requiredFiles.size(), "file"));
        try {
            // Each root gets its folder up front, even a root with no required files below it.
            for (WorkspaceRoot root : roots) {
                Files.createDirectories(localRoot(root));
            }
            for (RequiredFile file : requiredFiles) {
                // A client path below no root comes back from toLocalPath unchanged.
                Path localPath = toLocalPath(file.getClientPath().getPath());
                if (file.isDirectory()) {
                    Files.createDirectories(localPath);
                } else {
                    // Parent folders are made before fetching, so the target folder exists even
                    // when its directory entry is listed later or not at all.
                    Files.createDirectories(localPath.getParent());
                    communicator.fetchFile(file.getClientPath().getPath(), localPath);
                }
            }
        } catch (IOException e) {
            // IO failures are rethrown unchecked, naming the workspace directory.
            throw new UncheckedIOException("Failed to create workspace in " + directory, e);
        }
        // The rewriter substitutes text through replacePaths, so each client root in a resource
        // becomes its local folder.
        ResourcePathRewriter rewriter = new ResourcePathRewriter(this::replacePaths);
        for (ProcessedResourcePath resourcePath : options.getProcessedResourcePaths()) {
            Path localPath = toLocalPath(resourcePath.getPath());
            // Processed resources that were not fetched into the workspace are skipped.
            if (Files.exists(localPath)) {
                rewriter.rewritePaths(localPath, Charset.forName(resourcePath.getCharset()));
            }
        }
        // Set only after every file and rewrite succeeded; any exception above leaves it false.
        created = true;
    }

    /**
     * Sends the declared outputs that the tests wrote back to the build.
     */
    void release(BuildCommunicator communicator, WorkerProgressListener progressListener) {
        progressListener.onWorkerProgress(() -> "Transferring output files");
        // localOutputs yields only top-level declared outputs that exist locally.
        for (Path output : localOutputs()) {
            try (Stream<Path> files = Files.walk(output)) {
                // Files.walk includes its start path, so an output that is a single file is sent
                // too, while directories are filtered out.
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    // A file that maps back to no root raises IllegalStateException instead of
                    // being sent under a wrong path.
                    String clientPath = translatePath(file.toString()).orElseThrow(() -> new IllegalStateException("Output outside workspace roots: " + file));
                    communicator.sendFile(file, clientPath);
                }
            } catch (IOException e) {
                // The walk stream is closed by try-with-resources before the failure is rethrown
                // unchecked.
                throw new UncheckedIOException("Failed to transfer output " + output, e);
            }
        }
    }

    void deleteOutputFiles() throws IOException {
        for (Path output : localOutputs()) {
            FileDeleter.deleteRecursively(output);
        }
    }

    private List<Path> localOutputs() {
        return options.getDeclaredOutputPaths().stream()
            .filter(output -> !output.isNested())
            .map(DeclaredOutputPath::getClientPath)
            .map(clientPath -> toLocalPath(clientPath.getPath()))
            .filter(Files::exists)
            .collect(Collectors.toList());
    }

    Path resolveWorkingDirectory(String clientPath) {
        return toLocalPath(clientPath);
    }

    /**
     * A path below a workspace root maps into the root's local folder; any other path stays as it
     * is.
     */
    Path toLocalPath(String clientPath) {
        for (WorkspaceRoot root : roots) {
            // The root's separator comes from its own path, so a Windows client root is matched
            // correctly on any worker.
            Optional<String> relativePath = relativize(clientPath, root.getPath(), PathSeparator.forPath(root.getPath()));
            if (relativePath.isPresent()) {
                // The relative part starts with a separator, so appending it to the root folder
                // yields a full path, e.g. root w at C:\w and C:\w\x\y.txt give \x\y.txt,
                // converted to /x/y.txt, then /ws/w/x/y.txt.
                return Paths.get(localRoot(root).toString() + localSeparator.convertSeparators(relativePath.get()));
            }
        }
        // No root matched: /c/pp/b.jar stays as it is, since the character after the prefix /c/p
        // is p, not a separator.
        return Paths.get(clientPath);
    }

    /**
     * Replaces every client root path in the value by the root's local folder.
     */
    String replacePaths(String value) {
        String result = value;
        for (WorkspaceRoot root : roots) {
            // Roots are replaced longest first, so /c/p/lib/x becomes the lib folder plus /x
            // before the shorter /c/p is searched; stripping the trailing separator lets a root
            // given as /c/p/lib/ match /c/p/lib too.
            result = result.replace(PathSeparator.stripTrailingSeparator(root.getPath()), localRoot(root).toString());
        }
        return result;
    }

    /**
     * The client path of a local path below a root's folder.
     */
    Optional<String> translatePath(String localPath) {
        for (WorkspaceRoot root : roots) {
            PathSeparator clientSeparator = PathSeparator.forPath(root.getPath());
            // Local paths are compared against each root's folder using this machine's separator.
            Optional<String> relativePath = relativize(localPath, localRoot(root).toString(), localSeparator);
            if (relativePath.isPresent()) {
                // Example: /ws/w/x/y.txt leaves /x/y.txt below folder w, converted to \x\y.txt and
                // appended to C:\w to give C:\w\x\y.txt.
                return Optional.of(PathSeparator.stripTrailingSeparator(root.getPath()) + clientSeparator.convertSeparators(relativePath.get()));
            }
        }
        return Optional.empty();
    }

    /**
     * The rest of the path after the parent, starting with its separator, or empty for the parent
     * itself.
     */
    private static Optional<String> relativize(String path, String parent, PathSeparator separator) {
        // Stripping the trailing separator makes /c/p/lib/ and /c/p/lib the same prefix.
        String prefix = PathSeparator.stripTrailingSeparator(parent);
        if (path.equals(prefix)) {
            return Optional.of("");
        }
        // Requiring a separator right after the prefix keeps /c/pp out of /c/p; charAt is in range
        // because a path equal to the prefix has already returned, so a matching path is longer.
        if (path.startsWith(prefix) && path.charAt(prefix.length()) == separator.getCharacter()) {
            return Optional.of(path.substring(prefix.length()));
        }
        return Optional.empty();
    }

    private Path localRoot(WorkspaceRoot root) {
        // The root's name becomes its folder name; a root without a name fails here with a
        // NullPointerException.
        return directory.resolve(Objects.requireNonNull(root.getName()));
    }
}
