package com.torronix.develocity.artifactcache.obfuscated.docker2;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.concurrent.ExecutorFactory;
import com.torronix.develocity.artifactcache.obfuscated.content.ArtifactElement;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.DockerContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.ExportResult;
import com.torronix.develocity.artifactcache.obfuscated.content.PackageUrl;
import com.torronix.develocity.artifactcache.obfuscated.docker.BuildxHistory;
import com.torronix.develocity.artifactcache.obfuscated.docker.DockerCli;
import com.torronix.develocity.artifactcache.obfuscated.docker.DockerEventSummary;
import com.torronix.develocity.artifactcache.obfuscated.docker.DockerRunDir;
import com.torronix.develocity.artifactcache.obfuscated.docker.ImageGlobMatcher;
import com.torronix.develocity.artifactcache.obfuscated.docker.ImageReferences;
import com.torronix.develocity.artifactcache.obfuscated.docker.LoadedImage;
import com.torronix.develocity.artifactcache.obfuscated.docker.LocalImage;
import com.torronix.develocity.artifactcache.obfuscated.docker.OciLayoutReader;
import com.torronix.develocity.artifactcache.obfuscated.docker.OciLayouts;
import com.torronix.develocity.artifactcache.obfuscated.docker.RowSource;
import com.torronix.develocity.artifactcache.obfuscated.docker.TimeBudget;
import com.torronix.develocity.artifactcache.obfuscated.files.FileDeleter;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.util.ExceptionWrapper;
import com.torronix.develocity.artifactcache.obfuscated.util.Plurals;

public final class DockerContentProvider implements StoreTasks {

    /**
     * How long {@link #stop} waits for a running export, and an export waits for its save pool,
     * to wind down.
     */
    private static final long shutdownTimeoutSeconds = 30L;

    private final DockerCli docker;
    private final DockerRunDir runDirectory;
    private final Path workingDirectory;
    private final ConsoleLogger logger;
    /**
     * Written only by the export, under the lock, and read by the getters from other threads.
     */
    private volatile long storedCount;
    private volatile long skippedCount;
    private volatile long failedCount;
    private volatile long reusedCount;

    private final RowSource restoredImages;
    private final Supplier<TimeBudget> exportBudget;
    private final Optional<Instant> buildHistoryCutoff;
    private final int exportParallelism;
    private final ImageGlobMatcher exclusions;

    /**
     * Whether the images held by the running buildx builders are stored as well.
     */
    private final boolean exportBuilders;
    // Set by stop(), read by the export and its save workers
    private volatile boolean stopped;
    @Nullable
    private volatile ExecutorService exportExecutor;

    // Held by export(); stop() waits on it so that it returns only once a running export has finished.
    private final ReentrantLock lock = new ReentrantLock();

    private final Map<String, Optional<LocalImage>> detailsByReference = new HashMap<>();
    /**
     * The canonical references of the build record's materials that are kept for export.
     */
    private Set<String> usedReferences = Set.of();

    @Nullable
    private List<LocalImage> localImages;

    public DockerContentProvider(
        DockerCli docker,
        DockerRunDir runDir,
        Path workingDirectory,
        ConsoleLogger consoleLogger
    ) {
        this(docker, runDir, workingDirectory, consoleLogger, RowSource.empty());
    }

    public DockerContentProvider(
        DockerCli docker,
        DockerRunDir runDir,
        Path workingDirectory,
        ConsoleLogger consoleLogger,
        RowSource restoredContainerImages
    ) {
        // Passed as a supplier so each export starts a fresh 300-second budget.
        this(docker, runDir, workingDirectory, consoleLogger, restoredContainerImages, () -> TimeBudget.of(Duration.ofSeconds(300)));
    }

    public DockerContentProvider(
        DockerCli docker,
        DockerRunDir runDir,
        Path workingDirectory,
        ConsoleLogger consoleLogger,
        RowSource restoredContainerImages,
        Supplier<TimeBudget> exportBudget
    ) {
        this(docker, runDir, workingDirectory, consoleLogger, restoredContainerImages, exportBudget, Optional.empty());
    }

    public DockerContentProvider(
        DockerCli docker,
        DockerRunDir runDir,
        Path workingDirectory,
        ConsoleLogger consoleLogger,
        RowSource restoredContainerImages,
        Supplier<TimeBudget> exportBudget,
        Optional<Instant> buildHistoryCutoff
    ) {
        this(docker, runDir, workingDirectory, consoleLogger, restoredContainerImages, exportBudget, buildHistoryCutoff, 1);
    }

    public DockerContentProvider(
        DockerCli docker,
        DockerRunDir runDir,
        Path workingDirectory,
        ConsoleLogger consoleLogger,
        RowSource restoredContainerImages,
        Supplier<TimeBudget> exportBudget,
        Optional<Instant> buildHistoryCutoff,
        int exportParallelism
    ) {
        this(docker, runDir, workingDirectory, consoleLogger, restoredContainerImages, exportBudget, buildHistoryCutoff, exportParallelism,
            ImageGlobMatcher.empty());
    }

    public DockerContentProvider(
        DockerCli docker,
        DockerRunDir runDir,
        Path workingDirectory,
        ConsoleLogger consoleLogger,
        RowSource restoredContainerImages,
        Supplier<TimeBudget> exportBudget,
        Optional<Instant> buildHistoryCutoff,
        int exportParallelism,
        ImageGlobMatcher exclusions
    ) {
        this(docker, runDir, workingDirectory, consoleLogger, restoredContainerImages, exportBudget, buildHistoryCutoff, exportParallelism,
            exclusions, false);
    }

    public DockerContentProvider(
        DockerCli docker,
        DockerRunDir runDir,
        Path workingDirectory,
        ConsoleLogger consoleLogger,
        RowSource restoredContainerImages,
        Supplier<TimeBudget> exportBudget,
        Optional<Instant> buildHistoryCutoff,
        int exportParallelism,
        ImageGlobMatcher exclusions,
        boolean exportBuilders
    ) {
        this.exclusions = exclusions;
        this.exportBuilders = exportBuilders;
        this.docker = docker;
        this.runDirectory = runDir;
        this.workingDirectory = workingDirectory;
        this.logger = consoleLogger;
        this.restoredImages = restoredContainerImages;
        this.exportBudget = exportBudget;
        this.buildHistoryCutoff = buildHistoryCutoff;
        // A parallelism of zero or less becomes 1.
        this.exportParallelism = Math.max(1, exportParallelism);
    }

    public long getStoredCount() {
        return storedCount;
    }

    public long getSkippedCount() {
        return skippedCount;
    }

    /** Images not cached this run because they could not be exported, out of budget or otherwise. */
    public long getFailedCount() {
        return failedCount;
    }

    public long getReusedCount() {
        return reusedCount;
    }

    @Override
    public ExportResult export() {
        lock.lock();
        try {
            // stop() sets stopped before waiting on the lock, so an export that gets the lock
            // after a stop does nothing.
            if (stopped) { // the run was stopped before this export got the lock
                return new ExportResult(List.of());
            }
            return exportImages();
        } catch (RuntimeException e) {
            // The daemon could be unreachable or otherwise fail
            logger.warn("Skipping Docker content: %s", describe(e));
            // Deletes the whole run directory, including any partial layout.
            cleanUp(); // remove whatever the failed export left behind
            return new ExportResult(List.of());
        } finally {
            lock.unlock();
        }
    }

    public void stop() {
        stopped = true;
        // Cancel the saves still pending
        ExecutorService exportExecutor = this.exportExecutor;
        if (exportExecutor != null) {
            // shutdownNow returns the saves that never started without running them, so their
            // futures would never complete. Cancelling them makes the export's pending get() throw
            // CancellationException instead of blocking. export() catches that as a
            // RuntimeException, logs it and cleans up.
            exportExecutor.shutdownNow().forEach(runnable -> {
                if (runnable instanceof Future<?> future) {
                    future.cancel(true);
                }
            });
        }
        // Wait, for a bounded time, until a running export has finished
        try {
            // The lock is taken only to wait until export() releases it, and is released straight
            // away. Because the lock is reentrant, a call from the exporting thread itself does
            // not wait.
            if (lock.tryLock(shutdownTimeoutSeconds, TimeUnit.SECONDS)) {
                lock.unlock();
            } else {
                logger.warn("Docker: the export did not stop within %ds, its files may be left behind", shutdownTimeoutSeconds);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String describe(Exception e) {
        // Falls back to the class's simple name when the exception has no message.
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    /**
     * Collects the references to store, reuses the restored images that are unchanged, exports the
     * rest into the layout directory and builds the blob elements.
     */
    private ExportResult exportImages() {
        // The caches and usedReferences belong to one export, so they are reset before each one.
        // This runs under the lock.
        detailsByReference.clear();
        localImages = null;
        Optional<DockerEventSummary> eventLog = fetchDaemonEventLog();
        usedReferences = Set.of();

        // The build's references plus the carried-over restored ones, minus the ones the job replaced
        List<String> references = filterReplaced(carryOverRestored(collectBuildReferences()), buildImageUsage(eventLog));
        List<LoadedImage> restored = reuseRestored(references);

        // a reused restored image is not exported again
        Set<String> restoredRefs = restored.stream()
            .map(row -> ImageReferences.normalizeReference(row.reference()))
            .collect(Collectors.toSet());
        List<String> toStore = references.stream().filter(ref -> !restoredRefs.contains(ImageReferences.normalizeReference(ref))).toList();
        // With builder export enabled, the layout is still prepared even when there is nothing
        // else to store, because builder images are collected afterwards.
        if (toStore.isEmpty() && restored.isEmpty() && !exportBuilders) {
            return new ExportResult(List.of());
        }
        // Delete the previous run's layout
        runDirectory.resetLayout();

        Path layoutDir = ExceptionWrapper.call(() -> Files.createDirectories(runDirectory.layoutDir()));

        TimeBudget budget = exportBudget.get();
        // Exported rows by reference, first one wins
        LinkedHashMap<String, LoadedImage> exported = new LinkedHashMap<>();
        List<String> skippedReferences = new ArrayList<>();
        int failures = 0;

        // Save smallest first, so only the biggest images are at risk when the budget runs out
        List<String> sorted = sortByCreated(toStore);

        // The saves run on the pool; each finished archive is merged in order, checking for a stop
        // between images
        AtomicBoolean daemonGone = new AtomicBoolean();
        ExecutorService pool = ExecutorFactory.newFixedPool(
            Math.min(exportParallelism, Math.max(1, sorted.size())), "docker-save-%d");
        // Published through the volatile field so stop(), on another thread, can shut this pool
        // down.
        exportExecutor = pool;
        try {
            List<Future<SaveOutcome>> futures = new ArrayList<>();
            for (int i = 0; i < sorted.size(); i++) {
                String reference = sorted.get(i);
                Path archive = runDirectory.imageTar(i);
                // Archive i belongs to sorted reference i, so the finally block can delete all
                // archives by index.
                futures.add(pool.submit(() -> saveImage(reference, archive, budget, daemonGone)));
            }
            // Futures are awaited in submission order, so archives are merged in the sorted order
            // whatever order the saves finish in. A stop ends the loop early, and the saves not
            // yet awaited are stopped in the finally block.
            for (int i = 0; i < sorted.size() && !stopped; i++) {
                String reference = sorted.get(i);
                switch (awaitSave(futures.get(i))) {
                    case SaveOutcome.Saved saved -> {
                        try {
                            // Each archive ships its own index.json; drop the previous one before unpacking
                            ExceptionWrapper.call(() -> Files.deleteIfExists(layoutDir.resolve("index.json")));
                            extractArchive(saved.archive(), layoutDir);
                            OciLayouts.readRows(layoutDir, reference).forEach(row -> exported.putIfAbsent(row.reference(), row));
                            logger.info("Docker: exported '%s' in %ds", reference, saved.elapsed().toSeconds());
                        } catch (RuntimeException e) {
                            failures++;
                            logger.warn("Docker: not caching '%s', it could not be exported: %s", reference, describe(e));
                        } finally {
                            // The archive is deleted once unpacked, whether or not the merge
                            // succeeded.
                            deleteArchive(saved.archive());
                        }
                    }
                    case SaveOutcome.Skipped skipped -> skippedReferences.add(reference);
                    case SaveOutcome.Failed failed -> {
                        failures++;
                        logger.warn("Docker: not caching '%s', it could not be exported: %s", reference, failed.message());
                    }
                }
            }
        } finally {
            // Stop the remaining saves and delete their archives
            pool.shutdownNow();
            // The pool is awaited before the archives are deleted, so a save still writing does
            // not recreate its archive afterwards. Archives are deleted for every index, including
            // those saved but never merged because the loop ended early.
            awaitPool(pool);
            for (int i = 0; i < sorted.size(); i++) {
                deleteArchive(runDirectory.imageTar(i));
            }
        }

        if (!skippedReferences.isEmpty()) {
            String noun = Plurals.of(skippedReferences.size(), "image", "images");
            if (daemonGone.get()) {
                logger.info("Docker: the daemon stopped answering, not caching %d %s this run: %s", skippedReferences.size(), noun, String.join(", ", skippedReferences));
            } else {
                logger.info("Docker: export budget of %ds spent, not caching %d %s this run: %s", budget.totalSeconds(), skippedReferences.size(), noun, String.join(", ", skippedReferences));
            }
        }
        // Budget and daemon skips plus failed saves and extractions. For example, 2 skipped and 1
        // failed gives 3.
        failedCount = skippedReferences.size() + failures;

        // Keyed by normalized reference; a restored row replaces an exported one of the same reference
        LinkedHashMap<String, LoadedImage> byRef = new LinkedHashMap<>();
        // Restored rows are put last, so they replace exported rows of the same normalized
        // reference. A replaced key keeps the position of its first insertion.
        exported.values().forEach(row -> byRef.put(ImageReferences.normalizeReference(row.reference()), row));
        restored.forEach(row -> byRef.put(ImageReferences.normalizeReference(row.reference()), row));
        List<LoadedImage> rows = List.copyOf(byRef.values());

        CacheRoot root = CacheRoot.dockerImageStore(layoutDir);
        LinkedHashMap<String, ArtifactElement> elements = new LinkedHashMap<>();
        // One element per exported blob file that an exported image names
        layoutFilesFor(List.copyOf(exported.values()), layoutDir).forEach(file ->
            elements.putIfAbsent(file.getFileName().toString(),
                blobEntry(root, file.getFileName().toString())));
        // Builder images, when enabled, and the restored images add elements for their blobs;
        // an element already present is kept
        List<LoadedImage> exportedBuilders = exportBuilders && !stopped
            ? exportBuilderImages(layoutDir, budget, daemonGone.get())
            : List.of();
        Stream.concat(restored.stream(), exportedBuilders.stream()).flatMap(row -> row.blobDigests().stream())
            .map(OciLayouts::digestHex)
            .forEach(digest -> elements.putIfAbsent(digest, blobEntry(root, digest)));
        // Give each image's top manifest element an entry key, unless it already has one
        Stream.concat(rows.stream(), exportedBuilders.stream()).forEach(row -> elements.computeIfPresent(
            OciLayouts.digestHex(row.topDigest()),
            (digest, element) -> element.getPackageUrl().isPresent() ? element : element.withPackageUrl(toEntryKey(row))));

        storedCount = rows.size();
        reusedCount = restored.size();
        if (!rows.isEmpty()) {
            logger.info("Docker: storing %d %s: %s", rows.size(), Plurals.of(rows.size(), "image", "images"), String.join(", ", rows.stream().map(LoadedImage::reference).toList()));
        }
        return new ExportResult(List.copyOf(elements.values()), rows, exportedBuilders);
    }

    /**
     * Exports the base images held by the running buildx builders, unless the daemon stopped
     * answering or the export budget is spent.
     */
    private List<LoadedImage> exportBuilderImages(Path layoutDir, TimeBudget budget, boolean daemonGone) {
        if (daemonGone) {
            logger.info("Docker builders: the daemon stopped answering, not caching builder images this run");
            return List.of();
        }
        if (budget.isExpired()) {
            logger.info("Docker builders: export budget spent, not caching builder images this run");
            return List.of();
        }
        try {
            return collectBuilderRows(layoutDir);
        } catch (RuntimeException e) {
            // A failure here must not fail the rest of the export
            logger.warn("Docker builders: skipping every builder: %s", describe(e));
            return List.of();
        }
    }

    private List<LoadedImage> collectBuilderRows(Path layoutDir) {
        List<String> builders = docker.listBuilders();
        if (builders.isEmpty()) {
            logger.info("Docker builders: none running, so builder images were not stored. Run this before the builder is removed (on GitHub Actions, after docker/setup-buildx-action).");
            return List.of();
        }
        // Created even when no builder yields a blob.
        Path blobs = layoutDir.resolve("blobs/sha256");
        ExceptionWrapper.call(() -> Files.createDirectories(blobs));
        LinkedHashMap<String, LoadedImage> rowsByTopDigest = new LinkedHashMap<>();
        // Each builder's blobs are copied into this scratch directory, read, then deleted, so at
        // most one builder's blobs are on disk at a time
        Path scratch = runDirectory.builderScratchDir();
        for (String builder : builders) {
            if (stopped) {
                break;
            }
            try {
                Optional<DockerCli.BuilderContainer> container = docker.findContentStore(builder);
                // Builders without a blob store are skipped silently.
                if (container.isEmpty() || !container.get().hasBlobStore()) {
                    continue;
                }
                // The scratch directory is cleared first so no earlier builder's blobs are mixed
                // into this builder's copy.
                FileDeleter.deleteRecursively(scratch);
                // Only the parent is created; blobs/sha256 itself is the target of the copy.
                Files.createDirectories(scratch.resolve("blobs/sha256").getParent());
                if (!docker.copyFromBuilder(builder, container.get().contentStore() + "/blobs/sha256", scratch.resolve("blobs/sha256"))) {
                    continue;
                }
                // The copied images, minus the excluded ones
                List<LoadedImage> baseImages = OciLayoutReader.collectImages(scratch).stream()
                    .filter(row -> exclusions.firstMatchingGlob(row.reference()).isEmpty())
                    .toList();
                int newBlobs = moveBlobs(scratch, blobs, baseImages, rowsByTopDigest);
                logger.info("Docker builders: %s: %d %s%s, %d new %s",
                    builder,
                    baseImages.size(),
                    Plurals.of(baseImages.size(), "base image", "base images"),
                    baseImages.isEmpty()
                        ? ""
                        : " (" + String.join(", ", baseImages.stream().map(LoadedImage::reference).toList()) + ")",
                    newBlobs,
                    Plurals.of(newBlobs, "blob", "blobs"));
            } catch (DockerCli.CommandAbortedException aborted) {
                // A builder that did not answer ends the builder export
                logger.warn("Docker builders: %s did not answer, skipping it and the builders after it: %s", builder, describe(aborted));
                // An abort ends the loop, while any other failure skips only this builder.
                break;
            } catch (IOException | RuntimeException e) {
                logger.warn("Docker builders: skipping %s: %s", builder, describe(e));
            } finally {
                try {
                    FileDeleter.deleteRecursively(scratch);
                } catch (IOException | RuntimeException e) {
                    logger.warn("Docker builders: failed to delete the copy of %s's blobs in '%s': %s", builder, scratch, describe(e));
                }
            }
        }
        return List.copyOf(rowsByTopDigest.values());
    }

    /**
     * Moves the blobs of {@code rows} from the scratch copy into the layout, returning how many were
     * moved, and merges each row, limited to the blobs the layout now holds, into {@code rowsByTopDigest}.
     */
    private static int moveBlobs(Path scratch, Path layoutBlobs, List<LoadedImage> rows, Map<String, LoadedImage> rowsByTopDigest)
        throws IOException {
        int moved = 0;
        for (LoadedImage row : rows) {
            ArrayList<String> present = new ArrayList<>();
            for (String digest : row.blobDigests()) {
                Path source = OciLayouts.blobPath(scratch, digest);
                Path target = layoutBlobs.resolve(OciLayouts.digestHex(digest));
                // A blob already in the layout, moved for an earlier image or builder, counts as
                // present without being moved. A blob in neither place is left out of the row.
                if (Files.isRegularFile(source) && !Files.exists(target)) {
                    Files.move(source, target);
                    moved++;
                }
                if (Files.exists(target)) {
                    present.add(digest);
                }
            }
            // When two builders hold the same top manifest, their blob lists are joined without
            // duplicates, in order of first appearance.
            rowsByTopDigest.merge(row.topDigest(), row.withBlobDigests(present),
                (current, incoming) -> current.withBlobDigests(
                    Stream.concat(current.blobDigests().stream(), incoming.blobDigests().stream()).distinct().toList()));
        }
        return moved;
    }

    /**
     * Saves one image to {@code archive}, deleting a partial archive on failure. Skipped when the
     * run was stopped, the daemon stopped answering or the budget is spent. Runs on the pool.
     */
    private SaveOutcome saveImage(String reference, Path archive, TimeBudget budget, AtomicBoolean daemonGone) {
        // Checked only before a save starts. A save already running is bounded by the remaining
        // budget passed as its timeout.
        if (stopped || daemonGone.get() || budget.isExpired()) {
            return new SaveOutcome.Skipped();
        }
        long nanoTime = System.nanoTime();
        try {
            docker.saveImages(List.of(reference), archive, budget.remainingSeconds());
            return new SaveOutcome.Saved(archive, Duration.ofNanos(System.nanoTime() - nanoTime));
        } catch (DockerCli.CommandAbortedException aborted) {
            // An abort other than the save's timeout means the daemon stopped answering
            deleteArchive(archive);
            // A timeout alone leaves the other saves free to try. Any other abort marks the daemon
            // gone, so every later save is skipped.
            if (!aborted.isTimeout()) {
                daemonGone.set(true);
            }
            return new SaveOutcome.Skipped();
        } catch (DockerCli.ProcessFailedException failure) {
            deleteArchive(archive);
            return new SaveOutcome.Failed(failure.getMessage());
        } catch (RuntimeException e) {
            deleteArchive(archive);
            return new SaveOutcome.Failed(describe(e));
        }
    }

    private sealed interface SaveOutcome permits SaveOutcome.Saved, SaveOutcome.Skipped, SaveOutcome.Failed {
        record Saved(Path archive, Duration elapsed) implements SaveOutcome {
        }

        record Skipped() implements SaveOutcome {
        }

        record Failed(String message) implements SaveOutcome {
        }
    }

    private static SaveOutcome awaitSave(Future<SaveOutcome> save) {
        try {
            return save.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for docker save", e);
        } catch (ExecutionException e) {
            // saveImage turns runtime exceptions into outcomes, so this is reached only by a
            // throwable it does not catch.
            throw new IllegalStateException("docker save failed unexpectedly", e.getCause());
        }
    }

    private void awaitPool(ExecutorService pool) {
        try {
            if (!pool.awaitTermination(shutdownTimeoutSeconds, TimeUnit.SECONDS)) {
                // The message states the timeout in seconds, so keep it in step with
                // shutdownTimeoutSeconds.
                logger.warn("Docker: a docker save did not stop within 30s, its archive may be left behind");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The entry key of an image: the last path segment of its repository and its top manifest digest. */
    static PackageUrl toEntryKey(LoadedImage row) {
        String repository = ImageReferences.repositoryOf(row.reference());
        // lastIndexOf returns -1 when there is no '/', so the whole repository is used. For a
        // repository a/b/c the name is c.
        return PackageUrl.ofOciDigest(repository.substring(repository.lastIndexOf('/') + 1), row.topDigest());
    }

    /** A blob element for the layout file {@code blobs/sha256/<hex>}. */
    private static ArtifactElement blobEntry(CacheRoot root, String hex) {
        return new ArtifactElement(root, DockerContentType.DOCKER_BLOB,
            Path.of("blobs", "sha256", hex)).withDigest(hex);
    }

    /** The restored rows of {@code references} whose local image still matches them, in reference order. */
    private List<LoadedImage> reuseRestored(List<String> references) {
        // Only the Rows form carries restored images; any other source means nothing was restored.
        if (!(restoredImages instanceof RowSource.Rows restoredRows)) {
            return List.of();
        }
        Map<String, LoadedImage> byRef = restoredRows.rows().stream()
            .collect(Collectors.toMap(row -> ImageReferences.normalizeReference(row.reference()), row -> row, (first, second) -> first));
        // Inspect all references in one batch
        cacheDetails(references);
        ArrayList<LoadedImage> reused = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (String reference : references) {
            String normalized = ImageReferences.normalizeReference(reference);
            // References that normalize alike are considered once.
            if (!seen.add(normalized)) {
                continue;
            }
            LoadedImage row = byRef.get(normalized);
            if (row != null && detailsOf(reference).filter(details -> matchesRow(details, row)).isPresent()) {
                reused.add(row);
            }
        }
        if (!reused.isEmpty()) {
            logger.info("Docker: reusing %d restored %s unchanged since the restore: %s",
                reused.size(),
                Plurals.of(reused.size(), "image", "images"),
                String.join(", ", reused.stream().map(LoadedImage::reference).toList()));
        }
        return reused;
    }

    /**
     * Reads the daemon's events since the restore. Empty when there are no restored images or no
     * cutoff, when the read fails, or when the event log does not reach back to the restore.
     */
    private Optional<DockerEventSummary> fetchDaemonEventLog() {
        if (!(restoredImages instanceof RowSource.Rows restoredRows)) {
            return Optional.empty();
        }
        if (restoredRows.rows().isEmpty() || buildHistoryCutoff.isEmpty()) {
            return Optional.empty();
        }
        try {
            DockerEventSummary summary = docker.recentEvents(buildHistoryCutoff.get());
            if (!summary.complete()) {
                logger.info("Docker: the daemon's event log does not reach back to the restore, carrying over every restored image");
                return Optional.empty();
            }
            logger.info("Docker: %d daemon %s since the restore name %d %s used",
                summary.eventCount(), Plurals.of(summary.eventCount(), "event", "events"),
                summary.images().size(), Plurals.of(summary.images().size(), "image", "images"));
            return Optional.of(summary);
        } catch (DockerCli.ProcessFailedException | IllegalStateException e) {
            logger.warn("Docker: carrying over every restored image, the daemon's event log could not be read: %s",
                describe(e));
            return Optional.empty();
        }
    }

    /**
     * Adds to the build's references every restored digest-pinned, cacheable reference they do not
     * name yet, when a local image still matches the restored row.
     */
    private List<String> carryOverRestored(List<String> references) {
        if (!(restoredImages instanceof RowSource.Rows restoredRows)) {
            return references;
        }
        HashSet<String> set = references.stream()
            .map(ImageReferences::normalizeReference)
            .collect(Collectors.toCollection(HashSet::new));
        ArrayList<String> carried = new ArrayList<>(references);
        for (LoadedImage row : restoredRows.rows()) {
            String normalized = ImageReferences.normalizeReference(row.reference());
            if (!ImageReferences.hasDigest(row.reference()) || set.contains(normalized)) {
                continue;
            }
            if (!isCacheable(row.reference())) {
                continue;
            }
            Optional<LocalImage> match = listLocalImages().stream()
                .filter(loaded -> matchesRow(loaded, row))
                .findFirst();
            if (match.isPresent()) {
                // The match was found by scanning the store, not by the reference, so it is cached
                // under the reference for later detailsOf calls.
                detailsByReference.put(normalized, match);
                set.add(normalized);
                carried.add(row.reference());
                continue;
            }
            logger.info("Docker: not carrying over '%s', the image store no longer holds it", row.reference());
        }
        return List.copyOf(carried);
    }

    /** What the job used: the image ids each used reference resolves to, and the used image ids. Empty when nothing is known. */
    private Optional<ImageUsage> buildImageUsage(Optional<DockerEventSummary> imageUse) {
        if (imageUse.isEmpty()) {
            return Optional.empty();
        }
        Set<String> images = imageUse.get().images();
        // Inspect in batches
        cacheDetails(List.copyOf(images));
        // Reads the usedReferences set by collectBuildReferences during this export.
        cacheDetails(List.copyOf(usedReferences));

        HashMap<String, Optional<String>> digestByReference = new HashMap<>();
        // The references the build record names count as used
        usedReferences.forEach(reference
            -> digestByReference.put(reference, detailsOf(reference).map(LocalImage::getReference)));
        HashSet<String> restoredIds = new HashSet<>();
        for (String image : images) {
            Optional<LocalImage> details = detailsOf(image);
            // An id-form entry is itself a used image id, not a reference.
            if (image.startsWith("sha256:")) {
                restoredIds.add(image);
            } else {
                digestByReference.put(ImageReferences.normalizeReference(image),
                    details.map(LocalImage::getReference));
            }
            details.ifPresent(loaded -> {
                // The id of every resolved image counts as used, and each of its tags and aliases
                // maps to that id, so any name of a used image counts as used.
                restoredIds.add(loaded.getReference());
                Stream.concat(loaded.getTags().stream(), loaded.getAliases().stream())
                    .forEach(tag -> digestByReference.put(ImageReferences.normalizeReference(tag),
                        Optional.of(loaded.getReference())));
            });
        }
        return Optional.of(new ImageUsage(Map.copyOf(digestByReference), Set.copyOf(restoredIds)));
    }

    /**
     * Drops the restored references the job did not use but replaced: another reference of the same
     * repository, neither restored nor resolving to a restored image, was used instead. Unused
     * restored references without such a replacement are kept and reported.
     */
    private List<String> filterReplaced(List<String> references, Optional<ImageUsage> used) {
        if (used.isEmpty() || !(restoredImages instanceof RowSource.Rows restoredRows)) {
            return references;
        }
        Set<String> restoredRefs = restoredRows.rows().stream()
            .map(row -> ImageReferences.normalizeReference(row.reference()))
            .collect(Collectors.toSet());
        cacheDetails(references);
        Set<String> restoredDigests = references.stream()
            .filter(ref -> restoredRefs.contains(ImageReferences.normalizeReference(ref)))
            .flatMap(ref -> detailsOf(ref).map(LocalImage::getReference).stream())
            .collect(Collectors.toSet());
        ArrayList<String> kept = new ArrayList<>(references.size());
        ArrayList<String> replaced = new ArrayList<>();
        ArrayList<String> unused = new ArrayList<>();
        for (String reference : references) {
            String normalized = ImageReferences.normalizeReference(reference);
            // A restored reference is kept when its name or its image id was used. It is dropped
            // when another reference of its repository replaced it. Otherwise it is kept and
            // reported as unused.
            if (!restoredRefs.contains(normalized)
                || used.get().matchesDetails(normalized, detailsOf(reference))) {
                kept.add(reference);
            } else if (used.get().isRestoredElsewhere(normalized, restoredRefs, restoredDigests)) {
                replaced.add(reference);
            } else {
                kept.add(reference);
                unused.add(reference);
            }
        }
        if (!replaced.isEmpty()) {
            logger.info("Docker: not carrying over %d restored %s the job replaced with another tag or digest: %s",
                replaced.size(),
                Plurals.of(replaced.size(), "image", "images"),
                String.join(", ", replaced));
        }
        if (!unused.isEmpty()) {
            logger.info("Docker: carrying over %d restored %s nothing used since the restore: %s",
                unused.size(),
                Plurals.of(unused.size(), "image", "images"),
                String.join(", ", unused));
        }
        return List.copyOf(kept);
    }

    /**
     * What the job used: the references it used with the image id each resolved to, if any, and
     * the image ids it used.
     */
    private record ImageUsage(
        Map<String, Optional<String>> digestByReference,
        Set<String> digests
    ) {
        boolean matchesDetails(String canonicalReference, Optional<LocalImage> details) {
            // A reference counts as used when that name was used, or when its image id was used
            // under any name.
            return digestByReference.containsKey(canonicalReference)
                || details.map(LocalImage::getReference).filter(digests::contains).isPresent();
        }

        /**
         * Whether the job used another reference of the same repository that is not restored and
         * does not resolve to a restored image.
         */
        boolean isRestoredElsewhere(String canonicalReference, Set<String> restored, Set<String> restoredIds) {
            String repository = ImageReferences.repositoryOf(canonicalReference);
            // For example, if restored app:1 is unused and the job used app:2, resolving to an id
            // no restored reference has, app:1 counts as replaced. If app:2 resolves to the id of
            // a restored reference, app:1 does not count as replaced.
            return digestByReference.entrySet().stream()
                .filter(entry -> !restored.contains(entry.getKey())
                    && entry.getValue().filter(restoredIds::contains).isEmpty())
                .anyMatch(entry -> ImageReferences.repositoryOf(entry.getKey()).equals(repository));
        }
    }

    private static boolean matchesRow(LocalImage details, LoadedImage row) {
        return details.digestOptional()
            .<Boolean>map(row.topDigest()::equals)
            // Without a digest, the image id must be one of the row's blobs
            .orElseGet(() -> row.blobDigests().contains(details.getReference()));
    }

    /** Sorts references by image size, smallest first. */
    private List<String> sortByCreated(List<String> references) {
        // Inspect all references in one batch
        cacheDetails(references);
        HashMap<String, Long> sizeByReference = new HashMap<>();
        for (String reference : references) {
            sizeByReference.put(reference, detailsOf(reference)
                .map(loaded -> loaded.sizeOptional().orElse(Long.MAX_VALUE))
                .orElse(Long.MAX_VALUE) // unknown size sorts last
            );
        }
        return references.stream()
            .sorted(Comparator.comparingLong(sizeByReference::get))
            .toList();
    }

    /** The layout's blob files that one of {@code rows} names. */
    private List<Path> layoutFilesFor(List<LoadedImage> rows, Path layoutDir) {
        Set<String> digests = rows.stream()
            .flatMap(row -> row.blobDigests().stream())
            .map(OciLayouts::digestHex)
            .collect(Collectors.toSet());
        List<Path> files = OciLayouts.listBlobs(layoutDir);
        List<Path> named = files.stream()
            .filter(path -> digests.contains(path.getFileName().toString()))
            .toList();
        // Blob files in the layout that no exported image names are left out of the elements.
        if (named.size() != files.size()) {
            logger.info("Docker: not caching %d exported %s, no image in the export names them",
                files.size() - named.size(),
                Plurals.of(files.size() - named.size(), "blob", "blobs"));
        }
        return named;
    }

    /**
     * The references to export: the cacheable images the build records name and that the build did
     * not produce, then every other cacheable image in the store. Without a build record, every
     * cacheable image in the store the build did not produce.
     */
    private List<String> collectBuildReferences() {
        BuildxHistory.References history = docker.listBuildRecords(workingDirectory, buildHistoryCutoff);
        List<BuildxHistory.Material> materials = history.materials();
        Set<String> produced = history.attachments();
        if (materials.isEmpty()) {
            logger.info("Docker: no image named by a build record, storing what the image store holds");
            return listUnnamedImages(Set.of(), produced);
        }
        // Inspect the pinned materials in one batch
        cacheDetails(materials.stream().map(BuildxHistory.Material::uri).filter(ImageReferences::isPinned).toList());
        LinkedHashSet<String> carried = new LinkedHashSet<>();
        HashSet<String> seen = new HashSet<>();
        for (BuildxHistory.Material material : materials) {
            String uri = material.uri();
            // Every URI is recorded in seen, cacheable or not, so listUnnamedImages leaves all of
            // them out. A rejected material is therefore not picked up again from the store.
            // Because seen.add runs first, a duplicate URI does not reach isCacheable and is not
            // counted twice in skippedCount.
            if (!seen.add(uri) || !isCacheable(uri)) {
                continue;
            }
            if (produced.contains(material.digest())) {
                logger.info("Docker: not caching '%s', this build produced it", uri);
                continue;
            }
            Optional<LocalImage> details = detailsOf(uri);
            Optional<String> digest = details.flatMap(LocalImage::digestOptional);
            if (digest.isPresent()) {
                if (produced.contains(digest.get())) {
                    logger.info("Docker: not caching '%s', this build produced it", uri);
                    continue;
                }
                carried.add(uri);
                continue;
            }
            // Without a digest: keep it when the local image or another local image matches the
            // material's digest, else try to pull it by that digest
            if (details.filter(loaded -> loaded.matchesDigest(material.digest())).isPresent()
                || tagLocalImage(uri, material.digest())
            ) {
                carried.add(uri);
            } else if (registerImage(uri, material.digest())) {
                // The cached details predate the pull
                detailsByReference.remove(ImageReferences.normalizeReference(uri));
                carried.add(uri);
            }
        }
        List<String> carriedList = List.copyOf(carried);
        // Holds only the materials kept after the cacheable and produced checks.
        usedReferences = carriedList.stream().map(ImageReferences::normalizeReference).collect(Collectors.toSet());
        List<String> unlisted;
        try {
            unlisted = listUnnamedImages(seen, produced);
        } catch (DockerCli.ProcessFailedException failure) {
            logger.warn("Docker: storing only what the build used, the image store could not be listed: %s", failure.getMessage());
            return carriedList;
        }
        // Build references come first, and duplicates from the store listing are dropped.
        LinkedHashSet<String> all = new LinkedHashSet<>(carriedList);
        all.addAll(unlisted);
        return List.copyOf(all);
    }

    /**
     * The cacheable images in the store that the build records do not name, minus the ones this
     * build produced.
     */
    private List<String> listUnnamedImages(Set<String> namedByBuildRecord, Set<String> producedDigests) {
        Set<String> named = namedByBuildRecord.stream()
            .map(ImageReferences::normalizeReference)
            .collect(Collectors.toSet());
        List<String> candidates = filterCacheable(
            docker.listImages().stream()
                .filter(reference -> !named.contains(ImageReferences.normalizeReference(reference)))
                .toList()
        );
        // Nothing produced means nothing to drop, so the inspect is skipped.
        return producedDigests.isEmpty() ? candidates : excludeProduced(candidates, producedDigests);
    }

    /** Drops the references whose local image this build produced. */
    private List<String> excludeProduced(List<String> references, Set<String> producedDigests) {
        cacheDetails(references);
        ArrayList<String> kept = new ArrayList<>(references.size());
        for (String reference : references) {
            if (detailsOf(reference).filter(details -> isProduced(details, producedDigests)).isPresent()) {
                logger.info("Docker: not caching '%s', this build produced it", reference);
            } else {
                kept.add(reference);
            }
        }
        return List.copyOf(kept);
    }

    private static boolean isProduced(LocalImage details, Set<String> producedDigests) {
        // An image counts as produced when either its repository digest or its image id is in the
        // produced set.
        return details.digestOptional().filter(producedDigests::contains).isPresent()
            || producedDigests.contains(details.getReference());
    }

    /** Fetches the local-store details of the references not asked before, in one batch, so they answer from the cache afterwards. */
    private void cacheDetails(List<String> references) {
        LinkedHashMap<String, String> missing = new LinkedHashMap<>();
        for (String reference : references) {
            String normalized = ImageReferences.normalizeReference(reference);
            if (!detailsByReference.containsKey(normalized)) {
                // putIfAbsent keeps the first spelling of each normalized reference, and only that
                // spelling is inspected.
                missing.putIfAbsent(normalized, reference);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        Map<String, LocalImage> loaded = docker.inspectImages(List.copyOf(missing.values()));
        // References the inspect does not return are cached as empty, so they are not inspected
        // again during this export. The result is looked up by the exact spelling that was sent.
        missing.forEach((normalized, reference) -> detailsByReference.put(normalized, Optional.ofNullable(loaded.get(reference))));
    }

    /** The details of {@code reference} held in the local store, looked up on first use. */
    private Optional<LocalImage> detailsOf(String reference) {
        cacheDetails(List.of(reference));
        return detailsByReference.get(ImageReferences.normalizeReference(reference));
    }

    /**
     * Tags a local image matching {@code digest} as {@code reference}. Not tried once any inspected
     * image has a digest, or when no local image matches.
     */
    private boolean tagLocalImage(String reference, String digest) {
        if (detailsByReference.values().stream().anyMatch(optional -> optional.flatMap(LocalImage::digestOptional).isPresent())) {
            return false;
        }
        Optional<LocalImage> image = listLocalImages().stream()
            .filter(loaded -> loaded.matchesDigest(digest))
            .findFirst();
        if (image.isEmpty()) {
            return false;
        }
        try {
            docker.tagImage(image.get().getReference(), reference);
        } catch (DockerCli.ProcessFailedException failure) {
            logger.warn("Docker: the local image %s could not be tagged '%s': %s",
                image.get().getReference(), reference, failure.getMessage());
            return false;
        }
        // Cached so that later detailsOf calls for this reference return the tagged image.
        detailsByReference.put(ImageReferences.normalizeReference(reference), image);
        return true;
    }

    private List<LocalImage> listLocalImages() {
        // Listed once per export and reset at its start. A failed listing is cached as empty, so
        // it is not retried during this export.
        if (localImages == null) {
            try {
                localImages = List.copyOf(docker.inspectImages(docker.listImageIds()).values());
            } catch (DockerCli.ProcessFailedException failure) {
                logger.info("Docker: the local images could not be listed: %s", failure.getMessage());
                localImages = List.of();
            }
        }
        return localImages;
    }

    /**
     * Pulls {@code reference} by {@code digest} so that it is in the daemon. A failure is logged and
     * the reference is not cached.
     */
    private boolean registerImage(String reference, String digest) {
        try {
            docker.pullByDigest(reference, digest);
            return true;
        } catch (DockerCli.ProcessFailedException failure) {
            logger.warn("Docker: not caching '%s', it could not be registered: %s", reference, failure.getMessage());
            return false;
        }
    }

    private List<String> filterCacheable(List<String> references) {
        return references.stream().filter(this::isCacheable).toList();
    }

    /** Whether {@code reference} may be put into the cache: it names a tag other than :latest and matches no exclusion pattern. */
    private boolean isCacheable(String reference) {
        if (!ImageReferences.isPinned(reference)) {
            // Each rejection adds one to skippedCount. Only the export path, under the lock, calls
            // this method.
            skippedCount++;
            logger.info("Docker: not caching '%s', it names no tag or an explicit :latest", reference);
            return false;
        }
        Optional<String> excluded = exclusions.firstMatchingGlob(reference);
        if (excluded.isPresent()) {
            skippedCount++;
            logger.info("Docker: not caching '%s', it matches the --docker-exclude pattern '%s'", reference, excluded.get());
            return false;
        }
        return true;
    }

    public void cleanUp() {
        try {
            runDirectory.delete();
        } catch (IOException e) {
            logger.warn("Failed to delete the Docker export directory %s: %s", runDirectory.path(), e.getMessage());
        }
    }

    private void deleteArchive(Path archive) {
        try {
            Files.deleteIfExists(archive);
        } catch (IOException e) {
            logger.warn("Failed to delete the Docker export archive '%s': %s", archive, e.getMessage());
        }
    }

    /**
     * Extracts a docker save archive into the export layout. Blob files that already exist are left
     * as they are. An entry whose target lies outside {@code targetDir} fails the extraction.
     */
    private void extractArchive(Path archive, Path targetDir) {
        ExceptionWrapper.run(() -> {
            // Entry names are decoded as UTF-8.
            try (TarArchiveInputStream stream = new TarArchiveInputStream(Files.newInputStream(archive), StandardCharsets.UTF_8.name())) {
                TarArchiveEntry nextEntry;
                while ((nextEntry = stream.getNextEntry()) != null) {
                    // The entry is normalized before the check, so a name such as "../x" or
                    // "a/../../x" resolves outside targetDir and is refused. Path.startsWith
                    // compares whole name elements, not characters.
                    Path entryPath = targetDir.resolve(nextEntry.getName()).normalize();
                    if (!entryPath.startsWith(targetDir)) {
                        throw new IllegalStateException("Archive entry escapes the layout: " + nextEntry.getName());
                    }
                    if (nextEntry.isDirectory()) {
                        Files.createDirectories(entryPath);
                    } else if (!(nextEntry.getName().startsWith("blobs/sha256/") && Files.exists(entryPath))) {
                        Files.createDirectories(entryPath.getParent());
                        copyEntry(stream, entryPath);
                    }
                }
            }
        });
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The only caller has already refused any entry whose target escapes the layout directory")
    private static void copyEntry(TarArchiveInputStream tar, Path target) throws IOException {
        // Written beside the target and moved into place, so the target is either whole or absent
        Path temp = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
        try {
            // REPLACE_EXISTING is needed because createTempFile has already created the file. The
            // copy reads only up to the end of the current tar entry.
            Files.copy(tar, temp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            // The temp file is removed so that a failed entry leaves no stray file in the layout.
            Files.deleteIfExists(temp);
            throw e;
        }
    }

}
