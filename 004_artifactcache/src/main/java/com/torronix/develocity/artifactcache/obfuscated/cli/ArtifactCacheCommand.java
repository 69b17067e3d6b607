/*
 * Turns command-line options into the store tasks that save tool caches into a cache image. The
 * top-level command holds the image name and the cache switches. It checks that a name comes from
 * either the option or the injected provider, packs the switches into CacheFeatures, and records
 * the choices in a commit event. Each nested ContentOptions subclass binds one tool's path option
 * and resolves it against the current directory. Its locateContent prefers an explicit path over
 * an autodetected one, checks that the directory exists and that the needed cache is enabled, and
 * returns zero or more StoreTasks. Docker content also needs an availability probe, a writable
 * export directory, and a time budget and parallelism tuned through the environment.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.validation.ValidationChain;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.events.CommitEvent;
import com.torronix.develocity.artifactcache.obfuscated.docker.CommandRunner;
import com.torronix.develocity.artifactcache.obfuscated.docker.DockerCli;
import com.torronix.develocity.artifactcache.obfuscated.docker.DockerExecutableFinder;
import com.torronix.develocity.artifactcache.obfuscated.docker.DockerRunDir;
import com.torronix.develocity.artifactcache.obfuscated.docker.ImageGlobMatcher;
import com.torronix.develocity.artifactcache.obfuscated.docker.RowSource;
import com.torronix.develocity.artifactcache.obfuscated.docker.TimeBudget;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheLocation.ToolCacheLocation;
import com.torronix.develocity.artifactcache.obfuscated.docker2.CacheFeatures;
import com.torronix.develocity.artifactcache.obfuscated.store.CypressContentProvider;
import com.torronix.develocity.artifactcache.obfuscated.docker2.DockerContentProvider;
import com.torronix.develocity.artifactcache.obfuscated.store.GradleContentProvider;
import com.torronix.develocity.artifactcache.obfuscated.store.GradleFileJournal;
import com.torronix.develocity.artifactcache.obfuscated.store.MavenContentProvider;
import com.torronix.develocity.artifactcache.obfuscated.store.NpmContentProvider;
import com.torronix.develocity.artifactcache.obfuscated.store.PipContentProvider;
import com.torronix.develocity.artifactcache.obfuscated.store.PlaywrightContentProvider;
import com.torronix.develocity.artifactcache.obfuscated.store.SonarContentProvider;
import com.torronix.develocity.artifactcache.obfuscated.docker2.StoreTasks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import picocli.CommandLine.Option;

public class ArtifactCacheCommand {
  /**
   * Supplies image names data when --image-name is not given; validate() reads it for the presence
   * check and again for the nested validation.
   */
  private final DockerCacheOptions imageNamesProvider;

  public ArtifactCacheCommand(DockerCacheOptions imageNamesProvider) {
    this.imageNamesProvider = imageNamesProvider;
  }

  /**
   * Stays null when the option is absent, in which case validate() requires the provider's image
   * names data instead; commitSettings records the null unchanged.
   */
  @Option(
    names = "--image-name",
    paramLabel = "<name>",
    description = "Name to use when storing this Artifact and Setup cache image (if absent, an image name will be generated automatically for supported CI providers)"
  )
  @Nullable
  public String imageName;

  /**
   * Within this class it is read only by commitSettings; DockerOptions learns about dry runs
   * through its own BooleanSupplier.
   */
  @Option(
    names = "--dry-run",
    description = "If set, displays statistics about discovered artifacts that would have been uploaded to Develocity if the feature had been used."
  )
  public boolean dryRun;

  /**
   * Stored negated: CacheFeatures and the commit event receive the enabled state, so passing this
   * flag hands false onward as the Artifact Cache setting.
   */
  @Option(
    names = "--disable-artifact-cache",
    description = "Disable storing to the Artifact Cache."
  )
  public boolean disableArtifactCache;

  /**
   * Also stored negated; when true, the setup cache is off and GradleOptions then returns no file
   * journal task.
   */
  @Option(
    names = "--disable-setup-cache",
    description = "Disable storing to the Setup Cache."
  )
  public boolean disableSetupCache;

  /**
   * Hidden from help output; its negation becomes the third CacheFeatures constructor argument.
   */
  @Option(
    names = "--disable-file-journal-cleanup",
    description = "If set, disabled the use of file-based journal cleanup for Gradle.",
    hidden = true
  )
  public boolean disableFileJournalCleanup;

  /**
   * Passed through CacheFeatures unchanged; MavenOptions forwards it to MavenContentProvider
   * through includeSnapshotDependencies().
   */
  @Option(
    names = "--include-snapshot-dependencies",
    description = "Include SNAPSHOT dependencies in the stored image. Requires the file journal to be present; otherwise snapshots are excluded and a warning is logged."
  )
  public boolean includeSnapshotDependencies;

  /**
   * Builds a chain over this command: first the presence check, then a nested validation of the
   * provider's image names data under the name imageNamesData. The predicate and message ignore
   * their cmd argument and read this instance's fields, so they fit only a chain built from this,
   * as done here.
   */
  public ValidationChain<ArtifactCacheCommand> validate() {
    // Passes when either source of a name exists. With no --image-name but detected CI data, the
    // check passes; with both absent, it fails with the message below.
    Predicate<ArtifactCacheCommand> imageNamesGiven =
      cmd -> imageName != null || imageNamesProvider.getImageNamesData() != null;
    Function<ArtifactCacheCommand, String> message =
      cmd -> "No --image-name has been provided, and no CI provider has been detected";
    return ValidationChain
      .of(this)
      .check(imageNamesGiven, message)
      .validateNested(
        cmd -> imageNamesProvider.getImageNamesData(),
        "imageNamesData",
        nested ->
          nested.validateEach(Objects.requireNonNull(imageNamesProvider.getImageNamesData()).metadata(), (cliArg, nameSource) -> {
          })
      );
  }
  /**
   * Maps the flags to CacheFeatures in constructor order: artifact cache enabled, setup cache
   * enabled, file journal cleanup enabled, include snapshots. With only --disable-setup-cache
   * given, the result is (true, false, true, false).
   */
  public CacheFeatures cacheFeatures() {
    return new CacheFeatures(!disableArtifactCache, !disableSetupCache, !disableFileJournalCleanup, includeSnapshotDependencies);
  }

  /**
   * Records a commit event with the chosen options.
   */
  public void commitSettings(GradleOptions gradleOptions, MavenOptions mavenOptions, NpmOptions npmOptions, PipOptions pipOptions, PlaywrightOptions playwrightOptions, SonarOptions sonarOptions, CypressOptions cypressOptions) {
    // The event's fields are filled and commit() is called only when shouldCommit() returns true;
    // otherwise the options are not read at all.
    CommitEvent commitEvent = new CommitEvent();
    if (commitEvent.shouldCommit()) {
      commitEvent.dryRun = dryRun;
      commitEvent.imageName = imageName;
      commitEvent.artifactCacheEnabled = !disableArtifactCache;
      commitEvent.setupCacheEnabled = !disableSetupCache;
      // Each home is recorded as the raw option value, not resolved against the current directory.
      // An absent option stays null rather than being turned into text.
      commitEvent.gradleHome = gradleOptions.gradleHome == null ? null : gradleOptions.gradleHome.toString();
      commitEvent.mavenHome = mavenOptions.mavenHome == null ? null : mavenOptions.mavenHome.toString();
      commitEvent.mavenRepository = mavenOptions.mavenRepository == null ? null : mavenOptions.mavenRepository.toString();
      commitEvent.npmHome = npmOptions.npmHome == null ? null : npmOptions.npmHome.toString();
      commitEvent.pipHome = pipOptions.pipHome == null ? null : pipOptions.pipHome.toString();
      commitEvent.playwrightHome = playwrightOptions.playwrightHome == null ? null : playwrightOptions.playwrightHome.toString();
      commitEvent.sonarHome = sonarOptions.sonarHome == null ? null : sonarOptions.sonarHome.toString();
      commitEvent.cypressHome = cypressOptions.cypressHome == null ? null : cypressOptions.cypressHome.toString();
      commitEvent.includeSnapshotDependencies = includeSnapshotDependencies;
      commitEvent.commit();
    }
  }


  /**
   * Provides the contract for options which physically store content.
   */
  public static abstract class ContentOptions {
    /**
     * Base against which relative option paths are resolved; DockerOptions also passes it on when
     * looking up and writing its export directory.
     */
    private final Path currentDir;

    ContentOptions(Path currentDir) {
      this.currentDir = currentDir;
    }

    /**
     * Package-private accessor used by DockerOptions for run directory lookup and by the Docker
     * provider.
     */
    Path getCurrentDir() {
      return currentDir;
    }

    /**
     * Absolute paths pass through, and relative paths are joined to currentDir. With currentDir
     * /work, cache/npm becomes /work/cache/npm, /tmp/x stays /tmp/x, and null gives an empty
     * Optional meaning the option was not set.
     */
    Optional<Path> resolvePath(@Nullable Path path) {
      if (path == null) {
        return Optional.empty();
      }

      return Optional.of(path.isAbsolute() ? path : currentDir.resolve(path));
    }

    /**
     * Returns the store tasks dedicated to this content, if any.
     *
     * @param env A {@link Map} of environment variables
     * @param detectedCaches Caches found by autodetection
     */
    public abstract List<StoreTasks> locateContent(ConsoleLogger consoleLogger, Map<String, String> env, Properties props, CacheFeatures cacheFeatures, CacheAutodetector.DetectedCaches detectedCaches);

    /**
     * Resolves a single-home directory content (e.g., npm, pip): the explicitly provided home path
     * wins, otherwise the autodetected candidate is used. Each source is validated for existence
     * and the required cache before a {@link StoreTasks} from {@code createProvider} is returned.
     */
    List<StoreTasks> locateHome(
      Optional<Path> explicitHome,
      Supplier<Optional<Path>> autodetected,
      ToolCacheLocation contentRoot,
      String optionName,
      ConsoleLogger consoleLogger,
      CacheFeatures cacheFeatures,
      Function<Path, StoreTasks> createProvider
    ) {
      // An explicit path takes precedence, and the autodetection supplier is invoked only on this
      // branch, so detection work is skipped when the user named a path.
      if (explicitHome.isEmpty()) {
        return autodetected.get()
          .filter(home -> {
            // A missing autodetected directory is routine, so it is logged at info level; the
            // explicit branch below warns instead, because the user named that path.
            if (!Files.isDirectory(home)) {
              consoleLogger.info("Skipping %s content, directory does not exist: %s", contentRoot.getDisplayName(), home);
              return false;
            }
            return true;
          })
          .filter(home -> {
            // Checked after existence, so a missing directory produces only the skip message and
            // not the cache warning as well.
            if (!cacheFeatures.isArtifactCacheEnabled()) {
              consoleLogger.warn(contentRoot.getToolName() + " content requires the Artifact Cache to be enabled, skipping " + contentRoot.getToolName() + " content.");
              return false;
            }
            return true;
          })
          .map(home -> {
            consoleLogger.info("Storing %s content from %s", contentRoot.getDisplayName(), home);
            // createProvider runs only after both filters pass, so providers are never built for
            // content that is skipped.
            return List.of(createProvider.apply(home));
          })
          .orElseGet(List::of);
      } else {
        Path home = explicitHome.get();
        if (!Files.isDirectory(home)) {
          // The option name is concatenated into the message template before formatting; the
          // display name and the path then fill the two placeholders.
          consoleLogger.warn("The provided '" + optionName + "' directory does not exist, skipping %s content: %s", contentRoot.getDisplayName(), home);
          return List.of();
        }
        if (!cacheFeatures.isArtifactCacheEnabled()) {
          consoleLogger.warn(contentRoot.getToolName() + " content requires the Artifact Cache to be enabled, skipping " + contentRoot.getToolName() + " content.");
          return List.of();
        }
        consoleLogger.info("Storing %s content from %s", contentRoot.getDisplayName(), home);
        return List.of(createProvider.apply(home));
      }
    }
  }

  /**
   * Gradle differs from the single-home tools: either cache suffices, and it may return two tasks
   * instead of one.
   */
  public static class GradleOptions extends ContentOptions {
    @Option(
      names = "--gradle-home",
      paramLabel = "<path>",
      description = "Location of Gradle User Home directory to store. Will activate Gradle support if provided."
    )
    @Nullable
    Path gradleHome;

    /**
     * Resolved on each call, so a change to currentDir-relative input is reflected without
     * caching.
     */
    public Optional<Path> getGradleHome() {
      return resolvePath(gradleHome);
    }

    public GradleOptions(Path currentDir) {
      super(currentDir);
    }

    @Override
    public List<StoreTasks> locateContent(ConsoleLogger consoleLogger, Map<String, String> env, Properties props, CacheFeatures cacheFeatures, CacheAutodetector.DetectedCaches autodetectResult) {
      // Read once per call and passed to GradleContentProvider.create; Map.get returns null when
      // the variable is not set.
      String includeContentMask = env.get("DEVELOCITY_ARTIFACT_CACHE_INCLUDE_GRADLE_CONTENT");
      Optional<Path> gradleHome = getGradleHome();
      // Same precedence as locateHome: an explicit --gradle-home is used first, and the
      // autodetected Gradle user home is consulted only when it is absent.
      if (gradleHome.isEmpty()) {
        return autodetectResult.gradleUserHome()
          .filter(home -> {
            if (!Files.isDirectory(home)) {
              consoleLogger.info("Skipping %s content, directory does not exist: %s", ToolCacheLocation.GRADLE_USER_HOME.getDisplayName(), home);
              return false;
            }
            return true;
          })
          .filter(home -> {
            // Unlike the single-home tools, Gradle proceeds when either cache is enabled.
            // buildGradleContent then decides whether the journal task is added.
            if (!cacheFeatures.isAnyCacheEnabled()) {
              consoleLogger.warn("Gradle content requires at least one cache (Artifact Cache or Setup Cache) to be enabled, skipping Gradle content.");
              return false;
            }
            return true;
          })
          .map(home -> {
            consoleLogger.info("Storing %s content from %s", ToolCacheLocation.GRADLE_USER_HOME.getDisplayName(), home);
            return buildGradleContent(home, cacheFeatures, includeContentMask, consoleLogger);
          })
          .orElseGet(List::of);
      } else {
        Path gradleUserHome = gradleHome.get();
        // An explicit but missing directory is a warning, because the user asked for it, and
        // nothing is stored.
        if (!Files.isDirectory(gradleUserHome)) {
          consoleLogger.warn("The provided '--gradle-home' directory does not exist, skipping %s content: %s", ToolCacheLocation.GRADLE_USER_HOME.getDisplayName(), gradleUserHome);
          return List.of();
        }
        if (!cacheFeatures.isAnyCacheEnabled()) {
          consoleLogger.warn("Gradle content requires at least one cache (Artifact Cache or Setup Cache) to be enabled, skipping Gradle content.");
          return List.of();
        }
        consoleLogger.info("Storing %s content from %s", ToolCacheLocation.GRADLE_USER_HOME.getDisplayName(), gradleUserHome);
        return buildGradleContent(gradleUserHome, cacheFeatures, includeContentMask, consoleLogger);
      }
    }

    /**
     * Returns one task when the setup cache is off and two otherwise, content first and journal
     * second. Artifact Cache only gives [content]; both caches on gives [content, journal]; setup
     * cache only still gives [content, journal].
     */
    private static List<StoreTasks> buildGradleContent(Path home, CacheFeatures cacheFeatures, String includeContentMask, ConsoleLogger consoleLogger) {
      GradleContentProvider gradleContent = GradleContentProvider.create(home, cacheFeatures, includeContentMask, consoleLogger);
      if (!cacheFeatures.isSetupCacheEnabled()) {
        return List.of(gradleContent);
      }

      GradleFileJournal gradleFileJournal = new GradleFileJournal(home, consoleLogger);
      return List.of(gradleContent, gradleFileJournal);
    }
  }

  /**
   * Resolves two directories, the M2 home and the local repository, and stores them together
   * through a single provider.
   */
  public static class MavenOptions extends ContentOptions {
    @Option(
      names = "--maven-home",
      paramLabel = "<path>",
      description = "Location of Maven M2 directory to store. Will activate Maven support if provided."
    )
    @Nullable
    Path mavenHome;

    @Option(
      names = "--maven-repository",
      paramLabel = "<path>",
      description = "Location of the Maven local repository to store (defaults to '<--maven-home>/repository')"
    )
    @Nullable
    Path mavenRepository;


    public MavenOptions(Path currentDir) {
      super(currentDir);
    }

    /**
     * Resolves only the explicit option; autodetection is handled in locateContent.
     */
    Optional<Path> getMavenHome() {
      return resolvePath(mavenHome);
    }

    /**
     * An explicit --maven-repository wins. Without it, the default is derived from --maven-home,
     * so --maven-home /h/.m2 gives /h/.m2/repository. With neither option set, the result is
     * empty.
     */
    public Optional<Path> getMavenRepository() {
      return mavenRepository == null
        ? getMavenHome().map(home -> home.resolve("repository"))
        : resolvePath(mavenRepository);
    }

    @Override
    public List<StoreTasks> locateContent(ConsoleLogger consoleLogger, Map<String, String> env, Properties props, CacheFeatures cacheFeatures, CacheAutodetector.DetectedCaches autodetectResult) {
      // Resolution runs in two stages, M2 home and then repository, and each stage prefers the
      // explicit option over autodetection.
      Optional<Path> mavenHome = getMavenHome();
      if (mavenHome.isPresent()) {
        Path home = mavenHome.get();
        if (!Files.isDirectory(home)) {
          consoleLogger.warn("The provided '--maven-home' directory does not exist, skipping %s content: %s", ToolCacheLocation.MAVEN_M2.getDisplayName(), home);
          return List.of();
        }
      } else {
        // Reached only when --maven-home is absent; a missing autodetected directory empties the
        // Optional, which ends the method just below.
        mavenHome = autodetectResult.mavenHome()
          .filter(home -> {
            if (!Files.isDirectory(home)) {
              consoleLogger.info("Skipping %s content, directory does not exist: %s", ToolCacheLocation.MAVEN_M2.getDisplayName(), home);
              return false;
            }
            return true;
          });
      }
      if (mavenHome.isEmpty()) {
        return List.of();
      }

      Path mavenM2 = mavenHome.get();
      // getMavenRepository reads only the options. With an autodetected home and no
      // --maven-repository, it is empty and the autodetected repository is used. With an explicit
      // home, it is home/repository even when that option is absent.
      Optional<Path> mavenRepository = getMavenRepository();
      if (mavenRepository.isPresent()) {
        Path repository = mavenRepository.get();
        // A default repository derived from an explicit home is checked here too, so --maven-home
        // without a repository subdirectory stores nothing.
        if (!Files.isDirectory(repository)) {
          consoleLogger.warn("The provided '--maven-repository' directory or default location does not exist, skipping %s content: %s", ToolCacheLocation.MAVEN_REPOSITORY.getDisplayName(), repository);
          return List.of();
        }
      } else {
        mavenRepository = autodetectResult.mavenRepository()
          .filter(repository -> {
            if (!Files.isDirectory(repository)) {
              consoleLogger.info("Skipping %s content, directory does not exist: %s", ToolCacheLocation.MAVEN_REPOSITORY.getDisplayName(), repository);
              return false;
            }
            return true;
          });
      }
      if (mavenRepository.isEmpty()) {
        return List.of();
      }

      Path mavenRepo = mavenRepository.get();
      // The cache check comes last, so missing directories are reported even when the Artifact
      // Cache is disabled.
      if (!cacheFeatures.isArtifactCacheEnabled()) {
        consoleLogger.warn("Maven content requires the Artifact Cache to be enabled, skipping Maven content.");
        return List.of();
      }

      consoleLogger.info("Storing %s content from %s (%s: %s)", ToolCacheLocation.MAVEN_M2.getDisplayName(), mavenM2, ToolCacheLocation.MAVEN_REPOSITORY.getDisplayName(), mavenRepo);
      // One provider covers both directories and receives the snapshot switch from CacheFeatures.
      return List.of(new MavenContentProvider(mavenM2, mavenRepo, consoleLogger, cacheFeatures.includeSnapshotDependencies()));
    }
  }

  public static class NpmOptions extends ContentOptions {
    @Option(
      names = "--npm-home",
      paramLabel = "<path>",
      description = "Location of the npm cache directory to store. Will activate npm support if provided."
    )
    @Nullable
    Path npmHome;

    public NpmOptions(Path currentDir) {
      super(currentDir);
    }

    Optional<Path> getNpmHome() {
      return resolvePath(npmHome);
    }

    @Override
    public List<StoreTasks> locateContent(ConsoleLogger consoleLogger, Map<String, String> env, Properties props, CacheFeatures cacheFeatures, CacheAutodetector.DetectedCaches autodetectResult) {
      // Delegates to locateHome; the method reference defers autodetection until it is known that
      // no --npm-home was given.
      return locateHome(getNpmHome(), autodetectResult::npmHome, ToolCacheLocation.NPM_CACHE, "--npm-home", consoleLogger, cacheFeatures, npmHome -> new NpmContentProvider(npmHome, consoleLogger));
    }
  }

  public static class PipOptions extends ContentOptions {
    @Option(
      names = "--pip-home",
      paramLabel = "<path>",
      description = "Location of the pip cache directory to store. Will activate pip support if provided."
    )
    @Nullable
    Path pipHome;

    public PipOptions(Path currentDir) {
      super(currentDir);
    }

    Optional<Path> getPipHome() {
      return resolvePath(pipHome);
    }

    @Override
    public List<StoreTasks> locateContent(ConsoleLogger consoleLogger, Map<String, String> env, Properties props, CacheFeatures cacheFeatures, CacheAutodetector.DetectedCaches autodetectResult) {
      // Same flow as npm: an explicit --pip-home first, then the autodetected pip cache, and the
      // Artifact Cache must be enabled.
      return locateHome(getPipHome(), autodetectResult::pipHome, ToolCacheLocation.PIP_CACHE, "--pip-home", consoleLogger, cacheFeatures, pipHome -> new PipContentProvider(pipHome, consoleLogger));
    }
  }

  public static class PlaywrightOptions extends ContentOptions {
    @Option(
      names = "--playwright-home",
      paramLabel = "<path>",
      description = "Location of the Playwright browsers directory to store. Will activate Playwright support if provided."
    )
    @Nullable
    Path playwrightHome;

    public PlaywrightOptions(Path currentDir) {
      super(currentDir);
    }

    Optional<Path> getPlaywrightHome() {
      return resolvePath(playwrightHome);
    }

    @Override
    public List<StoreTasks> locateContent(ConsoleLogger consoleLogger, Map<String, String> env, Properties props, CacheFeatures cacheFeatures, CacheAutodetector.DetectedCaches autodetectResult) {
      // Platform detection runs inside the provider factory, so it happens only when the
      // Playwright directory passes both locateHome checks.
      return locateHome(getPlaywrightHome(), autodetectResult::playwrightRegistry, ToolCacheLocation.PLAYWRIGHT, "--playwright-home", consoleLogger, cacheFeatures, playwrightHome -> new PlaywrightContentProvider(playwrightHome, PlatformDetector.detectPlatform(props, env), consoleLogger));
    }
  }

  public static class CypressOptions extends ContentOptions {
    @Option(
      names = "--cypress-home",
      paramLabel = "<path>",
      description = "Location of the Cypress binary cache directory to store. Will activate Cypress support if provided."
    )
    @Nullable
    Path cypressHome;

    public CypressOptions(Path currentDir) {
      super(currentDir);
    }

    Optional<Path> getCypressHome() {
      return resolvePath(cypressHome);
    }

    @Override
    public List<StoreTasks> locateContent(ConsoleLogger consoleLogger, Map<String, String> env, Properties props, CacheFeatures cacheFeatures, CacheAutodetector.DetectedCaches autodetectResult) {
      // The platform key is computed lazily in the factory, after the Cypress directory has passed
      // the existence and cache checks.
      return locateHome(getCypressHome(), autodetectResult::cypressCache, ToolCacheLocation.CYPRESS_CACHE, "--cypress-home", consoleLogger, cacheFeatures, cypressHome -> new CypressContentProvider(cypressHome, PlatformIdentifier.platformKey(props, consoleLogger), consoleLogger));
    }
  }

  /**
   * Options for storing Docker content by exporting images to a directory on disk.
   */
  public static class DockerOptions extends ContentOptions {
    /** Timeout applied to the Docker availability probe. */
    private static final long PROBE_TIMEOUT_SECONDS = 10;

    /** Timeout applied to the main export runner; also the default export budget. */
    private static final long EXPORT_TIMEOUT_SECONDS = 300;

    /** Default number of parallel exports. */
    private static final int DEFAULT_PARALLELISM = 4;

    /** Upper bound for the configurable export parallelism. */
    private static final int MAX_PARALLELISM = 16;

    /** Timeout applied to the secondary runner of the export CLI. */
    private static final long QUICK_TIMEOUT_SECONDS = 60;

    /**
     * Starts as an empty list, which ImageGlobMatcher.of receives as is when no pattern is given.
     * Patterns are compiled on each locateContentFull call.
     */
    @Option(
      names = "--docker-exclude",
      paramLabel = "<pattern>",
      description = "Docker images to leave out of the store, as patterns where '*' matches anything, matched against the image reference, e.g. 'registry.example.com/team/*' or '*:local'. Only applies when Docker is autodetected.",
      split = ","
    )
    public List<String> dockerExcludes = new ArrayList<>();

    /**
     * Polled in locateContentFull rather than captured at construction, so it reflects the dry-run
     * state at the time content is located.
     */
    private final BooleanSupplier dryRunCheck;

    /**
     * Creates every Docker command runner. The public constructor supplies CommandRunner::create,
     * while the package-private one accepts any factory.
     */
    private final CommandRunner.Factory runnerFactory;

    public DockerOptions(Path currentDir, BooleanSupplier dryRunCheck) {
      this(currentDir, dryRunCheck, CommandRunner::create);
    }

    DockerOptions(Path currentDir, BooleanSupplier dryRunCheck, CommandRunner.Factory runnerFactory) {
      super(currentDir);
      this.dryRunCheck = dryRunCheck;
      this.runnerFactory = runnerFactory;
    }

    @Override
    public List<StoreTasks> locateContent(ConsoleLogger consoleLogger,
                                          Map<String, String> env,
                                          Properties props,
                                          CacheFeatures cacheFeatures,
                                          CacheAutodetector.DetectedCaches autodetectResult) {
      // Entry point for the common contract: no restored images, and the remaining defaults are
      // supplied by locateContentRestored.
      return locateContentRestored(consoleLogger, env, props, cacheFeatures, autodetectResult, RowSource.empty());
    }

    /**
     * Like {@link #locateContent}, but additionally takes the restored container images.
     */
    public List<StoreTasks> locateContentRestored(ConsoleLogger consoleLogger,
                                                  Map<String, String> env,
                                                  Properties props,
                                                  CacheFeatures cacheFeatures,
                                                  CacheAutodetector.DetectedCaches autodetectResult,
                                                  RowSource restoredContainerImages) {
      // Adds the last defaults: no build history cutoff and no buildx builder export.
      return locateContentFull(consoleLogger, env, props, cacheFeatures, autodetectResult, restoredContainerImages, Optional.empty(), false);
    }

    /**
     * Like {@link #locateContentRestored}, but additionally takes a build history cutoff and an
     * {@code exportBuilders} flag that controls whether buildx builder images are exported too.
     */
    public List<StoreTasks> locateContentFull(ConsoleLogger consoleLogger,
                                              Map<String, String> env,
                                              Properties props,
                                              CacheFeatures cacheFeatures,
                                              CacheAutodetector.DetectedCaches autodetectResult,
                                              RowSource restoredContainerImages,
                                              Optional<Instant> buildHistoryCutoff,
                                              boolean exportBuilders) {
      // Checks run cheapest first: the feature switch, autodetection, the dry-run flag and the
      // executable lookup all return early before any runner is created.
      if (!cacheFeatures.isArtifactCacheEnabled()) {
        return List.of();
      }
      // Nothing to store unless Docker was autodetected.
      if (!autodetectResult.enabledTools().contains(CacheAutodetector.BuildTool.DOCKER)) {
        return List.of();
      }
      // A dry run cannot measure Docker content without exporting it.
      if (dryRunCheck.getAsBoolean()) {
        consoleLogger.info("Skipping %s content, --dry-run cannot measure it without exporting it", ToolCacheLocation.DOCKER_IMAGE_STORE.getDisplayName());
        return List.of();
      }
      Optional<Path> dockerExecutable = DockerExecutableFinder.find(env, props);
      if (dockerExecutable.isEmpty()) {
        return List.of();
      }

      // Check the availability and ignore if not available.
      DockerCli dockerCli = new DockerCli(runnerFactory.create(dockerExecutable.get(), PROBE_TIMEOUT_SECONDS, env), consoleLogger);
      // The probe's CLI uses only the 10-second runner. An Unavailable result carries the reason
      // logged here, and any other Availability result continues.
      if (dockerCli.checkAvailability() instanceof DockerCli.Availability.Unavailable unavailable) {
        consoleLogger.info("Skipping %s content: %s", ToolCacheLocation.DOCKER_IMAGE_STORE.getDisplayName(), unavailable.reason());
        return List.of();
      }

      // Resolve the export directory and make sure it can be written to.
      String contentName = ToolCacheLocation.DOCKER_IMAGE_STORE.getDisplayName() + " content";

      // The logging variant reports why no directory was found; an empty result skips Docker
      // content without failing the command.
      Optional<DockerRunDir> runDirOpt = DockerRunDir.fromEnvironmentLogged(env, props, getCurrentDir(), consoleLogger, contentName);
      if (runDirOpt.isEmpty()) {
        return List.of();
      }

      DockerRunDir runDir = runDirOpt.get();
      // If the directory cannot be written, nothing is stored; this is checked before building the
      // export CLI so no runners are wasted.
      if (!runDir.ensureWritable(consoleLogger, contentName)) {
        return List.of();
      }

      // Two runners over the same Docker binary, differing only in timeout.
      DockerCli exportDockerCli = new DockerCli(runnerFactory.create(dockerExecutable.get(), EXPORT_TIMEOUT_SECONDS, env),
                                                runnerFactory.create(dockerExecutable.get(), QUICK_TIMEOUT_SECONDS, env),
                                                consoleLogger);

      // Time budget for the whole export, configurable through the environment.
      Supplier<TimeBudget> budgetFactory = () -> TimeBudget.of(
        TimeBudget.timeoutFromEnv(
          env,
          "DEVELOCITY_ARTIFACT_CACHE_INTERNAL_DOCKER_EXPORT_BUDGET_SECONDS",
          Duration.ofSeconds(EXPORT_TIMEOUT_SECONDS),
          consoleLogger
        )
      );

      // The builders suffix appears only when exportBuilders is true, e.g. "content and buildx
      // builder images, exporting to" followed by the run directory path.
      consoleLogger.info("Storing %s content%s, exporting to %s", ToolCacheLocation.DOCKER_IMAGE_STORE.getDisplayName(), exportBuilders ? " and buildx builder images" : "", runDir.path());
      // The provider gets the export CLI with 300-second and 60-second runners. It also gets a
      // budget supplier that rereads the budget variable and returns a fresh TimeBudget on each
      // get(), with 300 seconds as the fallback, plus the parallelism resolved now and the
      // exclusion patterns compiled now.
      return List.of(
        new DockerContentProvider(exportDockerCli, runDir, getCurrentDir(), consoleLogger,
                                  restoredContainerImages, budgetFactory, buildHistoryCutoff,
                                  getExportParallelism(env), ImageGlobMatcher.of(dockerExcludes), exportBuilders)
      );
    }

    /**
     * Resolves the export parallelism from {@code DEVELOCITY_ARTIFACT_CACHE_INTERNAL_DOCKER_EXPORT_PARALLELISM};
     * values that cannot be parsed or lie outside {@code [1, MAX_PARALLELISM]} fall back to {@value #DEFAULT_PARALLELISM}.
     */
    private static int getExportParallelism(Map<String, String> env) {
      try {
        // A value of 8 returns 8, while 0 or 17 fall outside the range and return 4. Text such as
        // four makes parseInt throw, and the catch returns 4 as well.
        int resolved = Integer.parseInt(env.getOrDefault("DEVELOCITY_ARTIFACT_CACHE_INTERNAL_DOCKER_EXPORT_PARALLELISM", ""));
        return resolved >= 1 && resolved <= MAX_PARALLELISM ? resolved : DEFAULT_PARALLELISM;
      } catch (NumberFormatException e) {
        return DEFAULT_PARALLELISM;
      }
    }

    /**
     * Returns the directory Docker content is exported to, if one can be resolved.
     */
    public Optional<Path> findExportHome(Map<String, String> env, Properties props) {
      // Uses the non-logging lookup and skips the writability check, so it may return a directory
      // that locateContentFull would reject.
      return DockerRunDir.fromEnvironment(env, props, getCurrentDir()).map(DockerRunDir::dir);
    }
  }

  public static class SonarOptions extends ContentOptions {
    @Option(
      names = "--sonar-home",
      paramLabel = "<path>",
      description = "Location of the Sonar home directory to store. Will activate Sonar support if provided."
    )
    @Nullable
    Path sonarHome;

    public SonarOptions(Path currentDir) {
      super(currentDir);
    }

    Optional<Path> getSonarHome() {
      return resolvePath(sonarHome);
    }

    @Override
    public List<StoreTasks> locateContent(ConsoleLogger consoleLogger, Map<String, String> env, Properties props, CacheFeatures cacheFeatures, CacheAutodetector.DetectedCaches autodetectResult) {
      // Same flow as npm and pip: an explicit --sonar-home first, then the autodetected Sonar
      // home, and the Artifact Cache is required.
      return locateHome(getSonarHome(), autodetectResult::sonarHome, ToolCacheLocation.SONAR, "--sonar-home", consoleLogger, cacheFeatures, sonarHome -> new SonarContentProvider(sonarHome, consoleLogger));
    }
  }
}
