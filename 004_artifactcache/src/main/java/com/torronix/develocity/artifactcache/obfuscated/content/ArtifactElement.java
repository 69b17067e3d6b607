package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.obfuscated.support.PathConsumer;
import com.torronix.develocity.artifactcache.obfuscated.util.ExceptionWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * One cache entry to store: a file or directory under a cache root, of one element type. The
 * file filter selects which files of a directory belong to the entry. A known package URL is the
 * entry's identity; a known digest is its content hash.
 */
public final class ArtifactElement {

    private final CacheRoot root;
    private final ElementType type;
    private final Path relativePath;
    private final Predicate<Path> fileFilter;
    private final Optional<PackageUrl> packageUrl;
    private final Optional<String> digest;

    public ArtifactElement(CacheRoot root, ElementType type, Path relativePath) {
        this(root, type, relativePath, file -> true, Optional.empty(), Optional.empty());
    }

    public ArtifactElement(CacheRoot root, ElementType type, Path relativePath, Predicate<Path> fileFilter) {
        this(root, type, relativePath, fileFilter, Optional.empty(), Optional.empty());
    }

    private ArtifactElement(CacheRoot root, ElementType type, Path relativePath, Predicate<Path> fileFilter, Optional<PackageUrl> packageUrl, Optional<String> digest) {
        this.root = root;
        this.type = type;
        this.relativePath = relativePath;
        this.fileFilter = fileFilter;
        this.packageUrl = packageUrl;
        this.digest = digest;
    }

    public CacheRoot getRoot() {
        return root;
    }

    public ElementType getType() {
        return type;
    }

    public Path getRelativePath() {
        return relativePath;
    }

    public Path getPath() {
        return root.path().resolve(relativePath);
    }

    public Predicate<Path> getFileFilter() {
        return fileFilter;
    }

    public Optional<PackageUrl> getPackageUrl() {
        return packageUrl;
    }

    public Optional<String> getDigest() {
        return digest;
    }

    public ArtifactElement withPackageUrl(PackageUrl url) {
        return new ArtifactElement(root, type, relativePath, fileFilter, Optional.of(url), digest);
    }

    public ArtifactElement withDigest(String hex) {
        return new ArtifactElement(root, type, relativePath, fileFilter, packageUrl, Optional.of(hex));
    }

    /** Calls the consumer for each regular file of the entry that the filter accepts, in path order. */
    public void forEachFile(PathConsumer consumer) {
        Path path = getPath();
        if (Files.isRegularFile(path)) {
            consumer.accept(path);
            return;
        }
        if (!Files.isDirectory(path)) {
            return;
        }
        try (Stream<Path> files = ExceptionWrapper.call(() -> Files.walk(path))) {
            files.filter(Files::isRegularFile).filter(fileFilter).sorted().forEach(consumer::accept);
        }
    }

    @Override
    public String toString() {
        return type.getIdentifier() + ":" + relativePath;
    }
}
