/*
 * Collects the picocli options of a restore command: which caches to use, where each tool's
 * content is restored, hidden cache-refresh thresholds, and the image names. Path getters resolve
 * relative options against currentDir and return empty when an option is unset. validate checks
 * value ranges and that image names can come from either the options or the CI provider.
 * commitSettings records the raw option values in a RestoreSettings event, and toCacheOptions
 * turns the two disable flags into CacheFeatures.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.docker2.CacheFeatures;
import com.torronix.develocity.artifactcache.obfuscated.events.RestoreSettings;
import com.torronix.develocity.artifactcache.obfuscated.validation.ValidationChain;
import com.torronix.enterprise.java.storage.StorageSize;

import java.nio.file.Path;
import java.time.Period;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import picocli.CommandLine;

public class RestoreOptions {

    /**
     * Base directory for relative path options, used only by resolvePath.
     */
    private final Path currentDir;
    private final DockerCacheOptions imageNamesProvider;

    @CommandLine.Option(
        names = "--dry-run",
        description = "If set, contacts Develocity and outputs statistics about artifacts that would have been downloaded from the Develocity Edge if the feature had been used."
    )
    public boolean dryRun;


    @CommandLine.Option(
        names = "--disable-artifact-cache",
        description = "Disable restoring from the Artifact Cache."
    )
    public boolean disableArtifactCache;

    @CommandLine.Option(
        names = "--disable-setup-cache",
        description = "Disable restoring from the Setup Cache."
    )
    public boolean disableSetupCache;

    /**
     * Private, unlike most of the other home options, so it is read through getGradleHome or
     * recorded by commitSettings.
     */
    @CommandLine.Option(
        names = "--gradle-home",
        paramLabel = "<path>",
        description = "Location to restore Gradle content"
    )
    private @Nullable Path gradleHome;

    @CommandLine.Option(
        names = "--maven-home",
        paramLabel = "<path>",
        description = "Location to restore Maven content"
    )
    public @Nullable Path mavenHome;

    /**
     * When unset, getMavenRepository falls back to 'repository' under the resolved --maven-home.
     */
    @CommandLine.Option(
        names = "--maven-repository",
        paramLabel = "<path>",
        description = "Location to restore the Maven local repository (defaults to '<--maven-home>/repository')"
    )
    public @Nullable Path mavenRepository;

    @CommandLine.Option(
        names = "--npm-home",
        paramLabel = "<path>",
        description = "Location to restore npm content"
    )
    @Nullable Path npmHome;

    @CommandLine.Option(
        names = "--pip-home",
        paramLabel = "<path>",
        description = "Location to restore pip content"
    )
    @Nullable Path pipHome;

    @CommandLine.Option(
        names = "--playwright-home",
        paramLabel = "<path>",
        description = "Location to restore Playwright browsers"
    )
    @Nullable Path playwrightHome;

    @CommandLine.Option(
        names = "--sonar-home",
        paramLabel = "<path>",
        description = "Location to restore Sonar home content"
    )
    @Nullable Path sonarHome;

    @CommandLine.Option(
        names = "--cypress-home",
        paramLabel = "<path>",
        description = "Location to restore Cypress binary cache content"
    )
    @Nullable Path cypressHome;

    /**
     * Defaults to one month, so it is never null after parsing; validate rejects zero and any
     * period with a negative unit, such as P0D or P-1M.
     */
    @CommandLine.Option(
        names = "--refresh-every-period",
        paramLabel = "<period>",
        defaultValue = "P1M",
        hidden = true,
        description = "Period in ISO-8601 format (without time component) after which the cache is refreshed, " +
            "for example 'P1M' for every month. " +
            "When --refresh-every-generation is also used, the first to trigger will be used to refresh the cache. (default: '${DEFAULT-VALUE}')"
    )
    public Period refreshEveryPeriod;

    /**
     * Null means this trigger is off; validate rejects values of zero or less.
     */
    @CommandLine.Option(
        names = "--refresh-every-generation",
        paramLabel = "<number>",
        hidden = true,
        description = "Number of generations after which the cache is refreshed (counting starts at 1). " +
            "Combines with --refresh-every-period, the first to trigger will be used to refresh the cache."
    )
    public @Nullable Integer refreshEveryGeneration;

    /**
     * Parsed by StorageSizeConverter; null means off, and validate requires more than zero bytes.
     */
    @CommandLine.Option(
        names = "--refresh-on-size-limit-delta",
        paramLabel = "<size>",
        hidden = true,
        converter = StorageSizeConverter.class,
        description = "Size delta (e.g. '500MiB') after which a content type is refreshed. " +
            "Triggers when current size exceeds inception size by more than this delta."
    )
    public @Nullable StorageSize refreshOnSizeLimitDelta;

    /**
     * Null means off; validate requires a value above zero, so '0' fails and '0.5' passes.
     */
    @CommandLine.Option(
        names = "--refresh-on-size-limit-percent",
        paramLabel = "<percent>",
        hidden = true,
        description = "Percentage growth (e.g. '50' for 50%%) after which a content type is refreshed. " +
            "Triggers when current size exceeds inception size by more than this percentage."
    )
    public @Nullable Double refreshOnSizeLimitPercent;

    @CommandLine.Option(
        names = "--refresh-now",
        hidden = true,
        description = "Refresh the cache unconditionally."
    )
    public boolean refreshNow;

    public RestoreOptions(Path currentDir, DockerCacheOptions imageNamesProvider) {
        this.currentDir = currentDir;
        this.imageNamesProvider = imageNamesProvider;
    }

    public Optional<Path> getGradleHome() {
        return resolvePath(gradleHome);
    }

    public Optional<Path> getMavenHome() {
        return resolvePath(mavenHome);
    }

    /**
     * An explicit --maven-repository wins. Otherwise, --maven-home 'm' relative to currentDir 'c'
     * gives 'c/m/repository'. If neither is set, the result is empty.
     */
    public Optional<Path> getMavenRepository() {
        return resolvePath(mavenRepository)
            .or(() -> resolvePath(mavenHome).map(mavenHome -> mavenHome.resolve("repository")));
    }

    public Optional<Path> getNpmHome() {
        return resolvePath(npmHome);
    }

    public Optional<Path> getPipHome() {
        return resolvePath(pipHome);
    }

    public Optional<Path> getPlaywrightHome() {
        return resolvePath(playwrightHome);
    }

    public Optional<Path> getSonarHome() {
        return resolvePath(sonarHome);
    }

    public Optional<Path> getCypressHome() {
        return resolvePath(cypressHome);
    }

    /**
     * Registered as a hidden option so that picocli accepts --docker-exclude with comma-separated
     * values, then discards them.
     */
    @CommandLine.Option(
        names = "--docker-exclude",
        paramLabel = "<pattern>",
        hidden = true,
        split = ","
    )
    void setDockerExclude(List<String> ignore) {
        // accepted and ignored
    }

    /**
     * Starts empty, meaning names are generated from the CI provider data. The image-name check in
     * validate relies on that empty state.
     */
    @CommandLine.Option(
        names = "--image-name",
        paramLabel = "<name>",
        description =
            """
            Name to use when restoring this Artifact and Setup cache image (if absent, an image name will be generated automatically for supported CI providers).
            Can be set multiple times, in case fallback image names are needed"""
    )
    public List<String> imageNames = Collections.emptyList();

    /**
     * The refresh checks test option ranges. The image-name check reads imageNamesProvider
     * directly and fails only when no --image-name is given and the provider has no data. The
     * nested step covers the provider's image names data, passing each metadata item to a check
     * that does nothing.
     */
    public ValidationChain<RestoreOptions> validate() {

        return ValidationChain.of(this)
            .check(
                self -> !self.refreshEveryPeriod.isNegative() && !self.refreshEveryPeriod.isZero(),
                self -> "--refresh-every-period must be positive, but was: " + self.refreshEveryPeriod
            )
            .check(
                self -> self.refreshEveryGeneration == null || self.refreshEveryGeneration > 0,
                self -> "--refresh-every-generation must be positive, but was: " + self.refreshEveryGeneration
            )
            .check(
                self -> self.refreshOnSizeLimitDelta == null || self.refreshOnSizeLimitDelta.getBytes() > 0,
                self -> "--refresh-on-size-limit-delta must be positive, but was: " + self.refreshOnSizeLimitDelta
            )
            .check(
                self -> self.refreshOnSizeLimitPercent == null || self.refreshOnSizeLimitPercent > 0,
                self -> "--refresh-on-size-limit-percent must be positive, but was: " + self.refreshOnSizeLimitPercent
            )
            .check(
                self -> !imageNames.isEmpty() || imageNamesProvider.getImageNamesData() != null,
                self -> "No --image-name has been provided, and no CI provider has been detected"
            )

            .validateNested(
                self -> imageNamesProvider.getImageNamesData(),
                "imageNamesData",
                nested -> nested.validateEach(
                    Objects.requireNonNull(imageNamesProvider.getImageNamesData()).metadata(),
                    (item, context) -> {}
                )
            );
    }

    /**
     * Absolute paths pass through. A relative path such as 'cache' becomes currentDir/'cache'; no
     * normalisation is done.
     */
    private Optional<Path> resolvePath(@Nullable Path path) {
        if (path == null) {
            return Optional.empty();
        }
        return Optional.of(path.isAbsolute()
                ? path
                : currentDir.resolve(path));
    }

    /**
     * Fields are filled only when the event reports it should be committed. Raw option fields are
     * recorded, not the resolved getters, so relative paths stay relative and mavenRepository
     * stays null when only --maven-home is set. Empty image names are recorded as null, and
     * several are joined with ', '.
     */
    public void commitSettings() {
        RestoreSettings event = new RestoreSettings();
        if (event.shouldCommit()) {
            event.dryRun = dryRun;
            event.artifactCacheEnabled = !disableArtifactCache;
            event.setupCacheEnabled = !disableSetupCache;

            event.gradleHome = gradleHome == null ? null : gradleHome.toString();
            event.mavenHome = mavenHome == null ? null : mavenHome.toString();
            event.mavenRepository = mavenRepository == null ? null : mavenRepository.toString();
            event.npmHome = npmHome == null ? null : npmHome.toString();
            event.pipHome = pipHome == null ? null : pipHome.toString();
            event.playwrightHome = playwrightHome == null ? null : playwrightHome.toString();
            event.sonarHome = sonarHome == null ? null : sonarHome.toString();
            event.cypressHome = cypressHome == null ? null : cypressHome.toString();

            event.refreshNow = refreshNow;
            event.refreshEveryPeriod = refreshEveryPeriod.toString();
            event.refreshEveryGeneration = refreshEveryGeneration == null ? null : refreshEveryGeneration.toString();
            event.refreshOnSizeLimitDelta = refreshOnSizeLimitDelta == null ? null : refreshOnSizeLimitDelta.toString();
            event.refreshOnSizeLimitPercent = refreshOnSizeLimitPercent == null ? null : refreshOnSizeLimitPercent.toString();

            event.imageNames = imageNames.isEmpty() ? null : String.join(", ", imageNames);

            event.commit();
        }
    }

    /**
     * Artifact and setup features follow the inverted disable flags; the third and fourth
     * CacheFeatures flags are always false here.
     */
    public CacheFeatures toCacheOptions() {
        return new CacheFeatures(!disableArtifactCache, !disableSetupCache, false, false);
    }
}
