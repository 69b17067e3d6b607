/*
 * Loads restored images into the Docker daemon, one archive and one load call per image, smallest
 * image first by the size of its blobs on disk. `load` turns away every image with a blob missing
 * from the layout, and every image that comes after the budget runs out or after the daemon stops
 * answering. For each image it does load, `pack` writes a tar at the run directory's restore path,
 * and `load` hands that tar to `DockerCli.loadImages`. The tar is deleted again whether the load
 * succeeded or not. Both methods record JFR events, and `load` returns the loaded and rejected
 * images together with the bytes of the distinct blobs that were loaded.
 */
package com.torronix.develocity.artifactcache.obfuscated.docker;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.events.DockerImagePackEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.DockerImageRestoreEvent;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.util.ExceptionWrapper;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Loads restored images into the daemon, one {@code docker image load} each: the images whose
 * blobs are all in the layout, smallest first, while the time budget lasts.
 */
public final class ImageLoader {

  /** The images loaded, those not loaded, and the bytes of the blobs loaded. */
  public record LoadResult(List<LoadedImage> images, List<LoadedImage> rejected, @Nullable Long sizeBytes) {
    /**
     * The compact constructor copies both lists, so a caller that changes its own lists afterwards
     * does not change the result; `List.copyOf` throws on a null list or a null element.
     */
    public LoadResult {
      images = List.copyOf(images);
      rejected = List.copyOf(rejected);
    }

    @Nullable
    public Long getSizeBytes() {
      return sizeBytes;
    }
  }

  private final DockerCli docker;
  private final DockerRunDir runDir;
  private final ConsoleLogger logger;

  ImageLoader(DockerCli docker, DockerRunDir runDir, ConsoleLogger logger) {
    this.docker = docker;
    this.runDir = runDir;
    this.logger = logger;
  }

  /**
   * Every row ends up in exactly one of the two lists: it reaches `loaded` through the `continue`,
   * and every other path falls through to `rejected.add`.
   */
  LoadResult load(List<LoadedImage> rows, TimeBudget budget) {
    DockerImageRestoreEvent event = new DockerImageRestoreEvent();
    event.begin();
    Path layoutDir = runDir.layoutDir();
    List<LoadedImage> loaded = new ArrayList<>();
    List<LoadedImage> rejected = new ArrayList<>();
    // This is a set, so a blob shared by several loaded images is counted once in `sizeBytes`;
    // with images A {x, y} and B {y, z} both loaded, the size is x + y + z.
    Set<String> loadedBlobs = new LinkedHashSet<>();
    boolean daemonGone = false;
    // The sort key is recomputed from the file system on each comparison. Blobs that are missing
    // count as 0, so an incomplete image sorts early, but it is rejected just below anyway.
    for (LoadedImage row : rows.stream().sorted(Comparator.comparingLong(row -> blobBytes(layoutDir, row.blobDigests()))).toList()) {
      long missing = row.blobDigests().stream().filter(digest -> !Files.isRegularFile(OciLayouts.blobPath(layoutDir, digest))).count();
      if (missing > 0) {
        logger.warn("Docker: not loading '%s', %d of its blobs were not restored", row.reference(), missing);
      } else if (daemonGone || budget.isExpired()) {
        logger.warn("Docker: not loading '%s', %s", row.reference(), daemonGone ? "the daemon stopped answering" : "the time for loading images is spent");
      } else {
        try {
          // The archive is built fresh for each row, and the time left in the budget becomes the
          // load's timeout.
          docker.loadImages(pack(layoutDir, row), budget.remainingSeconds());
          loaded.add(row);
          loadedBlobs.addAll(row.blobDigests());
          logger.info("Docker: loaded '%s'", row.reference());
          // `continue` skips `rejected.add`; the `finally` still runs first and removes the
          // archive.
          continue;
        } catch (DockerCli.CommandAbortedException e) {
          // A timed-out abort leaves the daemon counted as alive, so the next row is still tried
          // if budget remains; any other abort stops all further loads. This branch only runs
          // while `daemonGone` is false, so once it is set it stays set.
          daemonGone = !e.isTimeout();
          logger.warn("Docker: not loading '%s': %s", row.reference(), e.getMessage());
        } catch (RuntimeException e) {
          logger.warn("Docker: not loading '%s': %s", row.reference(), e.getMessage());
        } finally {
          // The tar is removed on success and on failure alike, so each row starts from an empty
          // restore path.
          ExceptionWrapper.run(() -> Files.deleteIfExists(runDir.restoreTar()));
        }
      }
      rejected.add(row);
    }
    event.images = rows.size();
    event.loaded = loaded.size();
    event.dropped = rejected.size();
    event.commit();
    // The size counts only blobs of images that were loaded, and not blobs of rejected ones.
    return new LoadResult(loaded, rejected, blobBytes(layoutDir, List.copyOf(loadedBlobs)));
  }

  /**
   * Packs {@code row} into the archive that docker load reads: its OCI index, a classic-store
   * manifest.json when one can be rendered, and its blobs.
   */
  private Path pack(Path layoutDir, LoadedImage row) {
    DockerImagePackEvent event = new DockerImagePackEvent();
    event.begin();
    event.reference = row.reference();
    event.blobCount = row.blobDigests().size();
    // `failed` starts out true so that an exception anywhere below leaves the event marked as
    // failed when the `finally` commits it.
    event.failed = true;
    Path archive = runDir.restoreTar();
    try {
      // The layout files are written for this row alone before `oci-layout` and `index.json` are
      // read into the archive below.
      OciLayouts.writeLayout(layoutDir, List.of(row));
      Optional<String> manifest = OciLayouts.findManifest(layoutDir, row);
      event.classicManifest = manifest.isPresent();
      ExceptionWrapper.run(() -> {
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(Files.newOutputStream(archive))) {
          // POSIX mode writes entry names longer than the 100-byte ustar name field as PAX headers
          // instead of failing.
          tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
          addFile(tar, layoutDir.resolve("oci-layout"), "oci-layout");
          addFile(tar, layoutDir.resolve("index.json"), "index.json");
          if (manifest.isPresent()) {
            byte[] bytes = manifest.get().getBytes(StandardCharsets.UTF_8);
            // `manifest.json` has no file on disk, so its entry is sized and written from the
            // rendered text in memory.
            TarArchiveEntry entry = new TarArchiveEntry("manifest.json");
            entry.setSize(bytes.length);
            tar.putArchiveEntry(entry);
            tar.write(bytes);
            tar.closeArchiveEntry();
          }
          for (String digest : row.blobDigests()) {
            // Each blob is stored under the blocks directory, named by its digest hex, in the
            // row's digest order.
            addFile(tar, OciLayouts.blobPath(layoutDir, digest), OciLayouts.BLOCKS_DIR + "/" + OciLayouts.digestHex(digest));
          }
        }
      });
      event.archiveBytes = ExceptionWrapper.call(() -> Files.size(archive));
      event.failed = false;
      return archive;
    } finally {
      // The commit sits in `finally`, so a failed pack is recorded too, with `archiveBytes` left
      // unset.
      event.commit();
    }
  }

  /**
   * `TarArchiveEntry(file, name)` takes its size and mode from the file, and `Files.copy` then
   * streams the content into the open entry.
   */
  private static void addFile(TarArchiveOutputStream tar, Path file, String name) throws IOException {
    TarArchiveEntry entry = new TarArchiveEntry(file, name);
    tar.putArchiveEntry(entry);
    Files.copy(file, tar);
    tar.closeArchiveEntry();
  }

  /**
   * Digests whose blob is not a regular file add 0; with blobs of 10 and 5 bytes present and one
   * missing, the sum is 15.
   */
  private static long blobBytes(Path layoutDir, List<String> digests) {
    return digests.stream()
        .map(digest -> OciLayouts.blobPath(layoutDir, digest))
        .filter(Files::isRegularFile)
        .mapToLong(blob -> ExceptionWrapper.call(() -> Files.size(blob)))
        .sum();
  }
}
