/*
 * Turns the names given with --image-name, or generated names from the CI provider data when none
 * are given, into three lists. Only one path runs, so either cliArgsImageNames or
 * generatedImageNames is empty. Each resolved name is paired with a source name. A short CLI name
 * made only of letters, digits and underscores is paired with itself. Every other CLI name, and
 * every generated name, is paired with a Base32-encoded SHA-256 hash. resolveActual later maps a
 * name that begins with a source name back to its actual name.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.support.Base32Encoder;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Resolved image names, with a mapping as to which actual name is used under which name.
 */
public record ResolvedImageNames(
    List<String> cliArgsImageNames,
    List<String> generatedImageNames,
    List<ImageNameEntry> imageNameMappings
) {

    private static final int MAX_PATH_LENGTH = 128;
    private static final int MAX_SEGMENT_LENGTH = 65;
    /**
     * Used only for CLI names: a name longer than this, or one containing any character matched by
     * INVALID_NAME_CHARS, is paired with its hash instead of itself.
     */
    private static final int MAX_IMAGE_NAME_LENGTH = 63;
    private static final Pattern INVALID_NAME_CHARS = Pattern.compile("[^A-Za-z0-9_]");

    /**
     * actualName is the image name as given or generated; sourceName is the prefix that
     * resolveActual matches, either that same name or its hash.
     */
    public record ImageNameEntry(String actualName, String sourceName) {}

    /**
     * Resolves image names from a single CLI argument, auto-generated names, and mapping.
     */
    public static ResolvedImageNames fromCliArgument(@Nullable String cliArgsImageName, DockerCacheOptions imageNamesDataProvider) {
        // A null argument becomes an empty list, which makes resolve generate names from the
        // provider.
        return resolve(Optional.ofNullable(cliArgsImageName).stream().toList(), imageNamesDataProvider);
    }

    /**
     * Resolves image names from the CLI arguments, auto-generated names, and mapping.
     */
    public static ResolvedImageNames resolve(List<String> cliArgsImageNames, DockerCacheOptions imageNamesDataProvider) {
        return new ResolvedImageNames(
            cliArgsImageNames,
            ResolvedImageNames.resolveGeneratedNames(cliArgsImageNames, imageNamesDataProvider),
            ResolvedImageNames.resolveMappings(cliArgsImageNames, imageNamesDataProvider));
    }

    @Override
    public String toString() {
        return "CLI args image names: %s, generated image names: %s, actual image names: %s".formatted(describeCliArgs(), describeGenerated(), describeMappings());
    }

    /**
     * Returns the actualName of an entry whose sourceName is a prefix of usedImageName. For
     * example, with the entry ('a~b', H), the name H followed by a suffix maps to 'a~b'. A name
     * matching no entry is returned unchanged.
     */
    public String resolveActual(String usedImageName) {
        return imageNameMappings.stream()
            .filter(entry -> usedImageName.startsWith(entry.sourceName))
            .findAny()
            .map(ImageNameEntry::actualName)
            .orElse(usedImageName);
    }

    public String describeCliArgs() {
        return "[%s]".formatted(String.join(", ", cliArgsImageNames));
    }

    public String describeGenerated() {
        return "[%s]".formatted(String.join(", ", generatedImageNames));
    }

    public String describeMappings() {
        return imageNameMappings.stream()
            .map(entry -> "%s (%s)".formatted(entry.actualName(), entry.sourceName()))
            .collect(Collectors.joining(", ", "[", "]"));
    }

    private static List<ImageNameEntry> resolveMappings(List<String> cliArgsImageNames, DockerCacheOptions imageNamesDataProvider) {

        // Without CLI names, every mapping pairs a generated name with its hash. With CLI names,
        // no generated mappings are added.
        if (hasNoCliArgs(cliArgsImageNames)) {
            return computeMappings(imageNamesDataProvider);
        } else {
            return mapCliNames(cliArgsImageNames);
        }
    }

    private static boolean hasNoCliArgs(List<String> cliArgsImageNames) {
        return cliArgsImageNames.isEmpty();
    }

    private static List<String> resolveGeneratedNames(List<String> cliArgsImageNames, DockerCacheOptions mappingDataProvider) {
        if (hasNoCliArgs(cliArgsImageNames)) {
            return computeImageNames(mappingDataProvider);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Throws if the provider has no image names data; RestoreOptions.validate reports that case
     * earlier when no --image-name is set. Name parts are joined with '~', so ['main', 'ci']
     * becomes 'main~ci'. The base name is added second only when it is requested and differs from
     * the current name, so the list holds one or two entries.
     */
    private static List<String> computeImageNames(DockerCacheOptions imageNamesDataProvider) {
        var mappingData = Objects.requireNonNull(imageNamesDataProvider.getImageNamesData());

        String currentImageName = joinNames(mappingData.currentNameParts());

        if (!imageNamesDataProvider.includesBaseImageName()) {
            return List.of(currentImageName);
        } else {

            String baseImageName = joinNames(mappingData.baseNameParts());

            if (currentImageName.equals(baseImageName)) {
                return List.of(currentImageName);
            } else {
                return List.of(currentImageName, baseImageName);
            }
        }
    }

    /**
     * Calls computeImageNames again rather than reusing generatedImageNames, so the provider data
     * is read once more here.
     */
    private static List<ImageNameEntry> computeMappings(DockerCacheOptions imageNamesDataProvider) {
        var imageNames = computeImageNames(imageNamesDataProvider);

        return imageNames.stream()
            .map(imageName -> new ImageNameEntry(imageName, hashImageName(imageName)))
            .toList();
    }

    private static String joinNames(List<String> strs) {
        return String.join("~", strs);
    }

    // Names with characters outside [A-Za-z0-9_] or longer than 63 characters are hashed
    private static List<ImageNameEntry> mapCliNames(List<String> cliArgsImageNames) {
        return cliArgsImageNames.stream()
            .map(cliArgsImageName -> {
                // For example, 'app_1' passes and maps to itself, while 'my-app' fails on '-' and
                // maps to its hash; actualName stays the given name either way.
                var invalidCharsOrLong = INVALID_NAME_CHARS.matcher(cliArgsImageName).find() || cliArgsImageName.length() > MAX_IMAGE_NAME_LENGTH;
                if (!invalidCharsOrLong) {
                    return new ImageNameEntry(cliArgsImageName, cliArgsImageName);
                } else {
                    return new ImageNameEntry(cliArgsImageName, hashImageName(cliArgsImageName));
                }
            }).toList();
    }

    /**
     * Hashes the string with SHA-256 through commons-codec and encodes the digest bytes with
     * Base32Encoder.
     */
    static String hashImageName(String str) {
        MessageDigest digest = DigestUtils.getSha256Digest();
        DigestUtils.updateDigest(digest, str);
        return Base32Encoder.encode(digest.digest());
    }

    public List<String> getCliArgsImageNames() {
        return cliArgsImageNames;
    }

    public List<String> getGeneratedImageNames() {
        return generatedImageNames;
    }

    public List<ImageNameEntry> getImageNameMappings() {
        return imageNameMappings;
    }
}
