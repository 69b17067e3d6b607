package com.torronix.develocity.artifactcache.obfuscated.docker;

import com.torronix.develocity.artifactcache.obfuscated.files.FileDeleter;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/**
 * Puts restored Docker content back: the restore writes image blobs into the layout directory,
 * then the images are loaded into the daemon and the builder images copied into the running
 * buildx builders.
 */
public final class DockerImageRestorer {

  private static final long PROBE_TIMEOUT_SECONDS = 10;
  private static final long QUICK_TIMEOUT_SECONDS = 60;
  /** Time allowed for the Docker steps of a restore, counted from the instant the callers pass. */
  private static final Duration LOAD_TIMEOUT = Duration.ofSeconds(300);
  private static final String CONTENT_NAME = "Docker image store content";

  private final DockerCli docker;
  private final DockerRunDir runDir;
  private final ConsoleLogger logger;

  private DockerImageRestorer(DockerCli docker, DockerRunDir runDir, ConsoleLogger logger) {
    this.docker = docker;
    this.runDir = runDir;
    this.logger = logger;
  }

  /** Empty, with the reason logged, when there is no docker, no daemon or no usable run directory. */
  public static Optional<DockerImageRestorer> create(Map<String, String> env, Properties props, Path currentDir, ConsoleLogger logger) {
    Optional<Path> executable = DockerExecutableFinder.find(env, props);
    if (executable.isEmpty()) {
      return Optional.empty();
    }
    if (new DockerCli(CommandRunner.create(executable.get(), PROBE_TIMEOUT_SECONDS, env), logger).checkAvailability()
        instanceof DockerCli.Availability.Unavailable unavailable) {
      logger.info("Skipping %s: %s", CONTENT_NAME, unavailable.reason());
      return Optional.empty();
    }
    return DockerRunDir.fromEnvironmentLogged(env, props, currentDir, logger, CONTENT_NAME)
        .filter(runDir -> runDir.ensureWritable(logger, CONTENT_NAME))
        .map(runDir -> new DockerImageRestorer(
            new DockerCli(CommandRunner.create(executable.get(), LOAD_TIMEOUT.toSeconds(), env),
                CommandRunner.create(executable.get(), QUICK_TIMEOUT_SECONDS, env), logger),
            runDir, logger));
  }

  /** Where the restore writes the image blobs. */
  public Path getLayoutDir() {
    return runDir.layoutDir();
  }

  /** The Docker metrics file, beside the run directories. */
  public Path getArchiveDir() {
    return runDir.metricsFile();
  }

  public ImageLoader.LoadResult loadImages(List<LoadedImage> images, Instant start) {
    return new ImageLoader(docker, runDir, logger).load(images, budgetFrom(start));
  }

  /** Copies the restored builder images' blobs into the content store of every running builder. */
  public void restoreBuilderImages(List<LoadedImage> images, Instant start) {
    if (images.isEmpty()) {
      return;
    }
    TimeBudget budget = budgetFrom(start);
    Path staged = runDir.builderRestoreDir().resolve(OciLayouts.BLOCKS_DIR);
    try {
      List<String> builders = docker.listBuilders();
      if (builders.isEmpty()) {
        logger.info("Docker builders: none running, so builder images were not restored. Run this after the builder is created.");
        return;
      }
      Files.createDirectories(staged);
      for (LoadedImage image : images) {
        for (String digest : image.blobDigests()) {
          Path blob = OciLayouts.blobPath(getLayoutDir(), digest);
          Path target = staged.resolve(OciLayouts.digestHex(digest));
          if (Files.isRegularFile(blob) && !Files.exists(target)) {
            Files.copy(blob, target);
          }
        }
      }
      for (String builder : builders) {
        if (budget.isExpired()) {
          logger.info("Docker builders: the time for restoring is spent, not restoring into %s", builder);
          break;
        }
        Optional<DockerCli.BuilderContainer> container = docker.findContentStore(builder);
        if (container.isPresent() && container.get().hasBlobStore()
            && docker.copyToBuilder(builder, staged, container.get().contentStore() + "/" + OciLayouts.BLOCKS_DIR)) {
          logger.info("Docker builders: %s: restored %d builder images", builder, images.size());
        }
      }
    } catch (IOException | RuntimeException e) {
      logger.warn("Docker builders: builder images were not restored: %s", e.getMessage());
    } finally {
      deleteQuietly(runDir.builderRestoreDir());
    }
  }

  /**
   * Removes what only the restore needed: the archive and the builder copies, and the whole layout
   * when no loaded images were recorded in it. A recorded layout stays for the next store, which
   * reuses its images and then resets it.
   */
  public void cleanupLayout() {
    try {
      Files.deleteIfExists(runDir.restoreTar());
      deleteQuietly(runDir.builderRestoreDir());
      if (!Files.exists(getLayoutDir().resolve("index.json"))) {
        runDir.resetLayout();
      }
    } catch (IOException | RuntimeException e) {
      logger.warn("Failed to delete the Docker restore files in %s: %s", runDir.path(), e.getMessage());
    }
  }

  private void deleteQuietly(Path path) {
    try {
      FileDeleter.deleteRecursively(path);
    } catch (IOException e) {
      logger.warn("Failed to delete %s: %s", path, e.getMessage());
    }
  }

  private static TimeBudget budgetFrom(Instant start) {
    Duration left = LOAD_TIMEOUT.minus(Duration.between(start, Instant.now()));
    return TimeBudget.of(left.isNegative() ? Duration.ZERO : left);
  }
}
