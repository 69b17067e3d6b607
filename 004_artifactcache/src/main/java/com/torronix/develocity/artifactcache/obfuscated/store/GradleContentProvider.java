package com.torronix.develocity.artifactcache.obfuscated.store;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.content.ArtifactElement;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheEntryType;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ExportResult;
import com.torronix.develocity.artifactcache.obfuscated.content.GradleContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.MavenCacheReader;
import com.torronix.develocity.artifactcache.obfuscated.docker2.CacheFeatures;
import com.torronix.develocity.artifactcache.obfuscated.docker2.StoreTasks;
import com.torronix.develocity.artifactcache.obfuscated.fileaccess.FileAccessChecker;
import com.torronix.develocity.artifactcache.obfuscated.gradlehome.JournalFileAccessChecker;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * The entries of a Gradle User Home. The content types are those of the
 * DEVELOCITY_ARTIFACT_CACHE_INCLUDE_GRADLE_CONTENT mask, or else the Artifact and Setup Cache
 * types, less those of a disabled cache. When Gradle's file-access journal (caches/journal-1) is
 * readable and --disable-file-journal-cleanup is not given, only the files under caches/ that it
 * lists as accessed, or that lie in a folder it lists, are stored; files outside caches/ are
 * stored as they are. Module files are stored one entry per version, with their package URL.
 */
public class GradleContentProvider implements StoreTasks {

    private final CacheRoot root;
    private final EnumSet<GradleContentType> types;
    private final Optional<FileAccessChecker> accessChecker;
    private final ConsoleLogger consoleLogger;

    private GradleContentProvider(CacheRoot root, EnumSet<GradleContentType> types, Optional<FileAccessChecker> accessChecker, ConsoleLogger consoleLogger) {
        this.root = root;
        this.types = types;
        this.accessChecker = accessChecker;
        this.consoleLogger = consoleLogger;
    }

    public static GradleContentProvider create(Path home, CacheFeatures cacheFeatures, @Nullable String includeContentMask, ConsoleLogger consoleLogger) {
        EnumSet<GradleContentType> types = includeContentMask == null
            ? GradleContentType.artifactAndSetupTypes()
            : GradleContentType.resolveTypes(includeContentMask, consoleLogger);
        types.removeIf(type -> type.getCacheEntryType() == CacheEntryType.ARTIFACT_CACHE_ENTRY ? !cacheFeatures.isArtifactCacheEnabled() : !cacheFeatures.isSetupCacheEnabled());
        Optional<FileAccessChecker> checker = cacheFeatures.fileJournalCleanup() ? JournalFileAccessChecker.create(home) : Optional.empty();
        if (checker.isEmpty()) {
            consoleLogger.info("No readable Gradle file-access journal in %s, or its use is disabled, storing all content", home);
        }
        return new GradleContentProvider(CacheRoot.gradleUserHome(home), types, checker, consoleLogger);
    }

    @Override
    public ExportResult export() {
        Path caches = root.path().resolve("caches");
        Predicate<Path> accessed = accessChecker
            .<Predicate<Path>>map(checker -> file -> !file.startsWith(caches) || accessedWithin(checker, file, caches))
            .orElse(file -> true);
        List<ArtifactElement> elements = new ArrayList<>();
        for (GradleContentType type : types) {
            for (ArtifactElement element : ContentScanner.scan(root, type, accessed)) {
                if (type == GradleContentType.GRADLE_MODULES_FILES) {
                    moduleVersions(element, accessed).forEach(elements::add);
                } else {
                    elements.add(element);
                }
            }
        }
        consoleLogger.info("Found %s entries in %s", elements.size(), root.path());
        return new ExportResult(List.copyOf(elements));
    }

    /** Whether the journal lists the file or a folder above it, up to the caches folder. */
    private static boolean accessedWithin(FileAccessChecker checker, Path file, Path caches) {
        for (Path path = file; path != null && !path.equals(caches); path = path.getParent()) {
            if (checker.isAccessed(path)) {
                return true;
            }
        }
        return false;
    }

    /** A group of files-2.1 split into group/module/version entries, each with its package URL. */
    private List<ArtifactElement> moduleVersions(ArtifactElement group, Predicate<Path> accessed) {
        GradleContentType type = GradleContentType.GRADLE_MODULES_FILES;
        List<ArtifactElement> versions = new ArrayList<>();
        for (ArtifactElement module : ContentScanner.scan(root, type, unixPrefix(group), accessed)) {
            for (ArtifactElement version : ContentScanner.scan(root, type, unixPrefix(module), accessed)) {
                versions.add(MavenCacheReader.locate(version).map(version::withPackageUrl).orElse(version));
            }
        }
        return versions;
    }

    private static String unixPrefix(ArtifactElement element) {
        return element.getRelativePath().toString().replace('\\', '/') + "/";
    }
}
