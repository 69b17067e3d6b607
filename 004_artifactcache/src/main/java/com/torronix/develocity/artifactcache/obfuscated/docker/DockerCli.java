package com.torronix.develocity.artifactcache.obfuscated.docker;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.torronix.develocity.artifactcache.obfuscated.events.DockerCommandEvent;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.support.JsonMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** The docker commands the tool runs, and what their output says. */
public final class DockerCli {

  /** Whether a daemon answers. */
  public sealed interface Availability {
    record Available(String serverVersion) implements Availability {}

    record Unavailable(String reason) implements Availability {}
  }

  /**
   * A buildx builder's container and the path of its content store inside it, blank when it has
   * none.
   */
  public record BuilderContainer(String container, String contentStore) {
    public boolean hasBlobStore() {
      return !contentStore.isBlank();
    }
  }

  /** The command did not finish: it timed out, was interrupted, or the daemon did not answer. */
  public static final class CommandAbortedException extends RuntimeException {
    private final boolean timeout;

    CommandAbortedException(String message, boolean timeout) {
      super(message);
      this.timeout = timeout;
    }

    public boolean isTimeout() {
      return timeout;
    }
  }

  /** The command ran and failed, or could not be started. */
  public static final class ProcessFailedException extends RuntimeException {
    ProcessFailedException(String message) {
      super(message);
    }
  }

  private static final String BUILDKIT_CONTAINER_PREFIX = "buildx_buildkit_";
  private static final String BUILDKIT_STATE_DIR = "/var/lib/buildkit";

  /** Runs the commands that move images: save, load, pull and copies. */
  private final CommandRunner exportRunner;
  /** Runs the commands that only ask. */
  private final CommandRunner quickRunner;
  private final ConsoleLogger logger;

  public DockerCli(CommandRunner runner, ConsoleLogger logger) {
    this(runner, runner, logger);
  }

  public DockerCli(CommandRunner exportRunner, CommandRunner quickRunner, ConsoleLogger logger) {
    this.exportRunner = exportRunner;
    this.quickRunner = quickRunner;
    this.logger = logger;
  }

  public Availability checkAvailability() {
    try {
      String version = quick(List.of("version", "--format", "{{.Server.Version}}"), null).strip();
      return version.isEmpty() ? new Availability.Unavailable("the daemon reported no version") : new Availability.Available(version);
    } catch (RuntimeException e) {
      return new Availability.Unavailable(e.getMessage());
    }
  }

  /** The tagged references in the image store; untagged images are left out. */
  public List<String> listImages() {
    return lines(quick(List.of("image", "ls", "--format", "{{.Repository}}:{{.Tag}}"), null)).stream()
        .filter(reference -> !reference.contains("<none>"))
        .distinct()
        .toList();
  }

  public List<String> listImageIds() {
    return lines(quick(List.of("image", "ls", "--quiet", "--no-trunc"), null)).stream().distinct().toList();
  }

  /**
   * The local images that {@code references} name, keyed by the spelling given. References the
   * store does not hold are left out.
   */
  public Map<String, LocalImage> inspectImages(List<String> references) {
    if (references.isEmpty()) {
      return Map.of();
    }
    List<String> args = new ArrayList<>(List.of("image", "inspect", "--format", "{{json .}}"));
    args.addAll(references);
    CommandRunner.Result result = run(quickRunner, args, quickRunner.timeoutSeconds(), String.join(" ", references), null);
    List<LocalImage> images = lines(result.stdout()).stream().map(line -> LocalImage.fromInspect(readJson(line))).toList();
    if (result.exitCode() != 0 && images.isEmpty() && !result.stderr().contains("No such")) {
      throw failure(args, result);
    }
    Map<String, LocalImage> byReference = new LinkedHashMap<>();
    for (String reference : references) {
      images.stream().filter(image -> image.isNamedBy(reference)).findFirst().ifPresent(image -> byReference.put(reference, image));
    }
    return byReference;
  }

  public void tagImage(String source, String reference) {
    quick(List.of("image", "tag", source, reference), reference);
  }

  /** Pulls {@code reference}'s repository at {@code digest} and tags it as {@code reference}. */
  public void pullByDigest(String reference, String digest) {
    String pinned = ImageReferences.repositoryOf(reference) + "@" + digest;
    export(List.of("image", "pull", pinned), pinned, exportRunner.timeoutSeconds(), null);
    tagImage(pinned, reference);
  }

  /** Writes {@code references} to {@code archive}, taking at most {@code timeoutSeconds}. */
  public void saveImages(List<String> references, Path archive, long timeoutSeconds) {
    List<String> args = new ArrayList<>(List.of("image", "save", "--output", archive.toString()));
    args.addAll(references);
    export(args, String.join(" ", references), Math.min(timeoutSeconds, exportRunner.timeoutSeconds()), archive);
  }

  /** Loads the images of {@code archive}, taking at most {@code timeoutSeconds}. */
  public void loadImages(Path archive, long timeoutSeconds) {
    export(List.of("image", "load", "--input", archive.toString()), null, Math.min(timeoutSeconds, exportRunner.timeoutSeconds()), archive);
  }

  /** The daemon's events from {@code since} until now. */
  public DockerEventSummary recentEvents(Instant since) {
    Instant now = Instant.now();
    String output = quick(List.of("events", "--since", epoch(since), "--until", epoch(now), "--format", "{{json .}}"), null);
    return DockerEventSummary.parseEvents(output, since);
  }

  /**
   * The images named and the digests attached by the buildx build records of builds under {@code
   * workingDirectory}, completed after {@code cutoff} when there is one. Empty when buildx has no
   * history to give.
   */
  public BuildxHistory.References listBuildRecords(Path workingDirectory, Optional<Instant> cutoff) {
    List<String> refs;
    try {
      refs = lines(quick(List.of("buildx", "history", "ls", "--format", "json"), null)).stream()
          .map(line -> readJson(line).path("ref").asText(""))
          .filter(ref -> !ref.isBlank())
          .toList();
    } catch (ProcessFailedException e) {
      logger.debug("Docker: no buildx build history: %s", e.getMessage());
      return BuildxHistory.References.empty();
    }
    List<BuildxHistory.Material> materials = new ArrayList<>();
    Set<String> attachments = new LinkedHashSet<>();
    for (String ref : refs) {
      BuildxHistory.BuildRecord record;
      try {
        record = BuildxHistory.parse(quick(List.of("buildx", "history", "inspect", ref, "--format", "json"), null), logger);
      } catch (ProcessFailedException e) {
        logger.debug("Docker: build record %s could not be read: %s", ref, e.getMessage());
        continue;
      }
      boolean recent = cutoff.isEmpty() || record.completedAt().map(time -> time.isAfter(cutoff.get())).orElse(true);
      if (recent && record.appliesTo(workingDirectory)) {
        materials.addAll(record.materials());
        attachments.addAll(record.attachments());
      }
    }
    return new BuildxHistory.References(materials, attachments);
  }

  /** The running builders of the docker-container driver. */
  public List<String> listBuilders() {
    List<String> builders = new ArrayList<>();
    for (String line : lines(quick(List.of("buildx", "ls", "--format", "json"), null))) {
      JsonNode builder = readJson(line);
      boolean running = false;
      for (JsonNode node : builder.path("Nodes")) {
        running |= "running".equals(node.path("Status").asText(""));
      }
      if (running && "docker-container".equals(builder.path("Driver").asText(""))) {
        builders.add(builder.path("Name").asText());
      }
    }
    return builders;
  }

  /** The container of {@code builder} and its content store; empty when it has no container. */
  public Optional<BuilderContainer> findContentStore(String builder) {
    String container = BUILDKIT_CONTAINER_PREFIX + builder + "0";
    try {
      String store = lines(quick(List.of("exec", container, "find", BUILDKIT_STATE_DIR, "-maxdepth", "2", "-type", "d", "-name", "content"), null))
          .stream().findFirst().orElse("");
      return Optional.of(new BuilderContainer(container, store));
    } catch (ProcessFailedException e) {
      logger.debug("Docker builders: %s has no container to read: %s", builder, e.getMessage());
      return Optional.empty();
    }
  }

  /** Copies {@code containerPath} out of {@code builder}'s container to {@code target}. */
  public boolean copyFromBuilder(String builder, String containerPath, Path target) {
    return copy(builder, BUILDKIT_CONTAINER_PREFIX + builder + "0:" + containerPath, target.toString());
  }

  /** Copies the contents of the directory {@code source} into {@code containerPath} of {@code builder}'s container. */
  public boolean copyToBuilder(String builder, Path source, String containerPath) {
    return copy(builder, source + "/.", BUILDKIT_CONTAINER_PREFIX + builder + "0:" + containerPath);
  }

  private boolean copy(String builder, String from, String to) {
    try {
      export(List.of("cp", from, to), builder, exportRunner.timeoutSeconds(), null);
      return true;
    } catch (ProcessFailedException e) {
      logger.warn("Docker builders: copying %s to %s failed: %s", from, to, e.getMessage());
      return false;
    }
  }

  private String quick(List<String> args, String reference) {
    CommandRunner.Result result = run(quickRunner, args, quickRunner.timeoutSeconds(), reference, null);
    if (result.exitCode() != 0) {
      throw failure(args, result);
    }
    return result.stdout();
  }

  private void export(List<String> args, String reference, long timeoutSeconds, Path archive) {
    CommandRunner.Result result = run(exportRunner, args, timeoutSeconds, reference, archive);
    if (result.exitCode() != 0) {
      throw failure(args, result);
    }
  }

  /** Runs one command, recording it; throws {@link CommandAbortedException} when it did not finish. */
  private CommandRunner.Result run(CommandRunner runner, List<String> args, long timeoutSeconds, String reference, Path archive) {
    DockerCommandEvent event = new DockerCommandEvent();
    event.begin();
    event.subcommand = String.join(" ", args.subList(0, args.get(0).equals("image") || args.get(0).equals("buildx") ? 2 : 1));
    event.reference = reference;
    event.timeoutSeconds = timeoutSeconds;
    try {
      CommandRunner.Result result = runner.run(args, timeoutSeconds);
      event.exitCode = result.exitCode();
      event.timedOut = result.timedOut();
      event.answered = !result.timedOut();
      if (result.timedOut()) {
        throw new CommandAbortedException("docker " + event.subcommand + " did not finish within " + timeoutSeconds + "s", true);
      }
      if (result.exitCode() != 0 && result.stderr().contains("Cannot connect to the Docker daemon")) {
        throw new CommandAbortedException(firstLine(result.stderr()), false);
      }
      if (archive != null && Files.isRegularFile(archive)) {
        event.archiveBytes = Files.size(archive);
      }
      return result;
    } catch (IOException e) {
      throw new ProcessFailedException("docker " + event.subcommand + " could not be run: " + e.getMessage());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new CommandAbortedException("docker " + event.subcommand + " was interrupted", false);
    } finally {
      event.commit();
    }
  }

  private static ProcessFailedException failure(List<String> args, CommandRunner.Result result) {
    return new ProcessFailedException("docker " + String.join(" ", args.subList(0, Math.min(2, args.size())))
        + " exited with " + result.exitCode() + ": " + firstLine(result.stderr()));
  }

  private static String firstLine(String text) {
    return lines(text).stream().findFirst().orElse("");
  }

  private static List<String> lines(String output) {
    return output.lines().map(String::strip).filter(line -> !line.isEmpty()).toList();
  }

  private static JsonNode readJson(String json) {
    try {
      return JsonMapper.getMapper().readTree(json);
    } catch (JsonProcessingException e) {
      throw new ProcessFailedException("docker gave output that is not JSON: " + e.getOriginalMessage());
    }
  }

  private static String epoch(Instant instant) {
    return instant.getEpochSecond() + "." + String.format("%09d", instant.getNano());
  }
}
