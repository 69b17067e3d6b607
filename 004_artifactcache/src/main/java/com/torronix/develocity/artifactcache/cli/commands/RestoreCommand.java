/*
 * Runs a cache restore: it reads options and detects local tool caches, fetches and merges cached
 * content into those directories under a time limit, and then loads any container images into the
 * local engine. execute wraps restore in a RestoreEvent that is begun first and committed last.
 * restore passes the prepared roots, the check-in features and the cache result between the phases
 * through AtomicReferences, because they are set inside lambdas. The dockerBuilder field is set
 * while the restore targets are built, and it is read by the image steps, the reports and the
 * final cleanup. Success and error reporting each write metrics to the targets, the metrics file
 * and the console.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.cli.commands.ArtifactCacheMetrics.CacheMetrics;
import com.torronix.develocity.artifactcache.cli.commands.ArtifactCacheMetrics.ContainerImageMetrics;
import com.torronix.develocity.artifactcache.cli.util.Clocks;
import com.torronix.develocity.artifactcache.cli.util.VersionLoader;
import com.torronix.develocity.artifactcache.gradle.projectregistry.BuildLogicRegistryMarker;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.cli.PlatformIdentifier;
import com.torronix.develocity.artifactcache.obfuscated.cli.DockerCacheOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.PlatformDetector;
import com.torronix.develocity.artifactcache.obfuscated.cli.ResolvedImageNames;
import com.torronix.develocity.artifactcache.obfuscated.cli.RestoreOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.CacheAutodetector.BuildTool;
import com.torronix.develocity.artifactcache.obfuscated.cli.CacheAutodetector.DetectedCaches;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheLocation;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.NpmContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.PipContentType;
import com.torronix.develocity.artifactcache.obfuscated.docker.DockerImageRestorer;
import com.torronix.develocity.artifactcache.obfuscated.docker.DockerRunDir;
import com.torronix.develocity.artifactcache.obfuscated.docker.ImageLoader;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeLocation;
import com.torronix.develocity.artifactcache.obfuscated.events.NpmIndexEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.PipEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.RestoreEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.EventRecorder;
import com.torronix.develocity.artifactcache.obfuscated.events.Tracing;
import com.torronix.develocity.artifactcache.obfuscated.docker2.CacheFeatures;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.model.ManifestV2;
import com.torronix.develocity.artifactcache.obfuscated.maven.MavenRestoreConfigurer;
import com.torronix.develocity.artifactcache.obfuscated.npm.NpmRestoreConfigurer;
import com.torronix.develocity.artifactcache.obfuscated.pip.PipRestoreConfigurer;
import com.torronix.develocity.artifactcache.obfuscated.restore.RestoreSession;
import com.torronix.develocity.artifactcache.obfuscated.support.CachePolicy;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentCache;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentCache.CacheOperationResult;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentMerger;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentMergerRegistry;
import com.torronix.develocity.artifactcache.obfuscated.util.ExceptionWrapper;
import com.torronix.develocity.artifactcache.obfuscated.util.Plurals;
import com.torronix.enterprise.cli.CliFailures;
import com.torronix.enterprise.java.storage.StorageSize;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import picocli.CommandLine;

/**
 * The restore command.
 * Downloads content from the cache and writes it to the local content roots.
 */
@CommandLine.Command(
    name = "restore",
    description = "Restores content from the Artifact and Setup cache"
)
public class RestoreCommand extends BaseCacheCommand {

    /**
     * Age limit that prepareDockerRunDirectory passes to pruneStale when it tidies the container
     * run directory.
     */
    private static final Duration retentionPeriod = Duration.ofDays(7L);
    /**
     * One options object is shared by the restore options mixin and ResolvedImageNames.resolve, so
     * both read the same environment and system properties.
     */
    private final DockerCacheOptions contentConfig = new DockerCacheOptions(context.environment, context.systemProperties, true);

    /**
     * As a picocli mixin, the fields of RestoreOptions become options of this command; they are
     * filled in before execute runs.
     */
    @CommandLine.Mixin
    RestoreOptions cacheOptions = new RestoreOptions(context.currentDir, contentConfig);

    /**
     * Null unless createContentRoots finds that container images are enabled and detected. It is
     * volatile because it is written inside the timed block and later read by restore,
     * reportSuccess, reportError and the finally block of execute.
     */
    @Nullable
    private volatile DockerImageRestorer dockerBuilder;

    /**
     * The finally block runs even when restore throws. It removes the image layout and commits the
     * event, so a failed run still produces telemetry and leaves no layout behind.
     */
    @Override
    protected void execute() {
        // Records a trace span for this session before any work starts.
        EventRecorder.record(traceContext.spanName("develocity-artifact-cache-cli-restore"), traceContext.sessionId);

        RestoreEvent op = new RestoreEvent();
        try {
            op.begin();
            restore(op);
        } finally {
            if (dockerBuilder != null) {
                dockerBuilder.cleanupLayout();
            }
            if (op.shouldCommit()) {
                op.commit();
            }
        }
    }

    /**
     * Order matters here: settings are committed and the clock is reset before any timing begins.
     * The stale container metrics file is removed before new metrics can be written.
     */
    private void restore(RestoreEvent op) {
        cacheOptions.commitSettings();

        // Resets the clock so that the duration and the image-step deadlines below are measured
        // from this point.
        clock.reset();

        outputs.prepareOutputs();
        ConsoleLogger consoleLogger = consoleLogger();

        // In a dry run nothing is loaded, so the previous container metrics file is left in place.
        if (!cacheOptions.dryRun) {
            deleteDockerMetrics(consoleLogger);
        }

        // Prepare restore parameters
        PreparedRestore prepared = Tracing.call(
            "RestoreCommand.configure",
            () -> prepareRestore(consoleLogger)
        );
        // Logs the resolved image name mappings at debug level to help diagnose which image was
        // chosen.
        consoleLogger.debug(prepared.imageNames.toString());

        // These references carry values out of the timed lambda to the error handler and the
        // success path. Any of them may still hold its initial value if the block stops early.
        AtomicReference<Optional<EdgeLocation>> optionalResult = new AtomicReference<>(Optional.empty());
        AtomicReference<CacheFeatures> checkInRef = new AtomicReference<>();
        AtomicReference<ContentCache> contentCacheRef = new AtomicReference<>();
        // Starts with a registry built only from the prepared roots, so reportError has targets to
        // write to even when the failure comes before createContentRoots replaces it.
        AtomicReference<ContentMergerRegistry> targetsRef = new AtomicReference<>(
            new ContentMergerRegistry(prepared.contentRoots, consoleLogger));

        // the time spent from here on is taken off the time allowed for the Docker image steps
        long timerStart = System.nanoTime();
        // If the timed block completes, the Optional holds its result; a dry run gives an empty
        // result. If the block raises a stop exception, the handler below records the error title
        // and reports the error, and success reporting is skipped unless a result is present.
        Optional<CacheOperationResult> optional = catchStopException(
            () -> withTimeout(
                () -> {
                    // The cache is stored at once so that images loaded later can be recorded
                    // against it, even if check-in fails afterwards.
                    ContentCache cache = Tracing.call("RestoreCommand.getContentCache", () -> createContentCache(consoleLogger));
                    contentCacheRef.set(cache);
                    optionalResult.set(cache.edgeLocation());

                    CacheFeatures checkIn = Tracing.call(
                        "RestoreCommand.checkIn",
                        () -> cache.checkIn(cacheOptions.toCacheOptions())
                    );
                    checkInRef.set(checkIn);

                    // Check-in must come first, because its features decide whether a container
                    // image restorer is created and added as a restore target.
                    ContentMergerRegistry registry = Tracing.call(
                        "RestoreCommand.configureDockerImageStore",
                        () ->
                            createContentRoots(prepared.contentRoots, prepared.autodetectResult, checkIn, consoleLogger)
                    );
                    targetsRef.set(registry);

                    return Tracing.call(
                        "RestoreCommand.restore",
                        () -> restoreContent(
                            cache,
                            prepared.imageNames,
                            registry,
                            prepared.refreshPolicy,
                            checkIn,
                            op,
                            consoleLogger
                        )
                    );
                },
                () -> {
                    // Timeout callback: it only flags the event. Reporting is left to whatever the
                    // wrapper does after a timeout.
                    if (op.shouldCommit()) {
                        op.timedOut = true;
                    }
                }
            ),
            stopException -> Tracing.run(
                "RestoreCommand.errorMetrics",
                () -> {
                    if (op.shouldCommit()) {
                        op.errorTitle = stopException.title();
                    }
                    // checkInRef may still be null here if the failure happened before check-in;
                    // reportError accepts a null feature set.
                    reportError(stopException.title(), targetsRef.get(), prepared.imageNames, checkInRef.get(), op, consoleLogger);
                }
            )
        );

        ContainerImageMetrics dockerMetrics = null;
        // The image steps run even after an error or a timeout; with no result they get empty
        // lists. Each step gets the clock start moved earlier by the time spent since timerStart.
        // For example, if the cache phase took 40 s, the image steps see a start 40 s earlier than
        // the real one.
        if (dockerBuilder != null) {
            // Builder images are copied only when autodetection enables builders. Plain image
            // loading below happens whenever a restorer exists.
            if (autodetector.dockerBuildersEnabled()) {
                Tracing.run(
                    "RestoreCommand.copyDockerBuilderImages",
                    () -> {
                        dockerBuilder.restoreBuilderImages(
                            optional.map(CacheOperationResult::builderImages).orElse(List.of()),
                            clock.start.minusNanos(System.nanoTime() - timerStart)
                        );
                    }
                );
            }

            // This separate timer measures only the image load, so the load duration in the
            // metrics leaves out the cache phase and the builder copy.
            long loadTimerStart = System.nanoTime();
            ImageLoader.LoadResult loadResult = Tracing.call(
                "RestoreCommand.loadDockerImages",
                () -> dockerBuilder.loadImages(
                    optional.map(CacheOperationResult::images).orElse(List.of()),
                    clock.start.minusNanos(System.nanoTime() - timerStart)
                )
            );
            dockerMetrics = new ContainerImageMetrics(
                loadResult.images().size(),
                loadResult.rejected().size(),
                Duration.ofNanos(System.nanoTime() - loadTimerStart).toMillis(),
                loadResult.getSizeBytes()
            );

            ContentCache cache = contentCacheRef.get();
            // The cache is null if createContentCache itself failed. In that case the loaded
            // images are not recorded against it.
            if (cache != null) {
                cache.recordLoadedImages(dockerBuilder.getLayoutDir(), loadResult.images());
            }
        }

        // Copied to an effectively final local so that the success lambda can capture it.
        final ContainerImageMetrics dockerMetricsFinal = dockerMetrics;
        optional.ifPresent(
            result ->
                Tracing.run(
                    "RestoreCommand.successMetrics",
                    () -> {
                        reportSuccess(
                            result,
                            optionalResult.get(),
                            targetsRef.get(),
                            prepared.imageNames,
                            checkInRef.get(),
                            dockerMetricsFinal,
                            op,
                            consoleLogger
                        );
                    }
                )
        );
    }

    /**
     * Runs inside a trace span. It builds the refresh policy from the refresh options and the
     * environment clock, detects tool caches, merges them with explicit options into content
     * roots, and resolves the image names.
     */
    private PreparedRestore prepareRestore(ConsoleLogger consoleLogger) {
        configureLogging();
        CachePolicy refreshPolicy = CachePolicy.create(
            cacheOptions.refreshEveryGeneration,
            cacheOptions.refreshEveryPeriod,
            cacheOptions.refreshOnSizeLimitDelta,
            cacheOptions.refreshOnSizeLimitPercent,
            cacheOptions.refreshNow,
            Clocks.fromEnvironment(context)
        );

        // Detect caches
        DetectedCaches detected = autodetector.detectCaches(context, consoleLogger);
        // An explicit option path takes precedence over the detected one for each tool.
        List<CacheRoot> contentRoots = collectContentRoots(detected, consoleLogger);
        ResolvedImageNames imageNames = ResolvedImageNames.resolve(cacheOptions.imageNames, contentConfig);
        return new PreparedRestore(refreshPolicy, contentRoots, imageNames, detected);
    }

    private void configureLogging() {
        // The validated options are passed in, and the second handler does nothing. The log level
        // follows --verbose, which the console logger reads.
        super.commandBuilder()
            .withValidation(cacheOptions.validate(), (first, second) -> {})
            .withHandler(failure -> CliFailures.report(failure.message()));
    }

    /**
     * A dry run only inspects the manifest and prints a summary, so it returns empty. This keeps
     * reportSuccess from writing restore records or metrics for it.
     */
    private Optional<CacheOperationResult> restoreContent(
        ContentCache contentCache,
        ResolvedImageNames imageNames,
        ContentMergerRegistry restoreTargets,
        CachePolicy refreshPolicy,
        CacheFeatures cacheFeatures,
        RestoreEvent op,
        ConsoleLogger consoleLogger
    ) {
        if (cacheOptions.dryRun) {
            dryRunRestore(contentCache, imageNames, restoreTargets, refreshPolicy, consoleLogger, op);
            return Optional.empty();
        } else {
            return Optional.of(
                restoreFromCache(contentCache, imageNames, restoreTargets, cacheFeatures, refreshPolicy)
            );
        }
    }

    /**
     * Passes the source names of every mapping, in mapping order, to the cache, together with the
     * targets, the refresh policy and the features from check-in.
     */
    private static CacheOperationResult restoreFromCache(
        ContentCache contentCache,
        ResolvedImageNames imageNames,
        ContentMergerRegistry targets,
        CacheFeatures configuredCacheFeatures,
        CachePolicy refreshPolicy
    ) {
        return contentCache.restore(
            imageNames.getImageNameMappings().stream()
                .map(ResolvedImageNames.ImageNameEntry::sourceName)
                .toList(),
            targets,
            refreshPolicy,
            configuredCacheFeatures
        );
    }

    /**
     * Looks up the manifest for the candidate image names without downloading content and prints
     * what a real restore would do. For example, a manifest whose groups hold 3 and 4 entries
     * gives 7 artifacts in the image. If 2 of those are missing on disk, it prints 2 to download
     * and 5 present.
     */
    private static void dryRunRestore(
        ContentCache contentCache,
        ResolvedImageNames imageNames,
        ContentMergerRegistry contentRoots,
        CachePolicy refreshPolicy,
        ConsoleLogger consoleLogger,
        RestoreEvent op
    ) {
        RestoreSession session = new RestoreSession(consoleLogger);
        Optional<ContentCache.ManifestLookup> optional = contentCache.findManifest(
            imageNames.getImageNameMappings().stream()
                .map(ResolvedImageNames.ImageNameEntry::sourceName)
                .toList(),
            session
        );
        if (optional.isPresent()) {
            ContentCache.ManifestLookup manifestLookup = optional.get();
            ManifestV2 manifest = manifestLookup.manifest();
            String manifestName = manifestLookup.manifestName();

            String dryRunReason;
            // A full refresh overrides the per-location reasons. Otherwise the reasons are joined
            // with "; ", for example "true (LOC: reason)", or the result is "false" when no
            // location needs a refresh.
            if (refreshPolicy.requiresFullRefresh()) {
                dryRunReason = "true (Cache explicitly requested to be refreshed)";
            } else {
                List<String> refreshReason = describeRefreshReasons(refreshPolicy, manifest);
                dryRunReason =
                    refreshReason.isEmpty()
                        ? "false"
                        : "true (%s)".formatted(String.join("; ", refreshReason));
            }
            // Counts every entry across all locations and groups, whether or not it exists
            // locally.
            int entriesWithinImage = manifest.cacheEntries().values().stream()
                .flatMap(map -> map.values().stream())
                .mapToInt(group -> group.entries().size())
                .sum();
            // Locations with no matching restore target count as zero missing, so their entries
            // show up as present in the summary.
            int entriesToDownload = countManifestEntries(manifest, contentRoots, manifestName, consoleLogger);
            consoleLogger.lifecycle(
                """

                    Restore dry-run completed:
                    - cache refresh required: %s
                    - artifacts in image: %s
                    - artifacts to download: %s
                    - artifacts present: %s""".stripIndent(),
                dryRunReason,
                entriesWithinImage,
                entriesToDownload,
                entriesWithinImage - entriesToDownload
            );
            // Records the actual name of the first mapping whose source name equals the manifest
            // name, or null if no mapping matches.
            recordImageUsage(
                op,
                imageNames,
                imageNames.getImageNameMappings().stream()
                    .filter(mapping -> mapping.sourceName().equals(manifestName))
                    .map(ResolvedImageNames.ImageNameEntry::actualName)
                    .findFirst()
                    .orElse(null),
                manifestName
            );
        } else {
            consoleLogger.lifecycle("Restore dry-run completed with no image found for images: " + imageNames);
            // With no manifest found, both used image names are recorded as null.
            recordImageUsage(op, imageNames, null, null);
        }
    }

    /**
     * Only locations whose key supports refresh are checked. Each reason the policy returns for a
     * location's metadata is prefixed with that location's name. An empty list means no refresh is
     * needed.
     */
    private static List<String> describeRefreshReasons(CachePolicy refreshPolicy, ManifestV2 manifest) {
        return manifest.cacheEntries().values().stream()
            .flatMap(map -> map.entrySet().stream())
            .filter(entry -> entry.getKey().isRefreshSupported())
            .flatMap(
                entry ->
                    refreshPolicy
                        .evaluate(entry.getValue().metadata())
                        .map(reason -> entry.getKey().name() + ": " + reason)
                        .stream()
            )
            .toList();
    }

    /**
     * The steps run in this order: the npm index cleanup and the pip note run before the tool
     * configurers and the restore records. Metrics then go to the selected targets, the container
     * archive directory if there is one, and the metrics file. The console summary and the event
     * fields come last.
     */
    private void reportSuccess(
        CacheOperationResult result,
        Optional<EdgeLocation> edgeLocation,
        ContentMergerRegistry restoreTargets,
        ResolvedImageNames imageNames,
        CacheFeatures cacheFeatures,
        @Nullable ContainerImageMetrics containerImageMetrics,
        RestoreEvent op,
        ConsoleLogger consoleLogger
    ) {
        CacheMetrics metrics = CacheMetrics.cacheMetricsForSuccess(
            result,
            cacheFeatures,
            context.environment,
            containerImageMetrics
        );
        // The edge location and the used image names come from the result, so the report shows
        // which image actually served the restore.
        RestoreReport report = new RestoreReport(
            VersionLoader.loadVersion(),
            edgeLocation,
            imageNames,
            result.rawUsedImageName(),
            result.usedImageName()
        );

        deleteIncompleteNpmIndex(result, restoreTargets, consoleLogger);
        logPipCacheResult(result, consoleLogger);

        // Selection only affects which targets get metrics files. The configurers and the restore
        // records use the whole registry.
        Collection<ContentMerger> targetsToReport = selectRestoreTargets(restoreTargets);
        configureRestoreTargets(consoleLogger, restoreTargets, cacheFeatures);
        writeRestoreRecords(consoleLogger, result, edgeLocation, restoreTargets);
        reportMetrics(consoleLogger, metrics, report, targetsToReport);
        DockerImageRestorer dockerImageRestorer = dockerBuilder;
        if (dockerImageRestorer != null) {
            new RestoreMetricsReporter(consoleLogger)
                .writeMetricsFile(metrics, report, dockerImageRestorer.getArchiveDir());
        }
        writeCacheMetrics(consoleLogger, metrics);
        logRestoreCompleted(consoleLogger, metrics);
        logResultDetails(consoleLogger, result);
        recordMetrics(imageNames, metrics, op);
    }

    /**
     * Stamps the records with the instant from the environment-driven clock, so that clock also
     * controls the recorded restore time.
     */
    private void writeRestoreRecords(
        ConsoleLogger consoleLogger,
        CacheOperationResult result,
        Optional<EdgeLocation> edgeLocation,
        ContentMergerRegistry restoreTargets
    ) {
        new RestoreRecordWriter(consoleLogger)
            .writeRestoreRecords(
                result,
                edgeLocation,
                restoreTargets,
                Clocks.fromEnvironment(context).instant()
            );
    }

    /**
     * Runs the configurer for each Maven, npm and pip target that is present. Tools without a
     * target are skipped without a message.
     */
    private static void configureRestoreTargets(
        ConsoleLogger consoleLogger,
        ContentMergerRegistry restoreTargets,
        CacheFeatures cacheFeatures
    ) {
        restoreTargets.findMerger(CacheLocation.ToolCacheLocation.MAVEN_M2).ifPresent(
            target -> MavenRestoreConfigurer.configure(target.getContentRoot().path(), consoleLogger)
        );

        restoreTargets.findMerger(CacheLocation.ToolCacheLocation.NPM_CACHE).ifPresent(
            target -> NpmRestoreConfigurer.configure(target.getContentRoot().path(), consoleLogger)
        );

        restoreTargets.findMerger(CacheLocation.ToolCacheLocation.PIP_CACHE).ifPresent(
            target -> PipRestoreConfigurer.configure(target.getContentRoot().path(), consoleLogger)
        );

        // The marker is created only when check-in enables the build logic registry. A failure to
        // create it is logged as a warning and does not stop the restore.
        if (cacheFeatures.buildLogicRegistryEnabled()) {
            restoreTargets.findMerger(CacheLocation.ToolCacheLocation.GRADLE_USER_HOME).ifPresent(
                target -> {
                    Path gradleUserHome = target.getContentRoot().path();
                    try {
                        BuildLogicRegistryMarker.create(gradleUserHome);
                        consoleLogger.info(
                            "Created build logic registry marker for Gradle: %s",
                            gradleUserHome.resolve(".develocity/artifact-cache/.enable-build-logic-registry")
                        );
                    } catch (IOException e) {
                        consoleLogger.warn(
                            "Failed to create build logic registry marker for Gradle: %s",
                            e.getMessage()
                        );
                    }
                }
            );
        }
    }

    /**
     * If any npm content-v2 entry was not found or failed, the npm index directory under the npm
     * cache root is deleted. For example, 3 not found and 1 failed give a total of 4, and the
     * warning says "4 entries were". When every entry was restored, nothing is touched and no
     * event is created.
     */
    private static void deleteIncompleteNpmIndex(
        CacheOperationResult result,
        ContentMergerRegistry restoreTargets,
        ConsoleLogger consoleLogger
    ) {
        long npmIndexNotFound = result.entryCountByElement(
            NpmContentType.NPM_CONTENT_V2,
            CacheOperationResult.EntryOutcome.NOT_FOUND
        );
        long npmIndexFailed = result.entryCountByElement(
            NpmContentType.NPM_CONTENT_V2,
            CacheOperationResult.EntryOutcome.FAILED
        );
        long total = npmIndexNotFound + npmIndexFailed;
        if (total == 0L) {
            return;
        }
        // Does nothing when no npm cache target exists, even if the counts are non-zero.
        restoreTargets.findMerger(CacheLocation.ToolCacheLocation.NPM_CACHE).ifPresent(target -> {
            Path npmIndex = target.getContentRoot().path().resolve(NpmContentType.NPM_INDEX_V5.getPathPrefix());
            // The event carries both counts and, if deletion fails, the error message. It is
            // committed in finally, so it is recorded whether deletion succeeded or not.
            NpmIndexEvent op = new NpmIndexEvent();
            op.notFound = npmIndexNotFound;
            op.failed = npmIndexFailed;
            op.begin();
            try {
                deleteDirectoryTree(npmIndex);
                consoleLogger.warn(
                    "Deleted npm index cache directory '%s' because %s npm content-v2 %s not restored fully (%s not found, %s failed)",
                    npmIndex,
                    total,
                    Plurals.of(total, "entry was", "entries were"),
                    npmIndexNotFound,
                    npmIndexFailed
                );
            } catch (IOException | UncheckedIOException e) {
                op.errorMessage = e.getMessage();
                consoleLogger.warn(
                    "Failed to delete npm index cache directory '%s': %s",
                    npmIndex,
                    e.getMessage()
                );
            } finally {
                if (op.shouldCommit()) {
                    op.commit();
                }
            }
        });
    }

    /**
     * Only logs and records an event when at least one pip entry is missing or failed. Nothing is
     * deleted for pip, since the message says pip fetches or rebuilds what is missing.
     */
    private static void logPipCacheResult(CacheOperationResult result, ConsoleLogger consoleLogger) {
        long notFound = countPipOutcome(result, CacheOperationResult.EntryOutcome.NOT_FOUND);
        long failed = countPipOutcome(result, CacheOperationResult.EntryOutcome.FAILED);
        if (notFound + failed == 0L) {
            return;
        }
        PipEvent op = new PipEvent();
        op.notFound = notFound;
        op.failed = failed;
        if (op.shouldCommit()) {
            op.commit();
        }
        consoleLogger.info(
            "pip cache was partially restored (%s not found, %s failed); pip will re-fetch or rebuild the missing entries.",
            notFound,
            failed
        );
    }

    /**
     * Sums one outcome over all three pip content types, for example 2 + 0 + 1 = 3 not found.
     */
    private static long countPipOutcome(
        CacheOperationResult result,
        CacheOperationResult.EntryOutcome outcome
    ) {
        return result.entryCountByElement(PipContentType.PIP_HTTP_V2, outcome)
            + result.entryCountByElement(PipContentType.PIP_HTTP, outcome)
            + result.entryCountByElement(PipContentType.PIP_WHEELS, outcome);
    }

    /**
     * A missing directory counts as success. Paths are deleted in reverse sorted order, so files
     * and subdirectories go before their parents and each directory is empty when it is removed.
     */
    private static void deleteDirectoryTree(Path directory) throws IOException {
        if (Files.notExists(directory)) {
            return;
        }
        // try-with-resources closes the directory stream that Files.walk opens.
        try (var walker = Files.walk(directory)) {
            walker.sorted(Comparator.reverseOrder())
                .forEach(path -> ExceptionWrapper.call(() -> Files.deleteIfExists(path)));
        }
    }

    /**
     * Unlike the success path, this writes the error to every target in the registry without
     * selecting any. It writes no restore records and does no npm or pip handling. The report has
     * no edge location and no used image names.
     */
    private void reportError(
        String stopExceptionTitle,
        ContentMergerRegistry restoreTargets,
        ResolvedImageNames imageNames,
        @Nullable CacheFeatures cacheFeatures,
        RestoreEvent op,
        ConsoleLogger consoleLogger
    ) {
        CacheMetrics metrics = CacheMetrics.cacheMetricsForError(
            stopExceptionTitle,
            cacheFeatures
        );
        RestoreReport report = new RestoreReport(
            VersionLoader.loadVersion(),
            Optional.empty(),
            imageNames,
            Optional.empty(),
            Optional.empty()
        );

        Collection<ContentMerger> targetsToReport = restoreTargets.getMergers().values();
        reportErrorToTargets(consoleLogger, stopExceptionTitle, cacheFeatures, report, targetsToReport);

        // Read into a local once, so that the null check and the use see the same value of the
        // volatile field.
        DockerImageRestorer dockerImageRestorer = dockerBuilder;
        if (dockerImageRestorer != null) {
            new RestoreMetricsReporter(consoleLogger).writeErrorFile(
                stopExceptionTitle,
                cacheFeatures,
                report,
                dockerImageRestorer.getArchiveDir()
            );
        }
        writeCacheMetrics(consoleLogger, metrics);
        logRestoreCompleted(consoleLogger, metrics);
        recordMetrics(imageNames, metrics, op);
    }

    /**
     * Selects the restore targets of the tools that have at least one existing directory,
     * not counting the Docker image store.
     * If no such tool exists, all targets are selected.
     */
    static Collection<ContentMerger> selectRestoreTargets(ContentMergerRegistry restoreTargets) {
        Collection<ContentMerger> allTargets = restoreTargets.getMergers().values();
        Set<String> toolCacheLocationsToReport = allTargets.stream()
            .filter(target -> target.getContentRoot().location() != CacheLocation.ToolCacheLocation.DOCKER_IMAGE_STORE)
            .filter(target -> Files.isDirectory(target.getContentRoot().path()))
            .map(target -> target.getContentRoot().location().getToolName())
            .collect(Collectors.toUnmodifiableSet());
        // When no non-image directory exists yet, for example on a fresh machine, every target is
        // returned so that metrics are still written somewhere.
        if (toolCacheLocationsToReport.isEmpty()) {
            return allTargets;
        }
        return allTargets.stream()
            .filter(target -> toolCacheLocationsToReport.contains(target.getContentRoot().location().getToolName()))
            .toList();
    }

    private static void reportMetrics(
        ConsoleLogger consoleLogger,
        CacheMetrics metrics,
        RestoreReport context,
        Collection<ContentMerger> targets
    ) {
        new RestoreMetricsReporter(consoleLogger).writeMetricsToTargets(
            metrics,
            context,
            targets
        );
    }

    private static void reportErrorToTargets(
        ConsoleLogger logger,
        String errorTitle,
        @Nullable CacheFeatures cacheFeatures,
        RestoreReport report,
        Collection<ContentMerger> targetsToReport
    ) {
        new RestoreMetricsReporter(logger).writeErrorToTargets(
            errorTitle,
            cacheFeatures,
            report,
            targetsToReport
        );
    }

    /**
     * Writes to the metrics file set up by prepareOutputs at the start of restore.
     */
    private void writeCacheMetrics(ConsoleLogger consoleLogger, CacheMetrics metrics) {
        new CacheMetricsWriter(consoleLogger).writeCacheMetrics(metrics, outputs.metricsFile);
    }

    /**
     * Prints the summary. The duration is floored at 1 ms before being converted to seconds; for
     * example, 2350 ms prints as "2.4s". The warning marker is added to the image or entry section
     * only when its failure count is above zero.
     */
    private static void logRestoreCompleted(ConsoleLogger consoleLogger, CacheMetrics metrics) {
        StorageSize downloadedSize = StorageSize.ofBytes(metrics.restoredArtifactSizeInBytes());
        double elapsedSeconds = Math.max(metrics.wallClockDurationInMillis(), 1L) / 1000.0;
        consoleLogger.lifecycle(
            """

                Restore completed with %s cache %s in %.1fs (%s downloaded):
                - %s %s tried to be restored from the cache:
                  - %s %s successfully restored
                  - %s %s not found
                  - %s %s failed to be restored%s
                - %s cache %s tried to be restored from the cache:
                  - %s %s successfully restored
                  - %s %s not found
                  - %s %s skipped
                  - %s %s failed to be restored%s""",
            Stream.of(
                pluralize(metrics.operationsCount(), "operation"),
                Stream.of(elapsedSeconds, downloadedSize),
                pluralize(metrics.imagesCount(), "image was", "images were"),
                pluralize(metrics.restoredImagesCount(), "image was", "images were"),
                pluralize(metrics.notFoundImagesCount(), "image was", "images were"),
                pluralize(metrics.failedImagesCount(), "image"),
                Stream.of(metrics.failedImagesCount() > 0L ? " ⚠️" : ""),
                pluralize(metrics.artifactsCount(), "entry was", "entries were"),
                pluralize(metrics.restoredArtifactsCount(), "entry was", "entries were"),
                pluralize(metrics.notFoundArtifactsCount(), "entry was", "entries were"),
                pluralize(metrics.skippedArtifactsCount(), "entry was", "entries were"),
                pluralize(metrics.failedArtifactsCount(), "entry", "entries"),
                Stream.of(metrics.failedArtifactsCount() > 0L ? " ⚠️" : "")
            )
            .flatMap(stream -> stream)
            .toArray(Object[]::new)
        );
    }

    /**
     * Event fields are filled only when the event will be committed, and dryRun is set to false
     * here. The metrics' own events are handed to maybeCommitMetricsEvents in every case.
     */
    private static void recordMetrics(
        ResolvedImageNames imageNames,
        CacheMetrics metrics,
        RestoreEvent op
    ) {
        if (op.shouldCommit()) {
            op.restoredArtifacts = metrics.restoredArtifactsCount();
            op.restoredBytes = metrics.restoredArtifactSizeInBytes();
            op.notFoundArtifacts = metrics.notFoundArtifactsCount();
            op.failedArtifacts = metrics.failedArtifactsCount();
            op.dryRun = false;
            op.cliImageNames = imageNames.describeCliArgs();
            op.generatedImageNames = imageNames.describeGenerated();
            op.imageNameMappings = imageNames.describeMappings();
            op.usedImageName = metrics.usedImageName();
        }
        metrics.maybeCommitMetricsEvents();
    }

    /**
     * @return restore source or an empty list
     */
    private List<CacheRoot> collectContentRoots(DetectedCaches autodetectResult, ConsoleLogger consoleLogger) {
        return Stream.of(
            cacheOptions
                .getGradleHome()
                .or(autodetectResult::gradleUserHome)
                .map(CacheRoot::gradleUserHome),
            cacheOptions
                .getMavenHome()
                .or(autodetectResult::mavenHome)
                .map(CacheRoot::mavenHome),
            cacheOptions
                .getMavenRepository()
                .or(autodetectResult::mavenRepository)
                .map(CacheRoot::mavenRepository),
            cacheOptions
                .getNpmHome()
                .or(autodetectResult::npmHome)
                .map(CacheRoot::npmCache),
            cacheOptions
                .getPipHome()
                .or(autodetectResult::pipHome)
                .map(CacheRoot::pipCache),
            cacheOptions
                .getPlaywrightHome()
                .or(autodetectResult::playwrightRegistry)
                .map(path -> CacheRoot.playwrightBrowsers(
                    path,
                    PlatformDetector.detectPlatform(context.systemProperties, context.environment)
                )),
            cacheOptions
                .getSonarHome()
                .or(autodetectResult::sonarHome)
                .map(CacheRoot::sonarCache),
            cacheOptions
                .getCypressHome()
                .or(autodetectResult::cypressCache)
                .map(path -> CacheRoot.cypressCache(
                    path,
                    PlatformIdentifier.platformKey(context.systemProperties, consoleLogger)
                ))
        )
            .flatMap(Optional::stream)
            .toList();
    }

    /**
     * Side effect: sets the dockerBuilder field. When a restorer exists, the list is copied before
     * the image store root is added, because the prepared list comes from toList and cannot be
     * changed.
     */
    private ContentMergerRegistry createContentRoots(
        List<CacheRoot> contentRoots,
        DetectedCaches autodetectResult,
        CacheFeatures cacheFeatures,
        ConsoleLogger consoleLogger
    ) {
        dockerBuilder = detectDockerBuilder(autodetectResult, cacheFeatures, consoleLogger)
            .orElse(null);
        if (dockerBuilder == null) {
            return new ContentMergerRegistry(contentRoots, consoleLogger);
        } else {
            List<CacheRoot> contentRootsWithDockerBuilder = new ArrayList<>(contentRoots);
            contentRootsWithDockerBuilder.add(CacheRoot.dockerImageStore(dockerBuilder.getLayoutDir()));
            return new ContentMergerRegistry(contentRootsWithDockerBuilder, consoleLogger);
        }
    }

    /**
     * No restorer is created in a dry run. Otherwise one needs both the check-in feature and
     * detection of the container tool. The run directory is prepared before the restorer is
     * created, and create itself may still return empty.
     */
    private Optional<DockerImageRestorer> detectDockerBuilder(
        DetectedCaches autodetectResult,
        CacheFeatures cacheFeatures,
        ConsoleLogger consoleLogger
    ) {
        if (cacheOptions.dryRun) {
            return Optional.empty();
        } else if (cacheFeatures.dockerImagesEnabled() && autodetectResult.enabledTools().contains(BuildTool.DOCKER)) {
            prepareDockerRunDirectory(consoleLogger);
            return DockerImageRestorer.create(context.environment, context.systemProperties, context.currentDir, consoleLogger);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Only runs when a run directory can be derived from the environment. A failed delete is
     * logged, and the restore goes on.
     */
    private void deleteDockerMetrics(ConsoleLogger consoleLogger) {
        DockerRunDir.fromEnvironment(context.environment, context.systemProperties, context.currentDir).ifPresent(
            runDir -> {
                try {
                    Files.deleteIfExists(runDir.metricsFile());
                } catch (IOException e) {
                    consoleLogger.warn("Failed to delete the Docker metrics file: %s", e.getMessage());
                }
            }
        );
    }

    /**
     * First deletes the current run directory, then prunes stale data using the retention period.
     * Pruning runs even if the delete failed.
     */
    private void prepareDockerRunDirectory(ConsoleLogger consoleLogger) {
        DockerRunDir
            .fromEnvironment(context.environment, context.systemProperties, context.currentDir)
            .ifPresent(
                runDir -> {
                    try {
                        runDir.delete();
                    } catch (IOException e) {
                        consoleLogger.warn("Failed to delete the Docker run directory: %s", e.getMessage());
                    }
                    runDir.pruneStale(retentionPeriod, consoleLogger);
                }
            );
    }

    /**
     * Used only by the dry run. It marks the event as a dry run and records the image names that
     * were considered.
     */
    private static void recordImageUsage(
        RestoreEvent op,
        ResolvedImageNames imageNames,
        @Nullable String rawUsedImageName,
        @Nullable String usedImageName
    ) {
        if (op.shouldCommit()) {
            op.dryRun = true;
            op.cliImageNames = imageNames.describeCliArgs();
            op.generatedImageNames = imageNames.describeGenerated();
            op.imageNameMappings = imageNames.describeMappings();
            op.rawUsedImageName = rawUsedImageName;
            op.usedImageName = usedImageName;
        }
    }

    /**
     * Sums the missing entries over all locations in the manifest. Each location's groups are
     * flattened into one entry list before the count.
     */
    private static int countManifestEntries(ManifestV2 manifest, ContentMergerRegistry contentRoots, String manifestName, ConsoleLogger consoleLogger) {
        return manifest.cacheEntries().entrySet().stream()
            .mapToInt(entry -> {
                CacheLocation.ToolCacheLocation contentRootType = entry.getKey();
                List<ManifestV2.ContentEntry> cacheEntries = entry.getValue().values().stream()
                    .flatMap(descriptor -> descriptor.entries().stream())
                    .toList();
                return countMissingTargets(contentRootType, cacheEntries, contentRoots, manifestName, consoleLogger);
            })
            .sum();
    }

    /**
     * Counts the entries whose path the matching target reports as missing. If no target matches
     * the location, it logs a warning and returns 0.
     */
    private static int countMissingTargets(
        CacheLocation.ToolCacheLocation contentRootType,
        List<ManifestV2.ContentEntry> cacheEntries,
        ContentMergerRegistry contentRoots,
        String manifestName,
        ConsoleLogger consoleLogger
    ) {
        return contentRoots
            .findMerger(contentRootType)
            .map(target ->
                (int) cacheEntries.stream().filter(entry -> target.isMissing(entry.path()))
                    .count()
            )
            .orElseGet(() -> {
                    consoleLogger.warn(
                        "Missing restore target of type %s for image %s".formatted(
                                contentRootType.getDisplayName(),
                                manifestName
                            )
                    );
                    return 0;
                }
            );
    }

    /**
     * Output of prepareRestore, computed once in a trace span and shared by the timed block and
     * the handlers.
     */
    private record PreparedRestore(
        CachePolicy refreshPolicy,
        List<CacheRoot> contentRoots,
        ResolvedImageNames imageNames,
        DetectedCaches autodetectResult
    ) {}

    /**
     * Context passed to the metrics reporter. On error, the edge location and both used image
     * names are empty.
     */
    record RestoreReport(
        Optional<String> version,
        Optional<EdgeLocation> edgeLocation,
        ResolvedImageNames imageNames,
        Optional<String> rawUsedImageName,
        Optional<String> usedImageName
    ) {}
}
