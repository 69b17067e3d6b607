package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The image names a CI provider's environment gives when no --image-name is passed. The supported
 * provider is GitHub Actions: the current name is made of the repository, workflow, job and
 * branch; the base name has the pull request's target branch in place of the branch, so a restore
 * in a pull request falls back to the image of the branch it merges into.
 */
public class DockerCacheOptions {

    private final Map<String, String> env;
    private final Properties props;
    private final boolean includesBase;

    public DockerCacheOptions(Map<String, String> env, Properties props, boolean includesBase) {
        this.env = env;
        this.props = props;
        this.includesBase = includesBase;
    }

    /** Whether the base name is tried after the current one (restore) or not (store). */
    public boolean includesBaseImageName() {
        return includesBase;
    }

    /** Null when no supported CI provider is detected. */
    public @Nullable ImageNamesData getImageNamesData() {
        if (!"true".equals(env.get("GITHUB_ACTIONS")) || isBlank(env.get("GITHUB_REPOSITORY"))) {
            return null;
        }
        String branch = firstNonBlank(env.get("GITHUB_HEAD_REF"), env.get("GITHUB_REF_NAME"));
        String baseBranch = firstNonBlank(env.get("GITHUB_BASE_REF"), branch);
        List<String> common = new ArrayList<>();
        common.add(env.get("GITHUB_REPOSITORY"));
        for (String name : List.of("GITHUB_WORKFLOW", "GITHUB_JOB")) {
            if (!isBlank(env.get(name))) {
                common.add(env.get(name));
            }
        }
        List<String> metadata = new ArrayList<>();
        for (String name : List.of("GITHUB_REPOSITORY", "GITHUB_WORKFLOW", "GITHUB_JOB", "GITHUB_HEAD_REF", "GITHUB_REF_NAME", "GITHUB_BASE_REF")) {
            if (!isBlank(env.get(name))) {
                metadata.add(name + "=" + env.get(name));
            }
        }
        return new ImageNamesData(withBranch(common, branch), withBranch(common, baseBranch), List.copyOf(metadata));
    }

    private static List<String> withBranch(List<String> common, @Nullable String branch) {
        List<String> parts = new ArrayList<>(common);
        if (!isBlank(branch)) {
            parts.add(branch);
        }
        return List.copyOf(parts);
    }

    private static boolean isBlank(@Nullable String value) {
        return value == null || value.isBlank();
    }

    private static @Nullable String firstNonBlank(@Nullable String first, @Nullable String second) {
        return isBlank(first) ? second : first;
    }

    /** The name parts of the current and the base image, and the CI variables they came from. */
    public record ImageNamesData(List<String> currentNameParts, List<String> baseNameParts, List<String> metadata) {}
}
