/*
 * Turns the --autodetect and --no-autodetect selections into a set of enabled tools and, for each
 * tool with a cache directory, a deferred lookup of that directory on the host. detectCaches takes
 * system properties and environment from the command context and passes them, with the enabled
 * set, to resolveCaches, which builds one detector per location and hands them to a DetectedCaches
 * record. Most lookups try a tool-specific environment variable first, then a platform default
 * built from the user home and, where used, an absolute base directory such as LOCALAPPDATA or
 * XDG_CACHE_HOME. Docker is different: its executable is searched for at once, and DOCKER is
 * dropped from the enabled set when none is found. Each detector that runs logs how it chose its
 * path, or why it gave none.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

import com.torronix.develocity.artifactcache.obfuscated.util.LazySuppliers;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.docker.DockerExecutableFinder;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheLocation.ToolCacheLocation;
import com.torronix.enterprise.cli.CommandContext;

import picocli.CommandLine;

public class CacheAutodetector {

    private static final String PLAYWRIGHT_BROWSERS_PATH_VAR = "PLAYWRIGHT_BROWSERS_PATH";
    /**
     * Compared exactly against the raw variable, so a value such as " 0 " does not match and is
     * instead parsed as a path.
     */
    private static final String PLAYWRIGHT_DISABLED_VALUE = "0";
    /**
     * Appended to every platform default for Playwright, but never to a path taken from
     * PLAYWRIGHT_BROWSERS_PATH.
     */
    private static final String PLAYWRIGHT_CACHE_FOLDER = "ms-playwright";
    private static final String CYPRESS_CACHE_FOLDER_VAR = "CYPRESS_CACHE_FOLDER";

    /**
     * Picocli converts "--autodetect maven" into {@code {MAVEN}} and "--autodetect docker" into {@code {DOCKER}}.
     * When no value was passed the option is set to all build tools.
     */
    @CommandLine.Option(
        names = "--autodetect",
        paramLabel = "<tool>",
        description = "Specifies which build tool to autodetect and cache for. Defaults to all values. Valid values: ${COMPLETION-CANDIDATES}",
        split = ","
    )
    public Set<BuildTool> autodetectTools = EnumSet.allOf(BuildTool.class);

    /**
     * Picocli converts "--no-autodetect maven" into {@code {MAVEN}}.
     */
    @CommandLine.Option(
        names = "--no-autodetect",
        paramLabel = "<tool>",
        description = "Specifies which build tool to exclude from autodetection. Valid values: ${COMPLETION-CANDIDATES}",
        split = ","
    )
    public Set<BuildTool> noAutodetectTools = EnumSet.noneOf(BuildTool.class);

    /**
     * Opt into caching the base images of running buildx builders (docker-container driver) and
     * copying them into every running builder on restore. False by default.
     * Must be passed to both store and restore. Only takes effect when Docker is autodetected
     * ({@link #dockerBuildersEnabled}).
     */
    @CommandLine.Option(
        names = "--enable-docker-builders",
        description = "Also cache the base images that running buildx builders (docker-container driver) pulled, " +
            "and copy them into every running builder on restore. " +
            "Pass it to both store and restore. Only applies when Docker is autodetected."
    )
    public boolean enableDockerBuilders;

    /**
     * Whether docker builders are actually active: the flag is on AND Docker is among the enabled
     * tools. A flag with {@code --no-autodetect docker} is warned about by {@link #warnDockerIgnored}
     * and has no effect.
     */
    public boolean dockerBuildersEnabled() {
        return enableDockerBuilders && enabledTools().contains(BuildTool.DOCKER);
    }

    /**
     * Returns the autodetect set minus the exclusion set, as a fresh EnumSet, so neither option
     * field is changed. Example: --autodetect maven,docker with --no-autodetect docker gives
     * {MAVEN}, and with no options at all every BuildTool is returned. DOCKER stays in this set
     * even when no docker executable exists; that removal happens only inside resolveCaches.
     */
    public Set<BuildTool> enabledTools() {
        EnumSet<BuildTool> enabledTools = EnumSet.copyOf(autodetectTools);
        enabledTools.removeAll(noAutodetectTools);
        return enabledTools;
    }

    public DetectedCaches detectCaches(CommandContext commandContext, ConsoleLogger logger) {
        // Uses the option-level tool set, so whether this debug message appears depends only on
        // the flags, not on whether a docker executable is found later.
        warnDockerIgnored(logger);
        return resolveCaches(commandContext.systemProperties, commandContext.environment, logger, enabledTools());
    }

    // Docker builders are only active when Docker is autodetected, so a
    // --enable-docker-builders passed alongside --no-autodetect docker does nothing.
    void warnDockerIgnored(ConsoleLogger logger) {
        if (enableDockerBuilders && !dockerBuildersEnabled()) {
            logger.debug("Docker builders: ignoring --enable-docker-builders, DOCKER is excluded from autodetection");
        }
    }

    /**
     * Apart from the Docker check, nothing is looked up here: each detector is a lambda that runs
     * only when its DetectedCaches accessor is called. A tool missing from enabledTools gets a
     * supplier that yields empty.
     */
    static DetectedCaches resolveCaches(Properties props, Map<String, String> env, ConsoleLogger logger, Set<BuildTool> enabledTools) {
        // Read once, before any tool check, so every detector resolves against the same home
        // directory.
        Path userHome = userHome(props);
        Supplier<Optional<Path>> detectGradleUserHome = whenEnabled(enabledTools.contains(BuildTool.GRADLE), () -> detectGradle(env, userHome, logger));
        Supplier<Optional<Path>> detectNpmHome = whenEnabled(enabledTools.contains(BuildTool.NPM), () -> detectNpm(env, userHome, HostPlatform.fromProperties(props), logger));
        Supplier<Optional<Path>> detectMavenHome = whenEnabled(enabledTools.contains(BuildTool.MAVEN), () -> detectMavenDefault(userHome, logger));
        // Calls the Maven home supplier, so a repository lookup triggers the home lookup first and
        // reads settings.xml from that home. Both suppliers use the same MAVEN check, and the home
        // detector never returns empty, so the flatMap always reaches detectMavenRepository when
        // MAVEN is enabled.
        Supplier<Optional<Path>> detectMavenRepository = whenEnabled(enabledTools.contains(BuildTool.MAVEN),
            () -> detectMavenHome.get().flatMap(mavenHome -> detectMavenRepository(env, props, mavenHome, logger)));
        Supplier<Optional<Path>> detectPipHome = whenEnabled(enabledTools.contains(BuildTool.PIP), () -> detectPip(env, props, userHome, logger));
        Supplier<Optional<Path>> detectPlaywrightRegistry = whenEnabled(enabledTools.contains(BuildTool.PLAYWRIGHT), () -> detectPlaywright(env, props, userHome, logger));
        Supplier<Optional<Path>> detectSonarHome = whenEnabled(enabledTools.contains(BuildTool.SONAR), () -> detectSonar(env, userHome, logger));
        Supplier<Optional<Path>> detectCypressCache = whenEnabled(enabledTools.contains(BuildTool.CYPRESS), () -> detectCypress(env, props, userHome, logger));
        // Runs eagerly, unlike the path detectors. The returned enabledTools may lack DOCKER while
        // every other tool still follows the option sets unchanged.
        Set<BuildTool> enabled = excludeDockerIfAbsent(enabledTools, env, props, logger);
        return DetectedCaches.of(
            enabled,
            detectGradleUserHome,
            detectMavenHome,
            detectMavenRepository,
            detectNpmHome,
            detectPipHome,
            detectPlaywrightRegistry,
            detectSonarHome,
            detectCypressCache
        );
    }

    /**
     * Returns the wrapped detector when enabled, otherwise a supplier producing empty.
     */
    private static Supplier<Optional<Path>> whenEnabled(boolean enabled, Supplier<Optional<Path>> detector) {
        // A disabled tool never runs its detector, so it neither reads the environment nor logs
        // anything.
        return enabled ? LazySuppliers.memoize(detector) : Optional::empty;
    }

    /**
     * If DOCKER is autodetected, checks for the {@code docker} executable on {@code PATH} and
     * drops the tool when it is missing. Logs how the executable was resolved (or why DOCKER was skipped).
     */
    private static Set<BuildTool> excludeDockerIfAbsent(Set<BuildTool> enabledTools, Map<String, String> env, Properties props, ConsoleLogger logger) {
        if (!enabledTools.contains(BuildTool.DOCKER)) {
            return enabledTools;
        }
        Optional<Path> docker = DockerExecutableFinder.find(env, props);
        if (docker.isPresent()) {
            logger.debug("Autodetect (Docker): Resolved docker executable to %s (via 'PATH')", docker.get());
            return enabledTools;
        }
        logger.debug("Autodetect (Docker): Skipped, no docker executable found on 'PATH'");
        // Copying leaves the caller's set untouched, so this also works when the input set is
        // unmodifiable.
        EnumSet<BuildTool> remaining = EnumSet.copyOf(enabledTools);
        remaining.remove(BuildTool.DOCKER);
        return remaining;
    }

    private static Optional<Path> detectGradle(Map<String, String> env, Path userHome, ConsoleLogger logger) {
        // Example: with GRADLE_USER_HOME unset and user home /home/u this gives /home/u/.gradle,
        // and " /opt/g " gives /opt/g after stripping. A relative value is returned as given, not
        // rejected.
        return resolveEnvLocation(env, "GRADLE_USER_HOME", () -> userHome.resolve(".gradle"), "Gradle", ToolCacheLocation.GRADLE_USER_HOME, logger);
    }

    private static Optional<Path> detectMavenDefault(Path userHome, ConsoleLogger logger) {
        // The Maven home has no environment override. It is always the user home plus .m2, so this
        // never returns empty.
        Path mavenHome = userHome.resolve(".m2");
        logger.debug("Autodetect (Maven): Resolved %s to %s (via default location)", ToolCacheLocation.MAVEN_M2.getDisplayName(), mavenHome);
        return Optional.of(mavenHome);
    }

    /**
     * Resolves the Maven repository location in this order:
     * 1. Custom path from settings.xml in the Maven home
     * 2. Default repository directory in the Maven home
     */
    private static Optional<Path> detectMavenRepository(Map<String, String> env, Properties props, Path mavenHome, ConsoleLogger logger) {
        Path settingsXml = mavenHome.resolve("settings.xml");
        // Whatever path readLocalRepository returns is used unchanged. The only settings.xml
        // consulted is the one in the resolved .m2 home.
        Optional<Path> customPath = HttpCacheOptions.readLocalRepository(settingsXml, logger, env, props);
        if (customPath.isPresent()) {
            logger.debug("Autodetect (Maven): Resolved %s to %s (via settings.xml)", ToolCacheLocation.MAVEN_REPOSITORY.getDisplayName(), customPath.get());
            return customPath;
        }
        // Fallback when settings.xml gives nothing, for example /home/u/.m2/repository for user
        // home /home/u.
        Path repositoryPath = mavenHome.resolve("repository");
        logger.debug("Autodetect (Maven): Resolved %s to %s (via default location)", ToolCacheLocation.MAVEN_REPOSITORY.getDisplayName(), repositoryPath);
        return Optional.of(repositoryPath);
    }

    private static Optional<Path> detectSonar(Map<String, String> env, Path userHome, ConsoleLogger logger) {
        // Example: with SONAR_USER_HOME unset and user home /home/u this gives /home/u/.sonar.
        return resolveEnvLocation(env, "SONAR_USER_HOME", () -> userHome.resolve(".sonar"), "Sonar", ToolCacheLocation.SONAR, logger);
    }

    private static Optional<Path> detectCypress(Map<String, String> env, Properties props, Path userHome, ConsoleLogger logger) {
        String cypressHome = cypressFolderFromEnv(env);
        if (cypressHome != null && isRelativePath(cypressHome)) {
            // Cypress resolves a relative CYPRESS_CACHE_FOLDER differently during install than
            // afterwards, so detection is aborted and the user must pass --cypress-home with an
            // absolute path instead.
            logger.warn(
                "Autodetect (Cypress): Aborted, environment variable '" + CYPRESS_CACHE_FOLDER_VAR
                    + "' is a relative path, which Cypress resolves differently during install than afterwards, pass '--cypress-home' with an absolute path instead: %s",
                cypressHome
            );
            return Optional.empty();
        }
        // A null value (unset, blank, or blank inside quotes) selects the platform default. An
        // absolute or unparseable value goes to resolveLocationValue, which logs the path or
        // warns.
        return resolveLocationValue(cypressHome, CYPRESS_CACHE_FOLDER_VAR,
            () -> cypressDefaultLocation(env, props, userHome, logger), "Cypress",
            ToolCacheLocation.CYPRESS_CACHE, logger);
    }

    /**
     * The {@code CYPRESS_CACHE_FOLDER} value, stripped and with any surrounding double quotes
     * removed. A value that is blank once unquoted is treated as unset.
     */
    @Nullable
    private static String cypressFolderFromEnv(Map<String, String> env) {
        String cypressFolder = envValue(env, CYPRESS_CACHE_FOLDER_VAR);
        if (cypressFolder == null) {
            return null;
        }
        // The length check stops a lone quote character from counting as both the opening and the
        // closing quote. Example: "\"/tmp/cy\"" becomes /tmp/cy and "\"\"" becomes empty, which is
        // treated as unset. The inner text is not stripped again, so "\" /tmp\"" keeps its leading
        // space.
        String unquoted = cypressFolder.length() > 1 && cypressFolder.startsWith("\"") && cypressFolder.endsWith("\"")
            ? cypressFolder.substring(1, cypressFolder.length() - 1)
            : cypressFolder;
        return unquoted.isBlank() ? null : unquoted;
    }

    @Nullable
    private static String envValue(Map<String, String> env, String name) {
        // Absent and blank values are both reported as null, and any other value is stripped, so "
        // /x " becomes "/x".
        String value = env.get(name);
        return value == null || value.isBlank() ? null : value.strip();
    }

    private static boolean isRelativePath(String path) {
        try {
            // Uses the host's path rules, so on Unix a drive-letter path such as C:\x counts as
            // relative and aborts Cypress detection.
            return !Path.of(path).isAbsolute();
        } catch (InvalidPathException e) {
            return false; // an unparseable value is reported by resolveLocationValue
        }
    }

    private static Optional<Path> detectNpm(Map<String, String> env, Path userHome, HostPlatform os, ConsoleLogger logger) {
        // On Windows the default is LOCALAPPDATA plus npm-cache, falling back to the user home
        // plus .npm; on every other platform it is always the user home plus .npm.
        return resolveEnvLocation(env, "NPM_CONFIG_CACHE", () -> npmDefaultLocation(env, userHome, os, logger), "npm", ToolCacheLocation.NPM_CACHE, logger);
    }

    private static Optional<Path> detectPip(Map<String, String> env, Properties props, Path userHome, ConsoleLogger logger) {
        return resolveEnvLocation(env, "PIP_CACHE_DIR", () -> pipDefaultLocation(env, props, userHome, logger), "pip", ToolCacheLocation.PIP_CACHE, logger);
    }

    private static Optional<Path> detectPlaywright(Map<String, String> env, Properties props, Path userHome, ConsoleLogger logger) {
        // Unlike resolveEnvLocation, the raw value is used without stripping, and a relative value
        // is resolved against an install base instead of being kept as it is.
        String overridden = env.get(PLAYWRIGHT_BROWSERS_PATH_VAR);
        if (overridden != null && !overridden.isBlank()) {
            if (PLAYWRIGHT_DISABLED_VALUE.equals(overridden)) {
                logger.debug("Autodetect (Playwright): Skipped, '" + PLAYWRIGHT_BROWSERS_PATH_VAR
                    + "' is set to '0', which installs browsers into the project rather than a shared registry");
                return Optional.empty();
            }
            Path overridePath;
            try {
                overridePath = Path.of(overridden);
            } catch (InvalidPathException e) {
                logger.warn(
                    "Autodetect (Playwright): Aborted, environment variable '" + PLAYWRIGHT_BROWSERS_PATH_VAR
                        + "' is defined but is not a valid path: %s",
                    overridden
                );
                return Optional.empty();
            }

            if (!overridePath.isAbsolute()) {
                // Example: PLAYWRIGHT_BROWSERS_PATH=browsers with INIT_CWD=/work gives
                // /work/browsers. If neither INIT_CWD nor user.dir is absolute, the empty base
                // leaves the relative path browsers.
                overridePath = playwrightInstallBase(env, props, logger).resolve(overridePath);
            }
            logger.debug("Autodetect (Playwright): Resolved %s to %s (via '" + PLAYWRIGHT_BROWSERS_PATH_VAR + "')", ToolCacheLocation.PLAYWRIGHT.getDisplayName(), overridePath);
            return Optional.of(overridePath);
        }
        Path defaultLocation = playwrightDefaultLocation(env, props, userHome, logger);
        logger.debug("Autodetect (Playwright): Resolved %s to %s (via default location)", ToolCacheLocation.PLAYWRIGHT.getDisplayName(), defaultLocation);
        return Optional.of(defaultLocation);
    }

    /**
     * The base a relative {@code PLAYWRIGHT_BROWSERS_PATH} resolves against: the absolute
     * {@code INIT_CWD}, otherwise the absolute {@code user.dir}, otherwise the empty path.
     */
    private static Path playwrightInstallBase(Map<String, String> env, Properties props, ConsoleLogger logger) {
        return resolveEnvPath(env, "INIT_CWD", "Playwright", logger)
            .or(() -> resolveEnvPathValue(props.getProperty("user.dir"), "user.dir", "Playwright", logger))
            .orElseGet(() -> Path.of(""));
    }

    /**
     * The platform-specific default location of the Playwright browser registry.
     */
    private static Path playwrightDefaultLocation(Map<String, String> env, Properties props, Path userHome, ConsoleLogger logger) {
        // Example: on Linux with XDG_CACHE_HOME unset and home /home/u this gives
        // /home/u/.cache/ms-playwright, and XDG_CACHE_HOME=/c gives /c/ms-playwright. A relative
        // XDG_CACHE_HOME is warned about and ignored.
        String os = currentOsName(props);
        return switch (os) {
            case "osx" -> userHome.resolve("Library/Caches").resolve(PLAYWRIGHT_CACHE_FOLDER);
            case "windows" -> resolveEnvPath(env, "LOCALAPPDATA", "Playwright", logger)
                .orElseGet(() -> userHome.resolve("AppData/Local")).resolve(PLAYWRIGHT_CACHE_FOLDER);
            default -> resolveEnvPath(env, "XDG_CACHE_HOME", "Playwright", logger)
                .orElseGet(() -> userHome.resolve(".cache")).resolve(PLAYWRIGHT_CACHE_FOLDER);
        };
    }

    /**
     * Resolves a tool location from the given environment variable, falling back to the default
     * location when the variable is unset or blank.
     */
    private static Optional<Path> resolveEnvLocation(Map<String, String> env, String envVariable, Supplier<Path> resolveDefault, String tool, ToolCacheLocation location, ConsoleLogger logger) {
        return resolveLocationValue(envValue(env, envVariable), envVariable, resolveDefault, tool, location, logger);
    }

    private static Optional<Path> resolveLocationValue(@Nullable String envValue, String envVariable,
                                                        Supplier<Path> resolveDefault, String tool,
                                                        ToolCacheLocation location, ConsoleLogger logger) {
        // The value is not checked for being absolute here, so a relative value becomes a relative
        // Path. Only an unparseable value returns empty, and that empty also skips the default, so
        // the tool gets no location at all.
        if (envValue != null) {
            Path resolved;
            try {
                resolved = Path.of(envValue);
            } catch (InvalidPathException e) {
                logger.warn(
                    "Autodetect (%s): Aborted, environment variable '%s' is defined but is not a valid path: %s",
                    tool, envVariable, envValue);
                return Optional.empty();
            }
            logger.debug("Autodetect (%s): Resolved %s to %s (via '%s')", tool, location.getDisplayName(), resolved, envVariable);
            return Optional.of(resolved);
        }
        // The default supplier runs only when the variable is absent, so the base-directory reads
        // it makes, and their warnings, happen only then.
        Path defaultPath = resolveDefault.get();
        logger.debug("Autodetect (%s): Resolved %s to %s (via default location)", tool, location.getDisplayName(), defaultPath);
        return Optional.of(defaultPath);
    }

    private static Path npmDefaultLocation(Map<String, String> env, Path userHome, HostPlatform os, ConsoleLogger logger) {
        if (os.isWindows()) {
            return resolveEnvPath(env, "LOCALAPPDATA", "npm", logger)
                .map(localAppData -> localAppData.resolve("npm-cache"))
                .orElseGet(() -> userHome.resolve(".npm"));
        }
        return userHome.resolve(".npm");
    }

    private static Path pipDefaultLocation(Map<String, String> env, Properties props, Path userHome, ConsoleLogger logger) {
        // currentOsName reduces every host to one of the three names, so each switch here needs
        // only these cases.
        String os = currentOsName(props);
        return switch (os) {
            case "osx" -> userHome.resolve("Library/Caches/pip");
            case "windows" -> pipWindowsLocation(env, userHome, logger);
            default -> pipUnixLocation(env, userHome, logger);
        };
    }

    private static Path cypressDefaultLocation(Map<String, String> env, Properties props, Path userHome, ConsoleLogger logger) {
        String os = currentOsName(props);
        return switch (os) {
            case "osx" -> userHome.resolve("Library/Caches/Cypress");
            // Example: LOCALAPPDATA=C:\L gives C:\L\Cypress\Cache; without a usable LOCALAPPDATA
            // it is the user home plus AppData\Local\Cypress\Cache.
            case "windows" -> localAppDataOrHome(env, userHome, "Cypress", logger)
                .resolve("Cypress/Cache");
            default -> resolveEnvPath(env, "XDG_CACHE_HOME", "Cypress", logger)
                .map(cacheHome -> cacheHome.resolve("Cypress"))
                .orElseGet(() -> userHome.resolve(".cache/Cypress"));
        };
    }

    private static Path pipWindowsLocation(Map<String, String> env, Path userHome, ConsoleLogger logger) {
        // Example: LOCALAPPDATA=C:\L gives C:\L\pip\Cache.
        return localAppDataOrHome(env, userHome, "pip", logger).resolve("pip/Cache");
    }

    private static Path localAppDataOrHome(Map<String, String> env, Path userHome, String tool, ConsoleLogger logger) {
        // Falls back to the user home plus AppData/Local when LOCALAPPDATA is unset, blank,
        // unparseable or relative.
        return resolveEnvPath(env, "LOCALAPPDATA", tool, logger)
            .orElseGet(() -> userHome.resolve("AppData/Local"));
    }

    private static Path pipUnixLocation(Map<String, String> env, Path userHome, ConsoleLogger logger) {
        // Gives XDG_CACHE_HOME plus pip, or the user home plus .cache/pip when the variable is not
        // usable.
        return resolveEnvPath(env, "XDG_CACHE_HOME", "pip", logger)
            .map(cacheHome -> cacheHome.resolve("pip"))
            .orElseGet(() -> userHome.resolve(".cache/pip"));
    }

    private static Optional<Path> resolveEnvPath(Map<String, String> env, String envVariable, String tool, ConsoleLogger logger) {
        // Passes the raw value, which may be null; stripping and blank handling happen in
        // resolveEnvPathValue.
        return resolveEnvPathValue(env.get(envVariable), envVariable, tool, logger);
    }

    /**
     * Resolves a base-directory env value to a path, accepting only an absolute one: these variables
     * name a directory to make a subdirectory in, so a relative value could only be resolved against
     * the CLI's own working directory. Such a value is ignored and the caller falls back to the
     * platform default.
     */
    private static Optional<Path> resolveEnvPathValue(@Nullable String path, String envVariable, String tool, ConsoleLogger logger) {
        if (path == null || path.isBlank()) {
            return Optional.empty();
        }
        Path resolved;
        try {
            // An unparseable value is dropped silently, whereas a relative one gets a warning
            // below.
            resolved = Path.of(path.strip());
        } catch (InvalidPathException e) {
            return Optional.empty();
        }
        if (!resolved.isAbsolute()) {
            logger.warn(
                "Autodetect (%s): Ignoring '%s', it names a base directory but holds a relative path,"
                    + " which would be resolved against the CLI's own working directory;"
                    + " using the platform default instead: %s",
                tool, envVariable, path);
            return Optional.empty();
        }
        return Optional.of(resolved);
    }

    private static String currentOsName(Properties props) {
        String osName = HostPlatform.fromProperties(props).osName();
        // Every other name maps to "linux", so the default branch of each platform switch covers
        // all remaining hosts.
        return osName.equals("windows") || osName.equals("osx") ? osName : "linux";
    }

    private static Path userHome(Properties props) {
        // The user.home property must be present; a missing value makes toString throw a
        // NullPointerException.
        return Path.of(props.get("user.home").toString());
    }

    /**
     * A build tool whose cache locations can be autodetected.
     */
    public enum BuildTool {
        /**
         * Declaration order is the iteration order of every EnumSet built from this type,
         * including the default --autodetect set.
         */
        MAVEN,
        GRADLE,
        NPM,
        PIP,
        PLAYWRIGHT,
        SONAR,
        CYPRESS,
        DOCKER
    }

    /**
     * Each path accessor gives empty for a disabled tool. DOCKER has no path accessor; it shows
     * only as membership in enabledTools.
     */
    public interface DetectedCaches {
        Set<BuildTool> enabledTools();

        Optional<Path> gradleUserHome();

        Optional<Path> mavenHome();

        Optional<Path> mavenRepository();

        Optional<Path> npmHome();

        Optional<Path> pipHome();

        Optional<Path> playwrightRegistry();

        Optional<Path> sonarHome();

        Optional<Path> cypressCache();

        static DetectedCaches of(
            Set<BuildTool> enabledTools,
            Supplier<Optional<Path>> gradleUserHome,
            Supplier<Optional<Path>> mavenHome,
            Supplier<Optional<Path>> mavenRepository,
            Supplier<Optional<Path>> npmHome,
            Supplier<Optional<Path>> pipHome,
            Supplier<Optional<Path>> playwrightRegistry,
            Supplier<Optional<Path>> sonarHome,
            Supplier<Optional<Path>> cypressCache) {
            return new DetectedCachesRecord(
                enabledTools,
                gradleUserHome,
                mavenHome,
                mavenRepository,
                npmHome,
                pipHome,
                playwrightRegistry,
                sonarHome,
                cypressCache
            );
        }

        /**
         * Each accessor asks its supplier on every call, so whether a repeated call repeats
         * detection and logging depends on the supplier passed in. The enabledTools accessor is
         * the one generated for the record component.
         */
        record DetectedCachesRecord(
            Set<BuildTool> enabledTools,
            Supplier<Optional<Path>> gradleUserHomeDetector,
            Supplier<Optional<Path>> mavenHomeDetector,
            Supplier<Optional<Path>> mavenRepositoryDetector,
            Supplier<Optional<Path>> npmHomeDetector,
            Supplier<Optional<Path>> pipHomeDetector,
            Supplier<Optional<Path>> playwrightRegistryDetector,
            Supplier<Optional<Path>> sonarHomeDetector,
            Supplier<Optional<Path>> cypressCacheDetector) implements DetectedCaches {

            @Override
            public Optional<Path> gradleUserHome() {
                return this.gradleUserHomeDetector.get();
            }

            @Override
            public Optional<Path> mavenHome() {
                return this.mavenHomeDetector.get();
            }

            @Override
            public Optional<Path> mavenRepository() {
                return this.mavenRepositoryDetector.get();
            }

            @Override
            public Optional<Path> npmHome() {
                return this.npmHomeDetector.get();
            }

            @Override
            public Optional<Path> pipHome() { return this.pipHomeDetector.get(); }

            @Override
            public Optional<Path> playwrightRegistry() {
                return this.playwrightRegistryDetector.get();
            }

            @Override
            public Optional<Path> sonarHome() {
                return this.sonarHomeDetector.get();
            }

            @Override
            public Optional<Path> cypressCache() {
                return this.cypressCacheDetector.get();
            }
        }
    }
}
