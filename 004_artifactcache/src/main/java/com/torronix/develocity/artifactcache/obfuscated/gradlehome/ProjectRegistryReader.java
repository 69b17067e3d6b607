/*
 * Reads every project registry file found under a Gradle User Home and turns each one from JSON
 * bytes into a ProjectRegistry, in the order the directory listing returns them. A failed listing
 * logs a warning and yields an empty list. An empty listing logs at debug level and also yields an
 * empty list. A file that cannot be read or parsed is logged and skipped, so the result can hold
 * fewer registries than there were files.
 */
package com.torronix.develocity.artifactcache.obfuscated.gradlehome;

import com.torronix.develocity.artifactcache.gradle.projectregistry.ProjectRegistry;
import com.torronix.develocity.artifactcache.gradle.projectregistry.ProjectRegistryDirectory;
import com.torronix.develocity.artifactcache.gradle.projectregistry.ProjectRegistryIo;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.support.JsonMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple utility for reading project registries from the Gradle user home.
 */
public final class ProjectRegistryReader {

    /**
     * A shared directory instance, used both to list registry files and to name the searched
     * directory in the debug message.
     */
    private static final ProjectRegistryDirectory registryStore = ProjectRegistryDirectory.getInstance();

    private ProjectRegistryReader() {
    }

    /**
     * Lists all project registries from the Gradle User Home.
     */
    public static List<ProjectRegistry> listProjectRegistries(Path gradleUserHome, ConsoleLogger logger) {
        List<Path> registryPaths;
        try {
            registryPaths = registryStore.listRegistryFiles(gradleUserHome);
        } catch (IOException e) {
            logger.warn("Failed to list project registry directory: %s", e.getMessage());
            // An immutable empty list, so callers must not add to the result in this case.
            return List.of();
        }

        if (registryPaths.isEmpty()) {
            logger.debug("No project registry directory found: %s", registryStore.getDirectory(gradleUserHome));
            return List.of();
        }

        List<ProjectRegistry> individualRegistries = new ArrayList<>();
        for (Path path : registryPaths) {
            // Any exception, not only IOException, is caught per file, so one bad registry never
            // stops the others from loading.
            try {
                byte[] jsonBytes = ProjectRegistryIo.readBytes(path);
                ProjectRegistry registry = JsonMapper.getMapper().readValue(jsonBytes, ProjectRegistry.class);
                individualRegistries.add(registry);
                logger.debug("Read project registry from %s: rootPath=%s, includedBuilds=%d",
                    path, registry.getRootPath(), registry.getIncludedBuilds().size());
            } catch (Exception e) {
                logger.warn("Failed to read project registry file %s: %s", path, e.getMessage());
            }
        }

        // A mutable list holding only the registries that parsed.
        return individualRegistries;
    }
}
