/*
 * Implements the "store" subcommand, which gathers cacheable content from several per-tool option
 * mixins and uploads it to a content cache, or only measures it when dry-run is set. execute wraps
 * storeContent in a CommandEvent. storeContent resolves image names first. Then, under a timeout
 * and a stop-exception handler, it creates the cache, checks in features, collects store tasks,
 * exports their content and stores it. Success and error paths both turn the outcome into
 * CacheStoreMetrics for the console, the metrics file and the event. The volatile activeSession
 * and cancelled fields let the timeout's cancel callback and collectStoreTasks reach each other,
 * whichever of them runs first.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.cli.commands.ArtifactCacheMetrics.CacheStoreMetrics;
import com.torronix.develocity.artifactcache.cli.commands.ArtifactCacheMetrics.ContainerImageStoreMetrics;
import com.torronix.develocity.artifactcache.cli.exception.CliErrors;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentCache;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentCache.CacheResult;
import com.torronix.develocity.artifactcache.obfuscated.cli.ArtifactCacheCommand;
import com.torronix.develocity.artifactcache.obfuscated.cli.ArtifactCacheCommand.CypressOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ArtifactCacheCommand.DockerOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ArtifactCacheCommand.GradleOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ArtifactCacheCommand.MavenOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ArtifactCacheCommand.NpmOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ArtifactCacheCommand.PipOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ArtifactCacheCommand.PlaywrightOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ArtifactCacheCommand.SonarOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.CacheAutodetector.BuildTool;
import com.torronix.develocity.artifactcache.obfuscated.cli.DockerCacheOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ResolvedImageNames;
import com.torronix.develocity.artifactcache.obfuscated.content.ArtifactElement;
import com.torronix.develocity.artifactcache.obfuscated.content.ExportResult;
import com.torronix.develocity.artifactcache.obfuscated.docker.RowSource;
import com.torronix.develocity.artifactcache.obfuscated.docker2.CacheFeatures;
import com.torronix.develocity.artifactcache.obfuscated.docker2.DockerContentProvider;
import com.torronix.develocity.artifactcache.obfuscated.docker2.ListStoreTasks;
import com.torronix.develocity.artifactcache.obfuscated.docker2.StoreTasks;
import com.torronix.develocity.artifactcache.obfuscated.events.CommandEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.EventRecorder;
import com.torronix.develocity.artifactcache.obfuscated.events.Tracing;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.util.ExceptionWrapper;
import com.torronix.enterprise.cli.CliFailures;
import com.torronix.enterprise.java.storage.StorageSize;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import picocli.CommandLine;

@CommandLine.Command(name = "store", description = "Stores content in the Artifact and Setup cache")
public class StoreCommand extends BaseCacheCommand {

  /**
   * The same config instance backs the imageOptions mixin and is later handed to
   * ResolvedImageNames.fromCliArgument, so both read one set of environment and system-property
   * values.
   */
  private final DockerCacheOptions imageConfig = new DockerCacheOptions(context.environment, context.systemProperties, false);
  @CommandLine.Mixin
  ArtifactCacheCommand imageOptions = new ArtifactCacheCommand(imageConfig);
  @CommandLine.Mixin
  GradleOptions remoteCacheOptions = new GradleOptions(context.currentDir);
  @CommandLine.Mixin
  MavenOptions localCacheOptions = new MavenOptions(context.currentDir);
  @CommandLine.Mixin
  NpmOptions gradleCacheOptions = new NpmOptions(context.currentDir);
  @CommandLine.Mixin
  PipOptions dockerCacheOptions = new PipOptions(context.currentDir);
  @CommandLine.Mixin
  PlaywrightOptions httpCacheOptions = new PlaywrightOptions(context.currentDir);
  @CommandLine.Mixin
  SonarOptions pushOptions = new SonarOptions(context.currentDir);
  @CommandLine.Mixin
  CypressOptions sourceOptions = new CypressOptions(context.currentDir);
  /**
   * The dry-run flag is passed as a supplier, so the mixin reads imageOptions.dryRun when it needs
   * it, after picocli has parsed the arguments, not at construction time.
   */
  @CommandLine.Mixin
  DockerOptions dryRunOptions = new DockerOptions(context.currentDir, () -> imageOptions.dryRun);
  /**
   * Set by collectStoreTasks from the first Docker task. It is read by cancel, by the cleanup in
   * storeContent and by describeLocator for success metrics, and stays null when no Docker task
   * exists.
   */
  private volatile @Nullable DockerContentProvider activeSession;
  /**
   * Remembers a cancel that arrived before activeSession was assigned, so collectStoreTasks can
   * stop the session right after creating it.
   */
  private volatile boolean cancelled;

  @Override
  protected void execute() {
    EventRecorder.record(traceContext.spanName("develocity-artifact-cache-cli-store"), traceContext.sessionId);
    var commandEvent = new CommandEvent();
    // The finally block commits the event even when storing throws, but only if the event is still
    // eligible to be committed.
    try {
      commandEvent.begin();
      storeContent(commandEvent);
    } finally {
      if (commandEvent.shouldCommit()) {
        commandEvent.commit();
      }
    }
  }

  private void storeContent(CommandEvent event) {
    // The seven per-tool mixins are handed to imageOptions before any of them is used to locate
    // content.
    imageOptions.commitSettings(remoteCacheOptions, localCacheOptions, gradleCacheOptions, dockerCacheOptions, httpCacheOptions, pushOptions, sourceOptions);
    outputs.prepareOutputs();
    // Resetting here makes the measured durations start after option setup, not at process start.
    clock.reset();

    ConsoleLogger consoleLogger = consoleLogger();

    // Name resolution runs before the timeout and stop-exception wrapper, so failures here are not
    // turned into error metrics below.
    StoreImageNames storeImageNames = Tracing.call("StoreCommand.configure", () -> resolveImageNames(consoleLogger));
    consoleLogger.println(storeImageNames.imageNames().toString());

    // The lambda cannot assign a local variable, so the features go through a reference. It stays
    // null if createContentCache or checkIn fails, and reportError then receives null features.
    AtomicReference<CacheFeatures> cacheFeaturesRef = new AtomicReference<>();
    Optional<CacheResult> maybeCacheResult;
    try {
      maybeCacheResult = catchStopException(
        () -> withTimeout(
          () -> {
            // Order matters: features from checkIn feed task collection, and the exported content
            // is what store uploads.
            ContentCache contentCache = Tracing.call("StoreCommand.getContentCache", () -> createContentCache(consoleLogger));

            CacheFeatures cacheFeatures = Tracing.call("StoreCommand.checkIn", () -> contentCache.checkIn(imageOptions.cacheFeatures()));
            cacheFeaturesRef.set(cacheFeatures);
            ExportResult content = Tracing.call("StoreCommand.getContent", () -> collectStoreTasks(cacheFeatures, contentCache, consoleLogger).export());

            return Tracing.call("StoreCommand.store", () -> storeOrDryRun(storeImageNames.imageNames(), contentCache, content, event, consoleLogger));
          },
          () -> {
            if (event.shouldCommit()) {
              event.cancelled = true;
            }
            cancel();
          }
        ),
        stopException -> Tracing.run("StoreCommand.errorMetrics", () -> {
          if (event.shouldCommit()) {
            event.errorMessage = stopException.title();
          }
          reportError(
            stopException.title(), storeImageNames.imageNames(), cacheFeaturesRef.get(),
            event,
            consoleLogger
          );
        })
      );
    } finally {
      // The volatile field is read once into a local so the null check and cleanUp act on the same
      // session; cleanup runs on success, stop exception or timeout alike.
      DockerContentProvider session = activeSession;
      if (session != null) {
        session.cleanUp();
      }
    }
    // A dry run yields an empty Optional, so success metrics are reported only for real stores;
    // they are built after cleanUp, from the session's counters.
    maybeCacheResult.ifPresent(cacheResult -> Tracing.run("StoreCommand.successMetrics", () -> {
        reportSuccess(
          cacheResult, storeImageNames.imageNames(),
          cacheFeaturesRef.get(),
          event,
          consoleLogger);
      })
    );
  }

  private StoreImageNames resolveImageNames(ConsoleLogger consoleLogger) {
    applyOptions();
    var imageNames = Tracing.call("StoreCommand.imageNames", () -> ResolvedImageNames.fromCliArgument(imageOptions.imageName, imageConfig));
    return new StoreImageNames(imageNames);
  }

  /**
   * Registers validation of imageOptions and a handler that reports each failure's message through
   * CliFailures.
   */
  private void applyOptions() {
    super.commandBuilder()
      .withValidation(imageOptions.validate(), (model, messages) -> {
      })
      .withHandler(failure -> CliFailures.report(failure.message())
      );
  }


  /**
   * Stores the given content in the cache, or initiates a dry run if the corresponding option is enabled.
   */
  private Optional<CacheResult> storeOrDryRun(
    ResolvedImageNames imageNames,
    ContentCache contentCache,
    ExportResult content,
    CommandEvent event,
    ConsoleLogger consoleLogger
  ) {
    // Returning empty here is what makes storeContent skip reportSuccess after a dry run.
    if (imageOptions.dryRun) {
      reportDryRun(imageNames, content, event, consoleLogger);
      return Optional.empty();
    }

    // Only the first image-name mapping's source name is used as the store key; getFirst throws
    // NoSuchElementException if there are no mappings.
    return Optional.of(
      storeInCache(
        imageNames.getImageNameMappings().getFirst().sourceName(),
        contentCache,
        content,
        consoleLogger
      )
    );
  }

  private static CacheResult storeInCache(String imageName, ContentCache contentCache, ExportResult content, ConsoleLogger consoleLogger) {
    return contentCache.store(imageName, content);
  }

  private static void reportDryRun(
    ResolvedImageNames imageNames,
    ExportResult content, CommandEvent event, ConsoleLogger consoleLogger
  ) {
    // This counts artifact elements, not the files inside them.
    int entryCount = content.artifacts().size();
    // For two entries of 100 and 300 bytes the summary gives total 400, max 300 with that entry's
    // path, and average 200.
    StoreSummary detail = StoreSummary.fromContent(content);

    consoleLogger.printf(
      """
        
        Store dry-run completed:
        - entries for upload discovered: %s
        - size of artifacts:
            - total: %s
            - max: %s (%s)
            - average: %s""".stripIndent(),
      entryCount,
      StorageSize.ofBytes(detail.totalBytes()),
      StorageSize.ofBytes(detail.largestEntry().sizeBytes()), detail.largestEntry().path(),
      StorageSize.ofBytes(Math.round(detail.averageBytes()))
    );
    // The event is filled only when it will be committed, so a non-committing event keeps its
    // defaults.
    if (event.shouldCommit()) {
      event.dryRun = true;
      recordImageNames(event, imageNames);
    }
  }

  private void reportSuccess(
    CacheResult result,
    ResolvedImageNames imageNames,
    CacheFeatures cacheFeatures,
    CommandEvent event,
    ConsoleLogger consoleLogger
  ) {
    // With no Docker session, describeLocator yields null and the metrics carry no container-image
    // counts.
    CacheStoreMetrics metrics =
      CacheStoreMetrics.cacheMetricsForSuccess(
        result, cacheFeatures,
        context.environment, describeLocator(activeSession)
      );

    logMetrics(consoleLogger, metrics);
    printSummary(consoleLogger, metrics);
    logCacheResult(consoleLogger, result);
    recordMetrics(imageNames, event, metrics);
  }

  private void reportError(
    String stopExceptionTitle,
    ResolvedImageNames imageNames,
    @Nullable CacheFeatures cacheFeatures,
    CommandEvent event,
    ConsoleLogger consoleLogger
  ) {
    // cacheFeatures is null when the stop happened before checkIn completed.
    CacheStoreMetrics metrics = CacheStoreMetrics.cacheMetricsForError(stopExceptionTitle, cacheFeatures);
    logMetrics(consoleLogger, metrics);
    printSummary(consoleLogger, metrics);
    recordMetrics(imageNames, event, metrics);
  }

  /**
   * The flag is set before the session is read. If collectStoreTasks assigns the session
   * afterwards, it sees the flag and stops the session itself.
   */
  private void cancel() {
    cancelled = true;
    DockerContentProvider session = activeSession;
    if (session != null) {
      session.stop();
    }
  }

  /**
   * Copies the session's stored, skipped, reused and failed counters into a metrics record; a null
   * session maps to null.
   */
  public static ContainerImageStoreMetrics describeLocator(@Nullable DockerContentProvider locator) {
    return locator == null ? null : new ContainerImageStoreMetrics(
      locator.getStoredCount(), locator.getSkippedCount(),
      locator.getReusedCount(), locator.getFailedCount());
  }

  /**
   * Writes the metrics both to the console and to the configured metrics file.
   */
  private void logMetrics(ConsoleLogger consoleLogger, CacheStoreMetrics metrics) {
    new CacheMetricsWriter(consoleLogger)
      .writeCacheStoreMetrics(metrics, outputs.metricsFile);
  }

  private static void printSummary(ConsoleLogger consoleLogger, CacheStoreMetrics metrics) {
    StorageSize storedFileSize = StorageSize.ofBytes(metrics.storedArtifactSizeInBytes());
    StorageSize existingFileSize = StorageSize.ofBytes(metrics.existingArtifactsBytes());

    // Clamping to at least 1 ms keeps the value positive. 0 ms becomes 0.001 s and prints as 0.0s;
    // 12345 ms prints as 12.3s.
    double seconds = Math.max(metrics.wallClockDurationInMillis(), 1L) / 1000d;

    // The nested streams are flattened into one argument array that must match the 22 placeholders
    // in order. Each pluralize group fills a count-and-noun pair, and the warning sign is appended
    // only when failures exist.
    consoleLogger.printf(
      """
        
        Store completed with %s cache %s in %.1fs (%s uploaded, %s already present):
        - %s %s tried to be stored to the cache:
          - %s %s successfully stored
          - %s %s failed to be stored%s
        - %s cache %s tried to be stored to the cache:
          - %s %s successfully stored
          - %s %s already present in the cache
          - %s %s failed to be stored%s%s""".stripIndent(),
      Stream.of(
        pluralize(metrics.operationsCount(), "operation"),
        Stream.of(
          seconds,
          storedFileSize,
          existingFileSize
        ),
        pluralize(metrics.imagesCount(), "image was", "images were"),
        pluralize(metrics.storedImagesCount(), "image was", "images were"),
        pluralize(metrics.failedImagesCount(), "image"),
        Stream.of(metrics.failedImagesCount() > 0 ? " \u26a0\ufe0f" : ""),
        pluralize(metrics.artifactsCount(), "entry was", "entries were"),
        pluralize(metrics.storedArtifactsCount(), "entry was", "entries were"),
        pluralize(metrics.existingArtifactsCount(), "entry was", "entries were"),
        pluralize(metrics.failedArtifactsCount(), "entry", "entries"),
        Stream.of(formatBlockedSuffix(metrics.blockedArtifactsCount()), metrics.failedArtifactsCount() > 0 ? " \u26a0\ufe0f" : "")
      )
        .flatMap(s -> s)
        .toArray()
    );
  }

  /**
   * For example, 0 gives an empty string and 3 gives " (3 rejected by ... block rules)" with the
   * count filled in.
   */
  static String formatBlockedSuffix(long blockedCount) {
    return blockedCount == 0 ? "" : " (%d rejected by Artifact Cache block rules)".formatted(blockedCount);
  }

  /**
   * The event fields are set only when it will be committed, but the metrics' own events are
   * offered for commit either way; dryRun is reset to false for a real store.
   */
  private static void recordMetrics(ResolvedImageNames imageNames, CommandEvent event, CacheStoreMetrics metrics) {
    if (event.shouldCommit()) {
      event.storedArtifactsCount = metrics.storedArtifactsCount();
      event.storedArtifactSizeInBytes = metrics.storedArtifactSizeInBytes();
      event.existingArtifactsCount = metrics.existingArtifactsCount();
      event.existingArtifactsBytes = metrics.existingArtifactsBytes();
      event.failedArtifactsCount = metrics.failedArtifactsCount();
      event.dryRun = false;
      recordImageNames(event, imageNames);
    }
    metrics.maybeCommitMetricsEvents();
  }

  /**
   * Builds the full task list from all tool mixins plus Docker, and fails when none of them finds
   * anything to store.
   */
  private StoreTasks collectStoreTasks(CacheFeatures cacheFeatures, ContentCache contentCache, ConsoleLogger consoleLogger) {
    // Auto-detect available caches
    var detectedCaches = autodetector.detectCaches(
      context,
      consoleLogger
    );
    // The Docker export home is looked up only when auto-detection enabled Docker; otherwise no
    // provider or persisted entry is used.
    Optional<Path> persistentRowsHome = detectedCaches.enabledTools()
      .contains(BuildTool.DOCKER) ? dryRunOptions.findExportHome(context.environment, context.systemProperties) : Optional.empty();
    // Without an export home, the provider falls back to an empty RowSource and the persisted
    // entry is an empty Optional.
    var persistentProvider = persistentRowsHome.map(contentCache::createProvider).orElseGet(RowSource::empty);
    var persisted = persistentRowsHome.flatMap(contentCache::findCacheEntry);
    List dockerTasks = dryRunOptions.locateContentFull(consoleLogger, context.environment, context.systemProperties, cacheFeatures, detectedCaches, persistentProvider, persisted, autodetector.dockerBuildersEnabled()
    );
    // The first Docker task is kept as the active session. If a cancel already happened, it is
    // stopped at once, because cancel found no session to stop.
    dockerTasks.stream().findFirst().ifPresent(storeTask -> {
      this.activeSession = (DockerContentProvider) storeTask;
      if (cancelled) {
        activeSession.stop();
      }
    });

    // Tasks are concatenated in mixin order with the Docker tasks last, and wrapped in one
    // ListStoreTasks for export.
    List allTasks = Stream.of(
        remoteCacheOptions.locateContent(consoleLogger, context.environment, context.systemProperties, cacheFeatures, detectedCaches),
        localCacheOptions.locateContent(consoleLogger, context.environment, context.systemProperties, cacheFeatures, detectedCaches),
        gradleCacheOptions.locateContent(consoleLogger, context.environment, context.systemProperties, cacheFeatures, detectedCaches),
        dockerCacheOptions.locateContent(consoleLogger, context.environment, context.systemProperties, cacheFeatures, detectedCaches),
        httpCacheOptions.locateContent(consoleLogger, context.environment, context.systemProperties, cacheFeatures, detectedCaches),
        pushOptions.locateContent(consoleLogger, context.environment, context.systemProperties, cacheFeatures, detectedCaches),
        sourceOptions.locateContent(consoleLogger, context.environment, context.systemProperties, cacheFeatures, detectedCaches),
        dockerTasks
      ).flatMap(List::stream)
      .toList();
    // Fails before any upload when no tool found content to store.
    if (allTasks.isEmpty()) {
      throw CliErrors.noStoreTargets();
    }

    return new ListStoreTasks(allTasks);
  }

  /**
   * The CLI and generated names take the first element of each collection, or null when a
   * collection is empty; the actual and source names come from the first mapping.
   */
  private static void recordImageNames(CommandEvent event, ResolvedImageNames imageNames) {
    event.cliImageName = imageNames.getCliArgsImageNames().stream().findFirst().orElse(null);
    event.generatedImageName = imageNames.getGeneratedImageNames().stream().findFirst().orElse(null);
    event.actualImageName = imageNames.getImageNameMappings().getFirst().actualName();
    event.sourceImageName = imageNames.getImageNameMappings().getFirst().sourceName();
  }

  private record StoredEntry(Path path, long sizeBytes) {
    static StoredEntry fromEntry(ArtifactElement elem) {
      return new StoredEntry(elem.getPath(), computeSize(elem));
    }

    /**
     * Sums the sizes of regular files only, so directories and other non-regular paths add 0. The
     * AtomicLong is just a mutable holder the lambda can update.
     */
    private static long computeSize(ArtifactElement elem) {
      AtomicLong totalSize = new AtomicLong();
      elem.forEachFile(path ->
        totalSize.getAndUpdate(size ->
          size + (Files.isRegularFile(path) ? ExceptionWrapper.call(() -> Files.size(path)) : 0L)
        ));
      return totalSize.get();
    }
  }

  private record StoreSummary(long totalBytes, StoredEntry largestEntry, double averageBytes) {
    /**
     * Counts and sizes come from one pass using teeing. With no artifacts, the largest entry is an
     * empty path of 0 bytes and the average is 0.0, as summarizingLong gives for an empty stream.
     */
    static StoreSummary fromContent(ExportResult content) {
      return content.artifacts()
        .stream()
        .map(StoredEntry::fromEntry)
        .collect(Collectors.teeing(
          Collectors.maxBy(Comparator.comparingLong(StoredEntry::sizeBytes)),
          Collectors.summarizingLong(StoredEntry::sizeBytes),
          (optional, statistics) -> new StoreSummary(statistics.getSum(), optional.orElseGet(() -> new StoredEntry(Path.of(""), 0L)), statistics.getAverage())
        ));
    }
  }

  /**
   * Wraps the resolved names in one value so the lambdas in storeContent can capture them
   * together.
   */
  private record StoreImageNames(ResolvedImageNames imageNames) {
  }

}
