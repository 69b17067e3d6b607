/*
 * Builds a Maven-type PackageUrl for an artifact element from its relative path, picking a
 * strategy by content type. Gradle module paths end in group, name and version under files-2.1,
 * and their SHA-1s come from hash-named subdirectories. Maven repository paths are namespace
 * segments, then artifact, then version, and their SHA-1s come from .sha1 sidecars or from hashing
 * each artifact file. I/O failures are swallowed, so the result still carries the coordinates,
 * just with fewer or no digests.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Derives Package URLs for Gradle module files and Maven repository artifacts from their paths. It only reads
 * existing contents and never writes checksum sidecars.
 *
 * <p>For Maven artifacts, SHA-1 values for the PURL are taken from existing {@code .sha1} sidecars when available, or
 * computed by streaming the artifact files otherwise. For Gradle module files, they are taken from the names of the
 * hash directories.
 */
public final class MavenCacheReader {

    /**
     * Must be the fourth name from the end of a Gradle module path.
     */
    private static final String FILES_DIRECTORY = "files-2.1";

    private static final int SHA1_HEX_LENGTH = 40;

    private static final String SHA1_SIDECAR_SUFFIX = ".sha1";

    private static final String SNAPSHOT_SUFFIX = "-SNAPSHOT";

    private static final Set<String> IGNORED_FILE_NAMES =
        Set.of("_remote.repositories", "_maven.repositories", "resolver-status.properties");

    private static final List<String> SIDECAR_SUFFIXES =
        List.of(SHA1_SIDECAR_SUFFIX, ".sha256", ".sha512", ".md5", ".asc", ".lastUpdated");

    /**
     * Sidecars larger than this are skipped without being read.
     */
    private static final int MAX_SIDECAR_BYTES = 1024;

    private MavenCacheReader() {
    }

    /**
     * A PURL already set on the element wins; content types other than the two handled here get
     * none.
     */
    public static Optional<PackageUrl> locate(ArtifactElement element) {
        if (element.getPackageUrl().isPresent()) {
            return element.getPackageUrl();
        }
        if (element.getType() == GradleContentType.GRADLE_MODULES_FILES) {
            return locateModuleFiles(element);
        }
        if (element.getType() == MavenContentType.MAVEN_DEPENDENCY) {
            return locateMavenDependency(element);
        }
        return Optional.empty();
    }

    private static Optional<PackageUrl> locateModuleFiles(ArtifactElement element) {
        Path path = element.getRelativePath();
        int nameCount = path.getNameCount();
        // Needs files-2.1/group/name/version at the end. For example,
        // caches/modules-2/files-2.1/org.example/lib/1.0 has 6 names, and index 6-4=2 is
        // files-2.1.
        if (nameCount < 4 || !FILES_DIRECTORY.equals(nameAt(path, nameCount - 4))) {
            return Optional.empty();
        }

        LinkedHashSet<Sha1Digest> sha1s = new LinkedHashSet<>();
        // The relative path is resolved against the element root so the real hash directories can
        // be listed.
        Path resolved = element.getRoot().path().resolve(path);
        try (Stream<Path> children = Files.list(resolved)) {
            // Non-hex and over-long names drop out. Sorting before insertion fixes the digest
            // order by unsigned byte value.
            children.filter(Files::isDirectory)
                .map(directory -> sha1FromDirectoryName(directory.getFileName().toString()))
                .flatMap(Optional::stream)
                .sorted()
                .forEach(sha1s::add);
        } catch (IOException ignored) {
            // Keep metadata-only artifact information; the component group, name, and version are still in the path.
        }

        return createPackageUrl(nameAt(path, nameCount - 3), nameAt(path, nameCount - 2), nameAt(path, nameCount - 1), sha1s);
    }

    private static Optional<Sha1Digest> sha1FromDirectoryName(String directoryName) {
        String trimmed = directoryName.strip();
        // A name longer than 40 characters can't be a SHA-1, and an empty name is rejected. A
        // 39-digit name gets one leading zero.
        if (trimmed.isEmpty() || trimmed.length() > SHA1_HEX_LENGTH) {
            return Optional.empty();
        }
        // Left-pad with zeros to a full 40-digit hex string
        return Sha1Digest.parseHex2("0".repeat(SHA1_HEX_LENGTH - trimmed.length()) + trimmed);
    }

    private static Optional<PackageUrl> locateMavenDependency(ArtifactElement element) {
        Path path = element.getRelativePath();
        int nameCount = path.getNameCount();
        // Needs at least one namespace segment plus the artifact and the version.
        if (nameCount < 3) {
            return Optional.empty();
        }

        Path resolved = element.getRoot().path().resolve(path);
        // Gives up when the directory holds no file named like artifact-version.
        if (!isArtifactDirectory(resolved)) {
            return Optional.empty();
        }

        List<String> namespaceParts = new ArrayList<>();
        // Every segment before the last two is part of the namespace. For example,
        // org/example/lib/1.0 gives namespace org.example, artifact lib and version 1.0.
        for (int i = 0; i < nameCount - 2; i++) {
            namespaceParts.add(nameAt(path, i));
        }
        String artifact = nameAt(path, nameCount - 2);
        String version = nameAt(path, nameCount - 1);

        LinkedHashSet<Sha1Digest> sha1s = new LinkedHashSet<>();
        try (Stream<Path> children = Files.list(resolved)) {
            // Keeps artifact files that pass the element's file filter. Exact artifact-version.
            // files come first, then artifact-version- files, then the rest, each group in path
            // order.
            List<Path> artifactFiles = children
                    .filter(file -> isArtifactFile(file, artifact) && element.getFileFilter().test(file))
                    .sorted(Comparator.comparingInt((Path child) -> matchRank(child, artifact, version))
                            .thenComparing(Comparator.<Path>naturalOrder()))
                    .toList();
            for (Path file : artifactFiles) {
                // The cap counts distinct digests, because the set drops duplicates.
                if (sha1s.size() == PackageUrl.MAX_DIGESTS) {
                    break;
                }
                Path sidecar = file.resolveSibling(file.getFileName() + SHA1_SIDECAR_SUFFIX);
                // The sidecar value is preferred. The file itself is hashed only when its sidecar
                // is missing, too large or unparsable.
                readSidecarSha1(sidecar).or(() -> sha1Of(file)).ifPresent(sha1s::add);
            }
        } catch (IOException ignored) {
            // Keep metadata-only artifact information; the namespace, name, and version are still in the path.
        }

        return createPackageUrl(String.join(".", namespaceParts), artifact, version, sha1s);
    }

    /**
     * Treats the directory as a version directory and its parent as the artifact directory.
     * Returns true when any child has an expected prefix and is an artifact file, and false on a
     * listing failure.
     */
    public static boolean isArtifactDirectory(Path directory) {
        Path fileName = directory.getFileName();
        Path parent = directory.getParent();
        Path artifactDir = parent == null ? null : parent.getFileName();
        if (fileName == null || artifactDir == null) {
            return false;
        }
        String artifactName = artifactDir.toString();
        String versionName = fileName.toString();
        // A -SNAPSHOT version is cut to its base, so lib/1.0-SNAPSHOT expects lib-1.0-. A plain
        // version lib/1.0 expects lib-1.0. or lib-1.0-.
        List<String> filePrefixes = versionName.endsWith(SNAPSHOT_SUFFIX)
            ? List.of(artifactName + "-" + versionName.substring(0, versionName.length() - SNAPSHOT_SUFFIX.length()) + "-")
            : List.of(artifactName + "-" + versionName + '.', artifactName + "-" + versionName + '-');
        try (Stream<Path> children = Files.list(directory)) {
            return children.anyMatch(child -> {
                String childName = child.getFileName().toString();
                return filePrefixes.stream().anyMatch(childName::startsWith) && isArtifactFile(child, artifactName);
            });
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * For lib 1.0: lib-1.0.jar ranks 0, lib-1.0-sources.jar ranks 1, and lib-extra.jar ranks 2.
     */
    private static int matchRank(Path file, String artifact, String version) {
        String fileName = file.getFileName().toString();
        String prefix = artifact + "-" + version;
        if (fileName.startsWith(prefix + ".")) {
            return 0;
        } else if (fileName.startsWith(prefix + "-")) {
            return 1;
        }
        return 2;
    }

    /**
     * A file counts only if it starts with artifact-, is not repository bookkeeping, has no
     * checksum or signature suffix, and is a regular file.
     */
    private static boolean isArtifactFile(Path file, String artifact) {
        String fileName = file.getFileName().toString();
        return fileName.startsWith(artifact + "-")
            && !isIgnoredFile(fileName)
            && SIDECAR_SUFFIXES.stream().noneMatch(fileName::endsWith)
            && Files.isRegularFile(file);
    }

    private static boolean isIgnoredFile(String fileName) {
        return IGNORED_FILE_NAMES.contains(fileName)
            || (fileName.startsWith("maven-metadata") && fileName.endsWith(".xml"));
    }

    @SuppressFBWarnings(value = {"WEAK_MESSAGE_DIGEST_SHA1", "SECSHA1"},
                        justification = "Maven sidecars and block rules identify files by SHA-1; not used for security")
    private static Optional<Sha1Digest> sha1Of(Path file) {
        // Streams the file in 8 KiB chunks, so large artifacts are not loaded whole. Any read or
        // algorithm failure yields empty.
        try (InputStream input = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int read = input.read(buffer);
            while (read != -1) {
                digest.update(buffer, 0, read);
                read = input.read(buffer);
            }
            return Optional.of(Sha1Digest.of(digest.digest()));
        } catch (IOException | NoSuchAlgorithmException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<Sha1Digest> readSidecarSha1(Path sidecar) {
        try {
            if (!Files.isRegularFile(sidecar) || Files.size(sidecar) > MAX_SIDECAR_BYTES) {
                return Optional.empty();
            }
            // Only the first whitespace-separated token is parsed, so a sidecar holding a hash
            // followed by a file name still works. Runtime errors also yield empty.
            return Sha1Digest.parseHex2(Files.readString(sidecar, StandardCharsets.UTF_8).strip().split("\\s+", 2)[0]);
        } catch (IOException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<PackageUrl> createPackageUrl(String namespace,
                                                        String artifact,
                                                        String version,
                                                        LinkedHashSet<Sha1Digest> sha1s) {
        // Any empty coordinate gives no PURL, even when digests were found.
        if (namespace.isEmpty() || artifact.isEmpty() || version.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new PackageUrl(namespace, artifact, version, List.copyOf(sha1s)));
    }

    private static String nameAt(Path path, int index) {
        return path.getName(index).toString();
    }
}
