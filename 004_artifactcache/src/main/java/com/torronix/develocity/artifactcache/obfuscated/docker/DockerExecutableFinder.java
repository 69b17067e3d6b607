/*
 * Searches the PATH entries in order for a regular, executable file named docker, or docker.exe
 * when os.name starts with Windows, and returns the first one found as an absolute path.
 */
package com.torronix.develocity.artifactcache.obfuscated.docker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/** Finds the {@code docker} executable on {@code PATH}. */
public final class DockerExecutableFinder {

  private DockerExecutableFinder() {}

  public static Optional<Path> find(Map<String, String> env, Properties props) {
    // Falls back to the "Path" key because the map may spell the variable that way, as on Windows;
    // with neither key set, nothing is found.
    String path = env.getOrDefault("PATH", env.getOrDefault("Path", ""));
    boolean windows = props.getProperty("os.name", "").startsWith("Windows");
    String name = windows ? "docker.exe" : "docker";
    // Blank entries, such as those from "a::b", are skipped rather than resolved against the
    // working directory.
    for (String dir : path.split(File.pathSeparator)) {
      if (dir.isBlank()) {
        continue;
      }
      try {
        Path candidate = Path.of(dir).resolve(name);
        if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
          return Optional.of(candidate.toAbsolutePath());
        }
      } catch (InvalidPathException ignored) {
        // an unusable PATH entry is skipped
      }
    }
    return Optional.empty();
  }
}
