/*
 * Turns a restore's metrics, or the error that stopped it, into a flat Properties map and writes
 * it out. It can write to the metrics.properties file under each tool cache content root, or to
 * one standalone file that keeps only a fixed set of keys. The metrics and error paths both start
 * from putContextProperties, so every output carries the CLI version, Edge and image-name entries.
 * Each write goes through MetricsWriter.writeMetrics, which stores the properties file and then
 * calls injectInto. The Gradle and Maven writers use injectInto to drop a script read from a
 * classpath resource. Failures in either step are logged, never thrown.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheLocation.ProjectCacheLocation;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheLocation.ToolCacheLocation;
import com.torronix.develocity.artifactcache.obfuscated.docker2.CacheFeatures;
import com.torronix.develocity.artifactcache.obfuscated.cli.ResolvedImageNames.ImageNameEntry;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentMerger;
import com.torronix.develocity.artifactcache.obfuscated.support.PathUtils;
import com.torronix.develocity.artifactcache.obfuscated.format.DurationFormatter;
import com.torronix.develocity.artifactcache.obfuscated.util.ExceptionWrapper;
import com.torronix.enterprise.java.storage.StorageSize;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Collection;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

class RestoreMetricsReporter {

    /**
     * Shared by the context, artifact-cache and Docker keys, so for example errorKey is "Artifact
     * Cache: Error".
     */
    private static final String artifactCachePrefix = "Artifact Cache: ";

    // Context

    private static final String errorKey = artifactCachePrefix + "Error";
    private static final String cliVersionKey = artifactCachePrefix + "CLI app version";
    private static final String edgeKey = artifactCachePrefix + "Edge";
    private static final String imageNameCandidatesKey = artifactCachePrefix + "Image name candidates";
    private static final String imageNameKey = artifactCachePrefix + "Image name";
    private static final String plainImageNameKey = artifactCachePrefix + "Plain image name";
    private static final String imageRefreshedKey = artifactCachePrefix + "Image refreshed";
    private static final String restoreWallClockKey = artifactCachePrefix + "Restore wall-clock duration";

    // Cache entries
    private static final String artifactCacheTag = "ARTIFACT_CACHE";
    /**
     * Same text as artifactCachePrefix, so the artifact cache entries get keys such as "Artifact
     * Cache: Restore download size".
     */
    private static final String artifactCacheTitlePrefix = artifactCachePrefix;
    /**
     * The two tag keys are stored with an empty value. Only their presence matters: it marks that
     * the cache feature took part.
     */
    private static final String setupCacheTag = "SETUP_CACHE";
    private static final String setupCachePrefix = "Setup Cache: ";
    /**
     * These are suffixes only. putCacheProperties prepends artifactCacheTitlePrefix or
     * setupCachePrefix, so each name appears once per cache feature.
     */
    private static final String restoreDownloadSizeKey = "Restore download size";
    private static final String restoreSerialTimeKey = "Restore serial time";
    private static final String restoredArtifactsKey = "Restored artifacts";
    private static final String missingArtifactsKey = "Missing artifacts";
    private static final String failedArtifactsKey = "Failed artifacts";

    // Container image

    private static final String dockerImagesLoadedKey = artifactCachePrefix + "Docker images loaded";
    private static final String dockerImagesNotLoadedKey = artifactCachePrefix + "Docker images not loaded";
    private static final String dockerLoadTimeKey = artifactCachePrefix + "Docker load time";
    private static final String dockerImagesLoadedSizeKey = artifactCachePrefix + "Docker images loaded size";

    // Keys kept when writing the standalone metrics file
    private static final Set<String> metricKeys = Set.of(
            artifactCacheTag,
            dockerImagesLoadedKey,
            dockerImagesNotLoadedKey,
            dockerLoadTimeKey,
            dockerImagesLoadedSizeKey,

            cliVersionKey,
            edgeKey,
            plainImageNameKey,
            imageRefreshedKey,
            errorKey
    );

    /**
     * Handed to every MetricsWriter this class creates, which logs its failures through it.
     */
    private final ConsoleLogger logger;

    RestoreMetricsReporter(ConsoleLogger logger) {
        this.logger = logger;
    }

    /**
     * Builds the Properties once and hands the same instance to the writer for each matching
     * content root.
     */
    void writeMetricsToTargets(
            ArtifactCacheMetrics.CacheMetrics metrics,
            RestoreCommand.RestoreReport restoreReport,
            Collection<ContentMerger> mergers
    ) {
        Properties properties = buildMetricsProperties(metrics, restoreReport);
        writeToTargets(properties, mergers);
    }

    /**
     * Sends error properties instead of metrics to the same content roots.
     */
    void writeErrorToTargets(
            String stopExceptionTitle,
            @Nullable CacheFeatures cacheFeatures,
            RestoreCommand.RestoreReport restoreReport,
            Collection<ContentMerger> mergers
    ) {
        Properties properties = buildErrorProperties(stopExceptionTitle, cacheFeatures, restoreReport);
        writeToTargets(properties, mergers);
    }

    /**
     * metricsFile is the complete target path, because MetricsFileWriter returns basePath itself
     * as the file. Only keys in metricKeys survive, so per-cache entries such as download size,
     * wall-clock time and the raw image names are dropped.
     */
    void writeMetricsFile(
            ArtifactCacheMetrics.CacheMetrics metrics,
            RestoreCommand.RestoreReport restoreReport,
            Path metricsFile
    ) {
        // Without container image metrics the method writes nothing, not even the context keys.
        if (metrics.containerImageMetrics() == null) {
            // no container image metrics, no metrics file
            return;
        }

        Properties allProps = buildMetricsProperties(metrics, restoreReport);
        Properties filteredProps = filterReportedProperties(allProps);
        new MetricsWriter.MetricsFileWriter(metricsFile, logger).writeMetrics(filteredProps);
    }

    /**
     * Unlike writeMetricsFile, this writes regardless of what metrics exist, keeping the error,
     * context and feature tags that are in metricKeys.
     */
    void writeErrorFile(
            String stopExceptionTitle,
            @Nullable CacheFeatures cacheFeatures,
            RestoreCommand.RestoreReport restoreReport,
            Path metricsFile
    ) {
        var allProps = buildErrorProperties(stopExceptionTitle, cacheFeatures, restoreReport);
        Properties filteredProps = filterReportedProperties(allProps);
        new MetricsWriter.MetricsFileWriter(metricsFile, logger).writeMetrics(filteredProps);
    }

    /**
     * Picks a writer by the root's location. writeMetrics logs its own failures, so a failing root
     * does not stop the loop over the remaining mergers.
     */
    private void writeToTargets(Properties properties, Collection<ContentMerger> mergers) {
        mergers.forEach(merger -> {
            Path contentRoot = merger.getContentRoot().path();
            switch (merger.getContentRoot().location()) {
                // Project cache roots receive no metrics file.
                case ProjectCacheLocation projectCacheLocation -> {
                }
                case ToolCacheLocation toolCacheLocation -> {
                    switch (toolCacheLocation) {
                        case GRADLE_USER_HOME ->
                                new MetricsWriter.GradleUserHomeWriter(contentRoot, logger).writeMetrics(properties);
                        case MAVEN_M2 -> new MetricsWriter.MavenWriter(contentRoot, logger).writeMetrics(properties);
                        case NPM_CACHE -> new MetricsWriter.NpmWriter(contentRoot, logger).writeMetrics(properties);
                        case PIP_CACHE -> new MetricsWriter.PipWriter(contentRoot, logger).writeMetrics(properties);
                        case PLAYWRIGHT ->
                                new MetricsWriter.PlaywrightWriter(contentRoot, logger).writeMetrics(properties);
                        case SONAR -> new MetricsWriter.SonarWriter(contentRoot, logger).writeMetrics(properties);
                        // Tool locations without a dedicated writer are skipped.
                        default -> {
                        }
                    }
                }
            }
        });
    }

    /**
     * Creates {@link Properties} with all the metrics.
     */
    private static Properties buildMetricsProperties(
            ArtifactCacheMetrics.CacheMetrics metrics,
            RestoreCommand.RestoreReport restoreReport
    ) {
        var props = new Properties();
        putContextProperties(restoreReport, props);
        // Always present, even when none of the optional sections below are.
        props.put(restoreWallClockKey, formatDuration(metrics.wallClockDurationInMillis()));

        // Each section is added only when its metrics exist, so an absent section also leaves out
        // its tag key.
        if (metrics.artifactCacheMetrics() != null) {
            putCacheProperties(metrics.artifactCacheMetrics(), artifactCacheTag, artifactCacheTitlePrefix, props);
        }

        var containerImageMetrics = metrics.containerImageMetrics();
        if (containerImageMetrics != null) {
            props.put(dockerImagesLoadedKey, formatCount(containerImageMetrics.restoredContainerImagesCount()));
            props.put(dockerImagesNotLoadedKey, formatCount(containerImageMetrics.droppedContainerImagesCount()));
            props.put(dockerLoadTimeKey, formatDuration(containerImageMetrics.loadDurationInMillis()));

            var loadedSize = containerImageMetrics.loadedContainerImagesSizeInBytes();
            // A null size omits the size key, while the other three Docker keys stay.
            if (loadedSize != null) {
                props.put(dockerImagesLoadedSizeKey, formatSize(loadedSize));
            }
        }

        if (metrics.setupCacheMetrics() != null) {
            putCacheProperties(metrics.setupCacheMetrics(), setupCacheTag, setupCachePrefix, props);
        }

        return props;
    }

    /**
     * Carries context, the error title and feature tags, but no counts or durations. With null
     * features no tag is added.
     */
    private static Properties buildErrorProperties(String errorTitle, @Nullable CacheFeatures features, RestoreCommand.RestoreReport restoreReport) {
        var props = new Properties();
        putContextProperties(restoreReport, props);
        props.put(errorKey, errorTitle);

        if (features != null) {
            if (features.isArtifactCacheEnabled()) {
                // An empty value marks the enabled feature, matching what putCacheProperties
                // stores on success.
                props.put(artifactCacheTag, "");
            }
            if (features.isSetupCacheEnabled()) {
                props.put(setupCacheTag, "");
            }
        }

        return props;
    }

    /**
     * Creates a new {@link Properties} with only the metrics whose keys are in the {@link #metricKeys} set.
     */
    private static Properties filterReportedProperties(Properties properties) {
        // getProperty returns null for absent keys, so missing entries are skipped rather than
        // copied as null.
        var filteredProperties = new Properties();

        metricKeys
                .forEach(key -> {
                    var originalValue = properties.getProperty(key);
                    if (originalValue != null) {
                        filteredProperties.put(key, originalValue);
                    }
                });

        return filteredProperties;
    }

    private static void putContextProperties(RestoreCommand.RestoreReport restoreReport, Properties props) {
        // Resolved through the image name mappings, and present only when a used image name
        // exists.
        var plainImageName = restoreReport.usedImageName()
                .map(image -> restoreReport.imageNames().resolveActual(image));

        // Joins every mapping's actual name, for example "a, b". With no mappings the value is an
        // empty string, but the key is still written.
        var allAvailableImages = restoreReport.imageNames().getImageNameMappings().stream().map(ImageNameEntry::actualName)
                .collect(Collectors.joining(", "));

        // Version and Edge fall back to "unknown" so these two keys are always set.
        props.put(cliVersionKey, restoreReport.version().orElse("unknown"));
        props.put(edgeKey, restoreReport.edgeLocation().map(edge -> edge.edge().displayName()).orElse("unknown"));
        props.put(imageNameCandidatesKey, allAvailableImages);
        plainImageName.ifPresent(image -> props.put(plainImageNameKey, image));
        // Three image keys are written. imageNameKey holds the raw name, imageRefreshedKey the
        // used name itself, and plainImageNameKey the resolved used name. Each is set only when
        // its source is present.
        restoreReport.rawUsedImageName().ifPresent(image -> props.put(imageNameKey, image));
        restoreReport.usedImageName().ifPresent(image -> props.put(imageRefreshedKey, image));
    }

    private static void putCacheProperties(
            final ArtifactCacheMetrics.CacheEntryMetrics cacheMetrics,
            final String customTagForCacheFeature,
            final String customValuePrefix,
            final Properties props
    ) {
        // The tag is written first, then five prefixed values. For example, with setupCachePrefix
        // a count of 12 is stored as "Setup Cache: Restored artifacts" = "12".
        props.put(customTagForCacheFeature, "");
        props.put(customValuePrefix + restoreDownloadSizeKey, formatSize(cacheMetrics.restoredArtifactsSizeInBytes()));
        props.put(customValuePrefix + restoreSerialTimeKey, formatDuration(cacheMetrics.serialDurationInMillis()));
        props.put(customValuePrefix + restoredArtifactsKey, formatCount(cacheMetrics.restoredArtifactsCount()));
        props.put(customValuePrefix + missingArtifactsKey, formatCount(cacheMetrics.notFoundArtifactsCount()));
        props.put(customValuePrefix + failedArtifactsKey, formatCount(cacheMetrics.failedArtifactsCount()));
    }

    private static String formatSize(final long size) {
        return StorageSize.ofBytes(size).a();
    }

    /**
     * Milliseconds are wrapped in a Duration before formatting, so the formatter never sees raw
     * millis.
     */
    private static String formatDuration(final long value) {
        return DurationFormatter.format(Duration.ofMillis(value));
    }

    /**
     * A plain decimal string, with no grouping or units.
     */
    private static String formatCount(final long value) {
        return String.valueOf(value);
    }

    /**
     * The order of steps is writeMetrics, then storeMetrics, then injectInto. Subclasses change
     * where the file goes (metricsFilePath), how it is written (storeProperties) and what follows
     * it (injectInto).
     */
    static abstract class MetricsWriter {
        final Path basePath;
        final ConsoleLogger logger;

        MetricsWriter(Path basePath, ConsoleLogger logger) {
            this.basePath = basePath;
            this.logger = logger;
        }

        /**
         * propertiesFile stays empty if storing failed, so injection runs only after a successful
         * store. Catching Throwable keeps any failure from reaching the caller.
         */
        void writeMetrics(Properties properties) {
            Optional<Path> propertiesFile = Optional.empty();
            try {
                propertiesFile = Optional.of(storeMetrics(properties));
            } catch (Throwable e) {
                logger.error("Failed to write metrics properties file", e);
            }

            try {
                propertiesFile.ifPresent(this::injectInto);
            } catch (Throwable e) {
                logger.error("Failed to write injection script", e);
            }
        }

        /**
         * The parent directories are created before writing. An older file is removed first, with
         * a warning.
         */
        Path storeMetrics(Properties properties) {
            var propertiesFile = metricsFilePath();
            createDirectories(propertiesFile.getParent());
            deleteExisting(propertiesFile);
            storeProperties(properties, propertiesFile);
            return propertiesFile;
        }

        /**
         * For example, a root of /home/u/.gradle gives
         * /home/u/.gradle/.develocity/artifact-cache/restore/metrics.properties.
         */
        Path metricsFilePath() {
            return basePath
                    .resolve(".develocity")
                    .resolve("artifact-cache")
                    .resolve("restore")
                    .resolve("metrics.properties");
        }

        /**
         * The npm, pip, Playwright and Sonar writers keep this no-op, so they only store the
         * properties file.
         */
        void injectInto(Path propertiesFile) {
            // no default implementation
        }

        /**
         * Files.createDirectories does not fail when the directory already exists, so repeated
         * runs are fine.
         */
        static void createDirectories(final Path dir) {
            ExceptionWrapper.call(() -> Files.createDirectories(dir));
        }

        void storeProperties(final Properties properties, final Path propertiesFile) {
            ExceptionWrapper.run(() -> {
                // FileOutputStream creates or truncates the file. Properties.store writes
                // ISO-8859-1 with escapes, plus the comment line and a timestamp line.
                try (FileOutputStream outputStream = new FileOutputStream(propertiesFile.toFile())) {
                    properties.store(outputStream, "Generated restore metrics");
                    logger.debug(String.format("Stored properties file at %s", propertiesFile));
                }
            });
        }

        /**
         * A missing resource becomes a RuntimeException naming it. Found contents are decoded as
         * UTF-8.
         */
        static String readResource(final String resourceName) {
            return ExceptionWrapper.call(() -> {
                try (InputStream resourceAsStream = MetricsWriter.class.getClassLoader().getResourceAsStream(resourceName)) {
                    if (resourceAsStream == null) {
                        throw new RuntimeException(String.format("Resource '%s' not found", resourceName));
                    }
                    return new String(resourceAsStream.readAllBytes(), StandardCharsets.UTF_8);
                }
            });
        }

        void writeFile(String text, Path file) {
            ExceptionWrapper.run(() -> {
                // CREATE_NEW fails if the file exists, which is why every caller runs
                // deleteExisting first.
                Files.writeString(file, text, StandardOpenOption.CREATE_NEW);
                logger.debug(String.format("Stored file at %s", file));
            });
        }

        void deleteExisting(Path file) {
            // deleteIfExists returns true only when a file was really removed, so the warning
            // appears only then.
            boolean deleted = ExceptionWrapper.call(() -> Files.deleteIfExists(file));
            if (deleted) {
                logger.warn("Deleting existing file at %s", file);
            }
        }

        /**
         * Also writes an init script into basePath/init.d, copied unchanged from a classpath
         * resource.
         */
        static class GradleUserHomeWriter extends MetricsWriter {

            GradleUserHomeWriter(Path basePath, ConsoleLogger logger) {
                super(basePath, logger);
            }

            @Override
            void injectInto(Path propertiesFile) {
                var resourceContents = readResource("gradle-inject-restore-metrics.gradle");

                var generatedBasePath = basePath;
                var initScriptDir = generatedBasePath.resolve("init.d");
                createDirectories(initScriptDir);

                var initScriptFile = initScriptDir.resolve("develocity-inject-restore-metrics.gradle");
                deleteExisting(initScriptFile);
                writeFile(resourceContents, initScriptFile);
            }

        }

        static class MavenWriter extends MetricsWriter {

            /**
             * Placeholder in the Maven script resource that is replaced with the content root
             * path.
             */
            private static final Pattern baseDirPattern =
                    Pattern.compile("__M2_BASE_DIR__");

            MavenWriter(Path basePath, ConsoleLogger logger) {
                super(basePath, logger);
            }

            @Override
            void injectInto(Path propertiesFile) {
                // quoteReplacement keeps any $ or \ in the path from being read as group
                // references. Separators are converted by PathUtils.toUnixSeparators first.
                var resourceContents =
                        baseDirPattern.matcher(readResource("maven-inject-restore-metrics.groovy"))
                                .replaceAll(Matcher.quoteReplacement(PathUtils.toUnixSeparators(basePath)));

                var generatedBasePath = basePath;
                // The script goes to
                // basePath/.develocity/custom-user-data/DevelocityInjectRestoreMetrics.groovy.
                var customUserDataDir = generatedBasePath.resolve(".develocity").resolve("custom-user-data");
                createDirectories(customUserDataDir);

                var customUserDataFile = customUserDataDir.resolve("DevelocityInjectRestoreMetrics.groovy");
                deleteExisting(customUserDataFile);
                writeFile(resourceContents, customUserDataFile);
            }

        }

        /**
         * Only stores metrics.properties under the content root.
         */
        static class NpmWriter extends MetricsWriter {

            NpmWriter(Path basePath, ConsoleLogger logger) {
                super(basePath, logger);
            }

        }

        /**
         * Only stores metrics.properties under the content root.
         */
        static class PipWriter extends MetricsWriter {

            PipWriter(Path basePath, ConsoleLogger logger) {
                super(basePath, logger);
            }

        }

        /**
         * Only stores metrics.properties under the content root.
         */
        static class PlaywrightWriter extends MetricsWriter {

            PlaywrightWriter(Path basePath, ConsoleLogger logger) {
                super(basePath, logger);
            }

        }

        /**
         * Only stores metrics.properties under the content root.
         */
        static class SonarWriter extends MetricsWriter {

            SonarWriter(Path basePath, ConsoleLogger logger) {
                super(basePath, logger);
            }

        }

        /**
         * basePath is the metrics file itself rather than a root directory, and no injection
         * follows.
         */
        static class MetricsFileWriter extends MetricsWriter {

            MetricsFileWriter(Path basePath, ConsoleLogger logger) {
                super(basePath, logger);
            }

            @Override
            Path metricsFilePath() {
                // createDirectories in storeMetrics therefore prepares the file's own parent
                // directory.
                return basePath;
            }

            @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The path is the CLI's own Docker directory, not user input")
            @Override
            void storeProperties(final Properties properties, final Path propertiesFile) {
                ExceptionWrapper.run(() -> {
                    // The temp file sits in the target's directory, so the atomic move stays
                    // within one file system. Its name starts with the target name, for example
                    // "metrics.properties…tmp".
                    Path tempFile = Files.createTempFile(
                            propertiesFile.getParent(),
                            propertiesFile.getFileName().toString(),
                            ".tmp"
                    );
                    try {
                        try (var outputStream = Files.newOutputStream(tempFile)) {
                            properties.store(outputStream, "Generated restore metrics");
                        }
                        // Readers see either the old file or the complete new one, never a partial
                        // write. REPLACE_EXISTING covers a file created after deleteExisting ran.
                        Files.move(
                                tempFile,
                                propertiesFile,
                                StandardCopyOption.ATOMIC_MOVE,
                                StandardCopyOption.REPLACE_EXISTING
                        );
                    } catch (IOException | RuntimeException e) {
                        // The temp file is removed before rethrowing. The exception then reaches
                        // writeMetrics, which logs it.
                        Files.deleteIfExists(tempFile);
                        throw e;
                    }

                    // Logged only after the move has succeeded.
                    logger.debug(String.format("Stored properties file at %s", propertiesFile));
                });
            }

        }

    }

}
