/*
 * export reads the journal once per call and turns it into one file predicate shared by every
 * repository entry. It then scans the Maven home for wrapper distributions without that predicate.
 * Finally it walks the whole repository tree and keeps the directories that pass the snapshot and
 * artifact-directory tests and still hold at least one file. The result lists wrapper
 * distributions first, then repository entries in sorted path order.
 */
package com.torronix.develocity.artifactcache.obfuscated.store;

import com.torronix.develocity.artifactcache.obfuscated.content.ArtifactElement;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ExportResult;
import com.torronix.develocity.artifactcache.obfuscated.content.MavenCacheReader;
import com.torronix.develocity.artifactcache.obfuscated.content.MavenContentType;
import com.torronix.develocity.artifactcache.obfuscated.docker2.StoreTasks;
import com.torronix.develocity.artifactcache.obfuscated.filejournal.FileJournalFilter;
import com.torronix.develocity.artifactcache.obfuscated.filter.ArtifactCacheFilter;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.util.ExceptionWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The entries of a Maven home and its local repository: the wrapper distributions, and one entry
 * per artifact version directory, with its package URL. When the file journal of the Maven
 * extension is present, only the files it lists are stored. SNAPSHOT versions are stored only on
 * request, and only with a journal, which tells which of their files the build used.
 */
public class MavenContentProvider implements StoreTasks {

    /**
     * Matched against the directory name only, so "1.0-SNAPSHOT" is skipped while "1.0" is kept.
     */
    private static final String SNAPSHOT_SUFFIX = "-SNAPSHOT";

    private final CacheRoot mavenHome;
    private final CacheRoot repository;
    private final ConsoleLogger consoleLogger;
    private final boolean includeSnapshots;

    public MavenContentProvider(Path mavenHome, Path repository, ConsoleLogger consoleLogger, boolean includeSnapshots) {
        this.mavenHome = CacheRoot.mavenHome(mavenHome);
        this.repository = CacheRoot.mavenRepository(repository);
        this.consoleLogger = consoleLogger;
        this.includeSnapshots = includeSnapshots;
    }

    @Override
    public ExportResult export() {
        Optional<ArtifactCacheFilter> journal = FileJournalFilter.fromMavenHome(mavenHome.path());
        // Without a journal, every file passes.
        Predicate<Path> fileFilter = journal.<Predicate<Path>>map(filter -> filter::accepts).orElse(file -> true);
        // Snapshots need both the flag and a journal; the flag alone only produces the warning
        // below.
        boolean snapshots = includeSnapshots && journal.isPresent();
        if (includeSnapshots && journal.isEmpty()) {
            consoleLogger.warn("SNAPSHOT dependencies are not stored: the Maven file journal is missing in %s", mavenHome.path());
        }
        // Wrapper distributions take every file; the journal does not narrow them.
        List<ArtifactElement> elements = new ArrayList<>(ContentScanner.scan(mavenHome, MavenContentType.MAVEN_WRAPPER_DISTRIBUTION, file -> true));
        // try-with-resources closes the directory stream that Files.walk keeps open.
        try (Stream<Path> dirs = ExceptionWrapper.call(() -> Files.walk(repository.path()))) {
            // The repository root itself is never an entry, and sorting keeps the entry order
            // stable between runs.
            dirs.filter(Files::isDirectory)
                .filter(dir -> !dir.equals(repository.path()))
                .filter(dir -> snapshots || !dir.getFileName().toString().endsWith(SNAPSHOT_SUFFIX))
                .filter(MavenCacheReader::isArtifactDirectory)
                .sorted()
                .forEach(dir -> {
                    ArtifactElement element = new ArtifactElement(repository, MavenContentType.MAVEN_DEPENDENCY, repository.path().relativize(dir), fileFilter);
                    // Drops a directory for which forEachFile visits no file.
                    if (hasFiles(element)) {
                        // The package URL is attached only when locate finds one; otherwise the
                        // element is kept without it.
                        elements.add(MavenCacheReader.locate(element).map(element::withPackageUrl).orElse(element));
                    }
                });
        }
        consoleLogger.info("Found %s entries in %s and %s", elements.size(), mavenHome.path(), repository.path());
        // Returns an unmodifiable copy of the collected list.
        return new ExportResult(List.copyOf(elements));
    }

    private static boolean hasFiles(ArtifactElement element) {
        // Uses a one-element array because the lambda cannot assign a local variable.
        boolean[] found = {false};
        element.forEachFile(file -> found[0] = true);
        return found[0];
    }
}
