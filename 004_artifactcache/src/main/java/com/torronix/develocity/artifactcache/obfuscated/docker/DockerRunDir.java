package com.torronix.develocity.artifactcache.obfuscated.docker;

import com.torronix.develocity.artifactcache.obfuscated.files.FileDeleter;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.util.ExceptionWrapper;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** The directory for one build's throwaway Docker files, plus staleness pruning. */
public record DockerRunDir(Path dir) {

  /** Names of run directories (hex hashes) next to this one; what {@link #pruneStale} prunes. */
  private static final Pattern RUN_DIR_NAME_PATTERN = Pattern.compile("[0-9a-f]{1,16}");

  /**
   * These names are how files are found on disk: removeStaleImages and resetLayout match by them,
   * so a renamed constant no longer matches files written under the old name.
   */
  private static final String LAYOUT_DIR_NAME = "layout";
  private static final String IMAGES_TAR_PREFIX = "images-";
  private static final String TAR_SUFFIX = ".tar";
  private static final String RESTORE_TAR_NAME = "restore.tar";
  private static final String OCI_LAYOUT_FILE_NAME = "oci-layout";
  private static final String INDEX_JSON_NAME = "index.json";
  private static final String BLOBS_DIR_NAME = "blobs";
  private static final String BUILDER_PREFIX = "builder-";
  private static final String BUILDER_RESTORE_NAME = "builder-restore";
  private static final String METRICS_FILE_NAME = "metrics.properties";

  /** Base directory used instead of the one under the user home. */
  public static final String DOCKER_DIR_ENV_VAR = "DEVELOCITY_ARTIFACT_CACHE_DOCKER_DIR";

  /**
   * The directory for this build: a hash of {@code currentDir} under
   * `~/.develocity/artifact-cache/docker`, or under `DEVELOCITY_ARTIFACT_CACHE_DOCKER_DIR` when
   * that is set. Its parent is what {@link #pruneStale} prunes.
   */
  public static Optional<DockerRunDir> fromEnvironment(
      Map<String, String> env, Properties properties, Path currentDir) {
    return resolveFrom(env, properties, currentDir, ignored -> {});
  }

  /** {@link #fromEnvironment}, but logging why a Docker phase was skipped when there is no dir. */
  public static Optional<DockerRunDir> fromEnvironmentLogged(
      Map<String, String> env,
      Properties properties,
      Path currentDir,
      ConsoleLogger consoleLogger,
      String skipping) {
    return resolveFrom(
        env, properties, currentDir, reason -> consoleLogger.warn("Skipping %s, %s", skipping, reason));
  }

  /**
   * Reports through onUnusable and returns empty instead of throwing, so callers can skip the
   * Docker phase.
   */
  private static Optional<DockerRunDir> resolveFrom(
      Map<String, String> env,
      Properties properties,
      Path currentDir,
      Consumer<String> onUnusable) {
    String envOverride = env.get(DOCKER_DIR_ENV_VAR);
    // A blank override counts as unset and falls back to user.home.
    boolean fromEnv = envOverride != null && !envOverride.isBlank();
    String source = fromEnv ? DOCKER_DIR_ENV_VAR : "user.home";
    String rawHome = fromEnv ? envOverride : properties.getProperty("user.home", "");
    final Path homeDir;
    try {
      homeDir = Path.of(rawHome);
    } catch (InvalidPathException ex) {
      onUnusable.accept("%s is not a valid path: %s".formatted(source, ex.getMessage()));
      return Optional.empty();
    }
    if (!homeDir.isAbsolute()) {
      // An unset user.home (empty string) also ends up here.
      onUnusable.accept("%s is not an absolute path: '%s'".formatted(source, rawHome));
      return Optional.empty();
    }
    // the override is the base directory itself; otherwise the base lives under the home
    final Path runDir;
    if (fromEnv) {
      runDir = homeDir;
    } else {
      runDir =
          homeDir.resolve(".develocity").resolve("artifact-cache").resolve("docker");
    }

    // one run directory per working directory, named by a hash of its path
    var hash =
        Hashing.farmHashFingerprint64().hashString(currentDir.toAbsolutePath().normalize().toString(), StandardCharsets.UTF_8);
    // The path was made absolute and normalized first, so "a/./b" and "a/b" share one run dir.
    // Unsigned hex without leading zeros gives 1 to 16 lowercase digits, exactly what
    // RUN_DIR_NAME_PATTERN matches; e.g. 255 gives "ff", -1 gives "ffffffffffffffff".
    var hashString = Long.toHexString(hash.asLong());
    return Optional.of(new DockerRunDir(runDir.resolve(hashString)));
  }

  /** Ensures {@link #dir()} exists and can be written to, skipping with a log line otherwise. */
  public boolean ensureWritable(ConsoleLogger consoleLogger, String skipping) {
    // createDirectories succeeds when the directory already exists; an existing read-only one is
    // caught by the writability check below.
    try {
      Files.createDirectories(dir);
    } catch (IOException ex) {
      consoleLogger.warn(
          "Skipping %s, cannot create %s: %s: %s",
          skipping, dir, ex.getClass().getSimpleName(), ex.getMessage());
      return false;
    }
    if (!Files.isWritable(dir)) {
      consoleLogger.warn("Skipping %s, %s is not writable", skipping, dir);
      return false;
    }
    return true;
  }

  /**
   * Removes the other run dirs next to {@link #dir()} last modified before {@code maxAge} ago;
   * anything not matching {@link #RUN_DIR_NAME_PATTERN} there is left alone.
   */
  public void pruneStale(Duration maxAge, ConsoleLogger consoleLogger) {
    // All run dirs share this parent, so pruning here can remove other builds' dirs, but never
    // this one.
    var parent = dir.getParent();
    if (parent == null || !Files.isDirectory(parent)) {
      return;
    }
    // A zero maxAge prunes every other matching dir last modified before now.
    var cutoff = Instant.now().minus(maxAge);
    try (var entries = Files.list(parent)) {
      for (var entry : (Iterable<Path>) entries::iterator) {
        // A directory's modification time changes when entries directly in it are added, removed
        // or renamed, not when nested files are written.
        if (!entry.equals(dir)
            && RUN_DIR_NAME_PATTERN.matcher(entry.getFileName().toString()).matches()
            && Files.getLastModifiedTime(entry).toInstant().isBefore(cutoff)) {
          // A failure here or while reading a timestamp ends the whole loop; the remaining entries
          // wait for a later prune.
          FileDeleter.deleteRecursively(entry);
        }
      }
    } catch (IOException e) {
      // best-effort
      consoleLogger.warn("Failed to prune stale Docker run directories in %s: %s", parent, e.getMessage());
    }
  }

  /** The metrics file, next to the run directory rather than inside it. */
  public Path metricsFile() {
    // One metrics file per base directory, shared by all run dirs. Its name does not match
    // RUN_DIR_NAME_PATTERN, so pruneStale, delete() and resetLayout all leave it.
    return dir.resolveSibling(METRICS_FILE_NAME);
  }

  /** The OCI image layout directory. */
  public Path layoutDir() {
    return dir.resolve(LAYOUT_DIR_NAME);
  }

  /** One image's tar: {@code images-<slot>.tar}. */
  public Path imageTar(int slot) {
    // Slot 3 gives images-3.tar; every slot matches the images-*.tar test in removeStaleImages.
    return dir.resolve(IMAGES_TAR_PREFIX + slot + TAR_SUFFIX);
  }

  /** The tar staged for a restore. */
  public Path restoreTar() {
    return dir.resolve(RESTORE_TAR_NAME);
  }

  /** The builder's scratch directory. */
  public Path builderScratchDir() {
    // This and builderRestoreDir start with builder-, so removeStaleImages deletes both.
    return dir.resolve("builder-scratch");
  }

  /** The builder's restore directory. */
  public Path builderRestoreDir() {
    return dir.resolve(BUILDER_RESTORE_NAME);
  }

  /** Deletes the whole run directory. */
  public void delete() throws IOException {
    FileDeleter.deleteRecursively(dir);
  }

  /**
   * Removes the layout's files and blobs, the image tars, the builder directories and the restore
   * tar, then the layout and run directories if they are left empty.
   */
  public void resetLayout() {
    var layoutDir = layoutDir();
    // Order matters: the layout is emptied before deleteIfEmpty(layoutDir), and both the layout
    // dir and the restore tar are gone before deleteIfEmpty(dir). Any unknown file left keeps its
    // directory.
    ExceptionWrapper.run(
        () -> {
          Files.deleteIfExists(layoutDir.resolve(OCI_LAYOUT_FILE_NAME));
          Files.deleteIfExists(layoutDir.resolve(INDEX_JSON_NAME));
          FileDeleter.deleteRecursively(layoutDir.resolve(BLOBS_DIR_NAME));
          removeStaleImages();
          Files.deleteIfExists(restoreTar());
          deleteIfEmpty(layoutDir);
          deleteIfEmpty(dir);
        });
  }

  /** Deletes the saved image tars and the builder directories. */
  private void removeStaleImages() throws IOException {
    // A run that never created the directory has nothing to remove, and Files.list would throw on
    // it.
    if (!Files.isDirectory(dir)) {
      return;
    }
    try (var entries = Files.list(dir)) {
      for (Path entry : (Iterable<Path>) entries::iterator) {
        String fileName = entry.getFileName().toString();
        // Matched by prefix and suffix, so tars from every slot are removed.
        if (fileName.startsWith(IMAGES_TAR_PREFIX) && fileName.endsWith(TAR_SUFFIX)) {
          Files.deleteIfExists(entry);
        } else if (fileName.startsWith(BUILDER_PREFIX)) {
          FileDeleter.deleteRecursively(entry);
        }
      }
    }
  }

  /**
   * Missing or non-directory paths are left alone. Files.delete throws if an entry appears between
   * the check and the delete.
   */
  private static void deleteIfEmpty(Path directory) throws IOException {
    if (!Files.isDirectory(directory)) {
      return;
    }
    try (var entries = Files.list(directory)) {
      if (entries.findAny().isEmpty()) {
        Files.delete(directory);
      }
    }
  }

  /**
   * Same value as the record accessor dir().
   */
  public Path path() {
    return dir;
  }
}
