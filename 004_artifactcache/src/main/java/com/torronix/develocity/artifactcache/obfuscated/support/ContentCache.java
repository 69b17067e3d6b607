/*
 * Moves cache content between local roots and a CacheClient, which is either a FileCache on a
 * local directory or a client connected through EdgeLocator. store keys every element, asks the
 * client in batches which keys it already holds, and packs and uploads the rest on a fixed thread
 * pool. Only after all uploads finish does it build a ManifestV2 that carries generations forward
 * from the previous manifest and put it under "name-hash". restore reads the newest manifest for
 * the given names and skips locations with no merger, disabled features and types the policy wants
 * refreshed. It downloads each missing entry into a staging path, merges it, then runs a
 * type-specific post-processor. Every pooled operation is bounded by the max wait time and by the
 * operation timeout.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementException;
import com.torronix.develocity.artifactcache.obfuscated.feedback.FeedbackReporter;
import com.torronix.develocity.artifactcache.obfuscated.cli.CacheOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ServerOptions;
import com.torronix.develocity.artifactcache.obfuscated.compression.Compression;
import com.torronix.develocity.artifactcache.obfuscated.content.ArtifactElement;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheEntryType;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheLocation;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheLocation.ToolCacheLocation;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType.ContentTypeSpec;
import com.torronix.develocity.artifactcache.obfuscated.content.ExportResult;
import com.torronix.develocity.artifactcache.obfuscated.content.MavenContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.SonarContentType;
import com.torronix.develocity.artifactcache.obfuscated.docker.LoadedImage;
import com.torronix.develocity.artifactcache.obfuscated.docker.OciLayouts;
import com.torronix.develocity.artifactcache.obfuscated.docker.RowSource;
import com.torronix.develocity.artifactcache.obfuscated.docker2.CacheFeatures;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeLocation;
import com.torronix.develocity.artifactcache.obfuscated.files.FileDeleter;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.model.ManifestParser;
import com.torronix.develocity.artifactcache.obfuscated.model.ManifestV2;
import com.torronix.develocity.artifactcache.obfuscated.model.ManifestV2.CacheMetadata;
import com.torronix.develocity.artifactcache.obfuscated.model.ManifestV2.ContentEntry;
import com.torronix.develocity.artifactcache.obfuscated.model.ManifestV2.TypeEntries;
import com.torronix.develocity.artifactcache.obfuscated.restore.RestoreSession;
import com.torronix.develocity.artifactcache.obfuscated.restore.StoreSession;
import com.torronix.develocity.artifactcache.obfuscated.util.ExceptionWrapper;
import com.torronix.enterprise.java.storage.StorageSize;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.InterruptedByTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Stores and restores cache images through a cache client. A store packs each found entry into a
 * compressed archive named by the hash of its files, uploads the ones the cache lacks, and writes
 * the image's manifest under "name-hash". A restore reads the newest manifest of the first image
 * name that has one and brings back the entries missing from the local roots.
 */
public class ContentCache {

    private final CacheClient client;
    private final CacheOptions options;
    private final ConsoleLogger logger;
    /**
     * Set only for a local cache directory, and used when the client itself names no deployment.
     */
    private final Optional<EdgeLocation> representedEdge;

    ContentCache(CacheClient client, CacheOptions options, ConsoleLogger logger, Optional<EdgeLocation> representedEdge) {
        this.client = client;
        this.options = options;
        this.logger = logger;
        this.representedEdge = representedEdge;
    }

    /**
     * A cache in the local directory of --local-cache-directory, or else the Edge of --dv-edge, or
     * the one the server of --dv-server names.
     */
    public static ContentCache create(ServerOptions serverOptions, CacheOptions options, Map<String, String> environment, ConsoleLogger logger, FeedbackReporter feedback) {
        if (serverOptions.localCacheDirectory != null) {
            // The local directory represents the Edge storage of --dv-edge (see the option), so
            // that Edge is the one a restore from it records.
            Optional<EdgeLocation> represented = Optional.ofNullable(serverOptions.getEdgeAddress()).map(EdgeLocation::of);
            return new ContentCache(new FileCache(serverOptions.localCacheDirectory, logger), options, logger, represented);
        }
        // Otherwise the client comes from EdgeLocator.connect and no Edge is represented, so
        // edgeLocation depends on the client alone.
        return new ContentCache(EdgeLocator.connect(serverOptions, options, logger, feedback, environment), options, logger, Optional.empty());
    }

    public Optional<EdgeLocation> edgeLocation() {
        // The client's own deployment wins, and the represented Edge fills in only when the client
        // reports none.
        return client.fetchDeployment().or(() -> representedEdge);
    }

    /** The requested features that the cache grants: the Artifact Cache if it may be read, the Setup Cache if written. */
    public CacheFeatures checkIn(CacheFeatures requested) {
        CacheClient.ServerState state;
        try {
            // join wraps any failure in a CompletionException, which the catch inspects.
            state = client.fetchHandshake().join();
        } catch (CompletionException e) {
            // An entitlement refusal becomes an error built from the Edge version and deployment,
            // and any other failure is rethrown unchanged.
            throw e.getCause() instanceof EntitlementException refused
                ? ErrorMessages2.buildEdgeException(refused, client.getEdgeVersion(), client.fetchDeployment())
                : e;
        }
        state.detail().ifPresent(handshake -> ApiVersionWarnings.warnIfOutdated(handshake, client.getEdgeVersion(), logger));
        // A feature is granted only if it was requested and the server allows it. A readable but
        // unwritable cache asked for both gives artifact cache on and setup cache off. The last
        // two flags pass through unchanged.
        return new CacheFeatures(requested.artifactCache() && state.readable(), requested.setupCache() && state.writable(),
            requested.fileJournalCleanup(), requested.includeSnapshotDependencies());
    }

    // ---------------------------------------------------------------- store

    public CacheResult store(String imageName, ExportResult content) {
        StoreSession session = new StoreSession(logger);
        // LinkedHashMap keeps export order; several elements can map to one key when their files
        // hash alike.
        Map<ArtifactElement, String> keys = new LinkedHashMap<>();
        for (ArtifactElement element : content.artifacts()) {
            // A digest the element already carries is used as is; otherwise contentKey reads every
            // file of the element.
            keys.put(element, element.getDigest().orElseGet(() -> contentKey(element)));
        }
        // Set.copyOf drops duplicate keys so each key is asked about once.
        CacheClient.ContentSizes existing = fetchSizes(List.copyOf(Set.copyOf(keys.values())));

        ExecutorService executor = Executors.newFixedThreadPool(options.effectiveOperationConcurrency());
        List<CompletableFuture<Boolean>> uploads = new ArrayList<>();
        // Seeded with the cache's known sizes and filled by upload threads with packed sizes,
        // hence a concurrent map; buildManifest sums it per type.
        Map<String, Long> sizes = new java.util.concurrent.ConcurrentHashMap<>(existing.getSizes());
        Set<String> failed = java.util.concurrent.ConcurrentHashMap.newKeySet();
        try {
            // Touched only on this thread inside forEach, so a plain HashSet suffices.
            Set<String> started = new java.util.HashSet<>();
            keys.forEach((element, key) -> {
                String path = unixPath(element.getRelativePath());
                StoreSession.StoreObserver observer = session.startEntry(element.getType(), key, path);
                Long size = existing.getSizes().get(key);
                // The key is either held by the cache or already queued for an earlier element;
                // both count as existing, the second with size 0 because its size isn't known yet.
                if (size != null || !started.add(key)) {
                    observer.existing(size == null ? 0 : size);
                    return;
                }
                // Taken before queueing, so checkWait measures time spent waiting for a pool
                // thread.
                long queuedAt = System.nanoTime();
                uploads.add(CompletableFuture.supplyAsync(() -> {
                    checkWait(queuedAt);
                    Path archive = client.resolvePath(element.getRoot().path(), key);
                    long archiveSize = ExceptionWrapper.call(() -> pack(element, archive));
                    sizes.put(key, archiveSize);
                    // The limit needs the packed size, so an oversized entry is packed before it
                    // is rejected.
                    if (!existing.fits(archiveSize)) {
                        observer.failed("Content is too large: " + archiveSize);
                        return false;
                    }
                    return withinOperationTimeout(client.upload(element.getType(), key, archive, archiveSize, observer, element.getPackageUrl()));
                }, executor).exceptionally(e -> {
                    observer.failed(ErrorMessages.describe(e));
                    return false;
                }).thenApply(uploaded -> {
                    // Keys that did not upload are collected so they can be dropped from the
                    // manifest.
                    if (!uploaded) {
                        failed.add(key);
                    }
                    return uploaded;
                }));
            });
            // Exceptions were already turned into false, so these joins do not throw for failed
            // uploads.
            uploads.forEach(CompletableFuture::join);
            // Removing by value drops every element with a failed key, including later duplicates
            // that were counted as existing.
            keys.values().removeIf(failed::contains);
        } finally {
            // After the joins the pool is idle; in the finally it is also shut down when anything
            // above throws.
            executor.shutdownNow();
        }

        ManifestV2 manifest = buildManifest(imageName, keys, sizes, content);
        String json = ExceptionWrapper.call(() -> JsonMapper.getMapper().writeValueAsString(manifest));
        // The manifest hash includes the time, so each store writes a new key under the same name.
        String imageKey = imageName + "-" + manifest.hash();
        dumpImage(imageKey, json);
        StoreSession.StoreObserver imageObserver = session.startEntry(ElementType.ImageElementType.instance(), imageKey, imageName);
        // The manifest is written only after every upload has finished, and failed keys are
        // already removed, so it lists no content that failed to upload.
        client.putEntry(imageKey, json, imageObserver).join();
        return session.complete();
    }

    private ManifestV2 buildManifest(String imageName, Map<ArtifactElement, String> keys, Map<String, Long> sizes, ExportResult content) {
        // The previous manifest of the same name supplies inception data and generations; the
        // lookup runs in a quiet session.
        Optional<ManifestV2> previous = findManifest(List.of(imageName), Optional.empty()).map(ManifestLookup::manifest);
        Instant now = Instant.now();
        EnumMap<ToolCacheLocation, TreeMap<ContentTypeSpec, TypeEntries>> cacheEntries = new EnumMap<>(ToolCacheLocation.class);
        Map<ToolCacheLocation, Map<ContentTypeSpec, List<ContentEntry>>> grouped = new EnumMap<>(ToolCacheLocation.class);
        keys.forEach((element, key) -> {
            // Elements whose root is not a tool cache location, or whose type is not a
            // ContentTypeSpec, stay out of the manifest even if they were uploaded.
            if (element.getRoot().location() instanceof ToolCacheLocation location && element.getType() instanceof ContentTypeSpec type) {
                grouped.computeIfAbsent(location, l -> new LinkedHashMap<>())
                    .computeIfAbsent(type, t -> new ArrayList<>())
                    .add(new ContentEntry(key, unixPath(element.getRelativePath())));
            }
        });
        grouped.forEach((location, types) -> {
            TreeMap<ContentTypeSpec, TypeEntries> byType = ManifestV2.createContentTypeMap();
            types.forEach((type, entries) -> {
                // Sums the archive sizes of the type's entries, counting 0 for a key with no known
                // size.
                long size = entries.stream().mapToLong(entry -> sizes.getOrDefault(entry.key(), 0L)).sum();
                Optional<CacheMetadata> before = previous.map(m -> m.cacheEntries().get(location)).map(m -> m.get(type)).map(TypeEntries::metadata);
                // Keeps the first store's date and size, updates the current size and bumps the
                // generation, so generation 3 becomes 4. A type new to this name starts at
                // generation 1 with both sizes equal.
                CacheMetadata metadata = before
                    .map(m -> new CacheMetadata(m.inceptionDate(), m.inceptionSize(), size, m.generation() + 1))
                    .orElseGet(() -> new CacheMetadata(now, size, size, 1));
                byType.put(type, new TypeEntries(metadata, List.copyOf(entries)));
            });
            cacheEntries.put(location, byType);
        });
        // The manifest keeps its first inception date and takes now as its update time, with the
        // generation counted up the same way.
        ManifestV2.ManifestMetadata metadata = previous.map(ManifestV2::metadata)
            .map(m -> new ManifestV2.ManifestMetadata(m.inceptionDate(), now, m.generation() + 1, Optional.empty()))
            .orElseGet(() -> new ManifestV2.ManifestMetadata(now, now, 1, Optional.empty()));
        // Mixing in the name and current time makes two stores of identical content produce
        // different hashes; only the first 32 hex characters are kept.
        String hash = sha256(cacheEntries.toString() + imageName + now);
        // Version 2 with no project cache entries; the image list is absent rather than empty when
        // none were exported.
        return new ManifestV2(2, metadata, cacheEntries, new EnumMap<>(CacheLocation.ProjectCacheLocation.class),
            content.images().isEmpty() ? Optional.empty() : Optional.of(content.images()), content.builderImages(), hash.substring(0, 32));
    }

    /** The hash of an entry's files: their paths inside the root and their content, in path order. */
    private static String contentKey(ArtifactElement element) {
        MessageDigest digest = ExceptionWrapper.call(() -> MessageDigest.getInstance("SHA-256"));
        Path root = element.getRoot().path();
        // Each file contributes its root-relative path with Unix separators, a zero byte, then its
        // bytes, so renaming a file changes the key.
        element.forEachFile(file -> {
            digest.update(unixPath(root.relativize(file)).getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            ExceptionWrapper.run(() -> {
                // DigestInputStream feeds every byte read into the digest, and the null stream
                // just drains it.
                try (var in = new java.security.DigestInputStream(Files.newInputStream(file), digest)) {
                    in.transferTo(OutputStream.nullOutputStream());
                }
            });
        });
        return HexFormat.of().formatHex(digest.digest());
    }

    /** Packs the entry's files, named by their paths inside the root; returns the archive's size. */
    private static long pack(ArtifactElement element, Path archive) throws IOException {
        // The archive's folder may not exist yet under the client's path.
        Files.createDirectories(archive.getParent());
        Path root = element.getRoot().path();
        try (var out = new TarArchiveOutputStream(Compression.compress(Files.newOutputStream(archive)))) {
            // POSIX modes let names run past 100 characters and sizes or ids exceed the classic
            // tar field limits.
            out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            out.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            if (Files.isDirectory(element.getPath())) {
                // Folders go in as well, so that empty ones, such as SonarQube's unpack markers, come back.
                try (var dirs = Files.walk(element.getPath())) {
                    // Sorting puts parents before their children; the element's file filter
                    // applies to folders too.
                    for (Path dir : dirs.filter(Files::isDirectory).filter(element.getFileFilter()).sorted().toList()) {
                        // The trailing slash marks a directory entry in the tar.
                        out.putArchiveEntry(new TarArchiveEntry(dir.toFile(), unixPath(root.relativize(dir)) + "/"));
                        out.closeArchiveEntry();
                    }
                }
            }
            List<Path> files = new ArrayList<>();
            // Files come in whatever order forEachFile supplies them.
            element.forEachFile(files::add);
            for (Path file : files) {
                TarArchiveEntry entry = new TarArchiveEntry(file.toFile(), unixPath(root.relativize(file)));
                out.putArchiveEntry(entry);
                Files.copy(file, out);
                out.closeArchiveEntry();
            }
        }
        // Measured after the stream is closed, so the compressed tail is counted.
        return Files.size(archive);
    }

    // ---------------------------------------------------------------- restore

    public CacheOperationResult restore(List<String> imageNames, ContentMergerRegistry mergers, CachePolicy policy, CacheFeatures features) {
        RestoreSession session = new RestoreSession(logger);
        Optional<ManifestLookup> found = findManifest(imageNames, session);
        if (found.isEmpty()) {
            logger.info("No image found for names: %s", imageNames);
            // Without a manifest the result is empty and nothing is downloaded.
            return session.restore();
        }
        ManifestV2 manifest = found.get().manifest();
        List<String> refreshReasons = new ArrayList<>();
        ExecutorService executor = Executors.newFixedThreadPool(options.effectiveOperationConcurrency());
        List<CompletableFuture<?>> downloads = new ArrayList<>();
        try {
            manifest.cacheEntries().forEach((location, types) -> {
                // Content of a location with no merger on this machine is not restored.
                Optional<ContentMerger> merger = mergers.findMerger(location);
                if (merger.isEmpty()) {
                    logger.debug("No restore target for %s, skipping its content", location.getDisplayName());
                    return;
                }
                types.forEach((type, typeEntries) -> {
                    if (!enabled(type, features)) {
                        logger.debug("Skipping %s content: its cache is disabled", type.contentName());
                        return;
                    }
                    // A full refresh consults the policy for every type; otherwise only
                    // refresh-capable types are asked. A reason means that type's entries are not
                    // restored at all.
                    Optional<String> refresh = policy.requiresFullRefresh() || type.isRefreshSupported()
                        ? policy.evaluate(typeEntries.metadata())
                        : Optional.empty();
                    if (refresh.isPresent()) {
                        logger.info("Refreshing %s content: %s", type.contentName(), refresh.get());
                        refreshReasons.add(type.contentName() + ": " + refresh.get());
                        return;
                    }
                    for (ContentEntry entry : typeEntries.entries()) {
                        // Every download is queued before any is awaited, so they run concurrently
                        // up to the pool size.
                        downloads.add(restoreEntry(session, merger.get(), type, entry, executor));
                    }
                });
            });
            // Failures were already logged per entry and turned into null, so these joins do not
            // throw for them.
            downloads.forEach(CompletableFuture::join);
        } finally {
            executor.shutdownNow();
        }
        // The reasons are joined with "; ", or null when there are none.
        return session.restore(found.get().manifestName(), refreshReasons.isEmpty() ? null : String.join("; ", refreshReasons),
            manifest.dockerImages().orElse(List.of()), manifest.dockerBuilderImages());
    }

    private static boolean enabled(ElementType type, CacheFeatures features) {
        // Setup cache entries follow the setup cache flag, and every other entry type follows the
        // artifact cache flag.
        return type.getCacheEntryType() == CacheEntryType.SETUP_CACHE_ENTRY ? features.isSetupCacheEnabled() : features.isArtifactCacheEnabled();
    }

    /** What a restored entry of the type still needs: SNAPSHOT names for Maven, unpacked archives for SonarQube. */
    private static Optional<PathConsumer> postProcessor(ElementType type) {
        if (type == MavenContentType.MAVEN_DEPENDENCY) {
            return Optional.of(new SnapshotCopier());
        }
        return type instanceof SonarContentType ? Optional.of(new SonarArchiveRestorer()) : Optional.empty();
    }

    private CompletableFuture<?> restoreEntry(RestoreSession session, ContentMerger merger, ElementType type, ContentEntry entry, ExecutorService executor) {
        CacheRoot root = merger.getContentRoot();
        RestoreSession.RestoreEntry restoreEntry;
        synchronized (session) {
            restoreEntry = session.startEntry(type, entry.key(), Path.of(entry.path()), root);
        }
        // An entry already present under the root is marked skipped and never downloaded.
        if (!merger.isMissing(entry.path())) {
            restoreEntry.markSkipped();
            return CompletableFuture.completedFuture(null);
        }
        restoreEntry.start();
        // Each entry downloads to its own temporary path keyed by its key, which is deleted
        // recursively once the entry completes, whether it succeeded or failed.
        Path staging = client.resolveTempPath(root.path(), entry.key());
        long queuedAt = System.nanoTime();
        return CompletableFuture.supplyAsync(() -> {
                checkWait(queuedAt);
                return withinOperationTimeout(client.download(type, entry.key(), staging, restoreEntry, entry.path(), Runnable::run));
            }, executor)
            .thenAccept(downloaded -> {
                // Merging and post-processing happen only when the download reports true, and
                // false leaves the local root untouched.
                if (downloaded) {
                    merger.merge(staging, entry.path());
                    // The post-processor gets the entry's final path under the root, after the
                    // merge.
                    postProcessor(type).ifPresent(processor -> processor.accept(root.path().resolve(entry.path())));
                }
            })
            .exceptionally(e -> {
                // A failure in waiting, download, merge or post-processing is logged on the entry
                // and swallowed.
                restoreEntry.logFailureWithError(ErrorMessages.describe(e), e);
                return null;
            })
            .whenComplete((ignored, e) -> ExceptionWrapper.run(() -> FileDeleter.deleteRecursively(staging)));
    }

    /** The newest manifest of the first name that has one. */
    public Optional<ManifestLookup> findManifest(List<String> imageNames, RestoreSession session) {
        return findManifest(imageNames, Optional.of(session));
    }

    private Optional<ManifestLookup> findManifest(List<String> imageNames, Optional<RestoreSession> session) {
        // Without a caller's session a quiet one is used, so the lookup logs nothing.
        RestoreSession lookupSession = session.orElseGet(() -> new RestoreSession(ConsoleLogger.quiet()));
        RestoreSession.RestoreEntry entry = lookupSession.startEntry(String.join(", ", imageNames));
        entry.start();
        // The found entry's uploadUrl field carries the manifest JSON that gets dumped and parsed,
        // and its contentId becomes the manifest name.
        return client.lookup(imageNames, entry).join()
            .map(found -> {
                dumpImage(found.contentId(), found.uploadUrl());
                return new ManifestLookup(new ManifestParser(logger).parseString(found.uploadUrl()), found.contentId());
            });
    }

    /** The sizes of the entries the cache holds, asked for --max-keys-per-batch-check keys at a time. */
    private CacheClient.ContentSizes fetchSizes(List<String> keys) {
        Map<String, Long> sizes = new LinkedHashMap<>();
        Optional<StorageSize> limit = Optional.empty();
        // At least 1, so a zero or negative option cannot stall the loop.
        int batchSize = Math.max(1, options.maxKeysPerBatchCheck);
        // With 250 keys and a batch size of 100, three calls ask for 100, 100 and 50 keys; no keys
        // means no calls and no limit.
        for (int from = 0; from < keys.size(); from += batchSize) {
            CacheClient.ContentSizes batch = client.fetchSizes(keys.subList(from, Math.min(keys.size(), from + batchSize))).join();
            sizes.putAll(batch.getSizes());
            // The last batch that reports a limit wins, and batches without one leave the earlier
            // limit in place.
            limit = batch.limit().isPresent() ? batch.limit() : limit;
        }
        return new CacheClient.ContentSizes(sizes, limit);
    }

    /** An operation that waited longer than --max-wait-time for its turn fails without running. */
    private void checkWait(long queuedAt) {
        Duration waited = Duration.ofNanos(System.nanoTime() - queuedAt);
        // With a 30 s limit, a task that starts 31 s after queueing throws before doing any work,
        // and its future completes exceptionally.
        if (waited.compareTo(options.effectiveMaxWaitTime()) > 0) {
            throw new CompletionException(new InterruptedByTimeoutException());
        }
    }

    /** The operation's result, or an "Operation Timeout" failure after --operation-timeout. */
    private <T> T withinOperationTimeout(CompletableFuture<T> operation) {
        try {
            return operation.get(options.operationTimeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // The waiting task is cancelled and the failure is reported as an
            // InterruptedByTimeoutException.
            operation.cancel(true);
            throw new CompletionException(new InterruptedByTimeoutException());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so the pool thread still sees it.
            Thread.currentThread().interrupt();
            throw new CompletionException(e);
        } catch (ExecutionException e) {
            // Unwraps to the cause so callers see the operation's own exception.
            throw new CompletionException(e.getCause());
        }
    }

    /** With --debug-dump-image-directory, the manifest of an image is also written there. */
    private void dumpImage(String imageKey, String json) {
        // Without the option nothing is written; the file is named by the image key plus ".json".
        if (options.debugDumpImageDirectory != null) {
            ExceptionWrapper.run(() -> {
                Files.createDirectories(options.debugDumpImageDirectory);
                Files.writeString(options.debugDumpImageDirectory.resolve(imageKey + ".json"), json);
            });
        }
    }

    // ---------------------------------------------------------------- Docker images

    /** Keeps the rows of the images a restore loaded, so that the next store can reuse them. */
    public void recordLoadedImages(Path layoutDir, List<LoadedImage> images) {
        OciLayouts.writeLayout(layoutDir, images);
    }

    /** The rows a restore recorded in a Docker run directory. */
    public RowSource createProvider(Path runDir) {
        Path layout = runDir.resolve("layout");
        // Without an index.json under layout, the source is empty.
        return Files.exists(layout.resolve("index.json")) ? RowSource.ofRows(OciLayouts.readAllRows(layout)) : RowSource.empty();
    }

    /** When a restore recorded its images in a Docker run directory. */
    public Optional<Instant> findCacheEntry(Path runDir) {
        Path index = runDir.resolve("layout").resolve("index.json");
        // The recording time is the last-modified time of layout/index.json.
        return Files.exists(index) ? Optional.of(ExceptionWrapper.call(() -> Files.getLastModifiedTime(index)).toInstant()) : Optional.empty();
    }

    // ---------------------------------------------------------------- helpers and results

    private static String unixPath(Path path) {
        return PathUtils.toUnixSeparators(path);
    }

    private static String sha256(String text) {
        MessageDigest digest = ExceptionWrapper.call(() -> MessageDigest.getInstance("SHA-256"));
        return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * manifestName is the key the manifest was found under, the image name plus its hash.
     */
    public record ManifestLookup(ManifestV2 manifest, String manifestName) {}

    /** What a store did, by entry type and by element type. */
    public record CacheResult(List<Outcome> outcomes, Duration wallClockDuration) {

        public enum StoreOutcome {STORED, EXISTING, BLOCKED, FAILED}

        public record Outcome(ElementType elementType, StoreOutcome outcome, long bytes, Duration duration) {}

        private long count(Predicate<Outcome> filter) {
            return outcomes.stream().filter(filter).count();
        }

        private long bytes(Predicate<Outcome> filter) {
            return outcomes.stream().filter(filter).mapToLong(Outcome::bytes).sum();
        }

        private Duration duration(Predicate<Outcome> filter) {
            return outcomes.stream().filter(filter).map(Outcome::duration).reduce(Duration.ZERO, Duration::plus);
        }

        public long entryCount(CacheEntryType type, StoreOutcome outcome) {
            return count(o -> o.elementType().getCacheEntryType() == type && o.outcome() == outcome);
        }

        public long entrySizeInBytes(CacheEntryType type, StoreOutcome outcome) {
            return bytes(o -> o.elementType().getCacheEntryType() == type && o.outcome() == outcome);
        }

        public Duration entrySerialDuration(CacheEntryType type) {
            return duration(o -> o.elementType().getCacheEntryType() == type);
        }

        public long elementCount(ElementType type, StoreOutcome outcome) {
            return count(o -> o.elementType().equals(type) && o.outcome() == outcome);
        }

        public long elementSizeInBytes(ElementType type, StoreOutcome outcome) {
            return bytes(o -> o.elementType().equals(type) && o.outcome() == outcome);
        }

        public Duration elementSerialDuration(ElementType type) {
            return duration(o -> o.elementType().equals(type));
        }

        /** The content types stored, images left out. */
        public Set<ElementType> contentElementTypes() {
            // LinkedHashSet keeps each type once, in the order first seen.
            return outcomes.stream().map(Outcome::elementType)
                .filter(type -> type.getCacheEntryType() != CacheEntryType.IMAGE_ENTRY)
                .collect(Collectors.toCollection(java.util.LinkedHashSet::new));
        }

        public long operationsCount() {
            return outcomes.size();
        }

        /** The bytes uploaded. */
        public long operationsSizeInBytes() {
            // Only STORED outcomes count, so existing, blocked and failed entries add no bytes.
            return bytes(o -> o.outcome() == StoreOutcome.STORED);
        }
    }

    /** What a restore did, by entry type and by element type. */
    public interface CacheOperationResult {

        enum EntryOutcome {STARTED, RESTORED, NOT_FOUND, SKIPPED, FAILED}

        ClassificationCounts classificationCountsFor(CacheEntryType entryType);

        long entryCount();

        long totalBytes();

        long entryCountByType(CacheEntryType entryType, EntryOutcome outcome);

        long entryCountByElement(ElementType entryType, EntryOutcome outcome);

        long bytesByType(CacheEntryType entryType, EntryOutcome outcome);

        long bytesByElement(ElementType entryType, EntryOutcome outcome);

        Duration durationOfType(CacheEntryType entryType);

        Duration durationOfElement(ElementType entryType);

        Set<ElementType> elementTypes();

        List<RestoredContent> restoredContent();

        Optional<String> optionalManifestName();

        Optional<String> optionalRefreshReason();

        List<LoadedImage> images();

        List<LoadedImage> builderImages();

        Duration duration();

        /** The key of the manifest restored from: the image name and its hash. */
        default Optional<String> rawUsedImageName() {
            return optionalManifestName();
        }

        /** The image name the restore used, without the manifest's hash. */
        default Optional<String> usedImageName() {
            // Cuts at the last hyphen, so "ci-linux-1a2b" gives "ci-linux"; a name with no hyphen
            // is returned whole.
            return optionalManifestName().map(name -> name.contains("-") ? name.substring(0, name.lastIndexOf('-')) : name);
        }
    }

    public record ClassificationCounts(long trusted, long classified) {
        public static final ClassificationCounts EMPTY_COUNTS = new ClassificationCounts(0, 0);
    }

    public record RestoredContent(ElementType elementType, CacheRoot contentRoot, Path path) {}
}
