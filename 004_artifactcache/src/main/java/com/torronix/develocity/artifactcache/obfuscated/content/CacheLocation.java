package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * A location on the file system or other type of persistent storage backend where a tool stores cache content, and where
 * the artifact cache may be interested in obtaining that content.
 */
public sealed interface CacheLocation {

    /**
     * Several locations can share one tool name: MAVEN_M2 and MAVEN_REPOSITORY both report
     * "Maven".
     */
    String getToolName();

    String getDisplayName();

    boolean canStoreManifest();

    /**
     * Enum implementations satisfy this with their built-in constant name, for example
     * "GRADLE_USER_HOME".
     */
    String name();

    /**
     * @return the set of {@link ElementType element types} that may be discovered in this location
     */
    Set<? extends ElementType> getContentElementTypes();


    /**
     * Locations in the tool's user home or equivalent, where the tool stores global cache content such as all or
     * selected downloaded dependencies.
     */
    enum ToolCacheLocation implements CacheLocation {
        /**
         * The three-argument constructor defaults canStoreManifest to true. Only MAVEN_REPOSITORY
         * and CYPRESS_CACHE pass false.
         */
        GRADLE_USER_HOME("Gradle", "Gradle home", GradleContentType.allTypes()),
        MAVEN_M2("Maven", "Maven home", Set.of(MavenContentType.MAVEN_WRAPPER_DISTRIBUTION)),
        MAVEN_REPOSITORY("Maven", "Maven repository", Set.of(MavenContentType.MAVEN_DEPENDENCY), false),
        NPM_CACHE("npm", "npm home", EnumSet.allOf(NpmContentType.class)),
        PIP_CACHE("pip", "pip home", EnumSet.allOf(PipContentType.class)),
        PLAYWRIGHT("Playwright", "Playwright browsers", EnumSet.allOf(PlaywrightContentType.class)),
        SONAR("Sonar", "SonarQube home", EnumSet.allOf(SonarContentType.class)),
        CYPRESS_CACHE("Cypress", "Cypress binary cache", EnumSet.allOf(CypressContentType.class), false),
        DOCKER_IMAGE_STORE("Docker", "Docker image store", EnumSet.allOf(DockerContentType.class));

        private final String toolName;
        private final String displayName;
        private final boolean canStoreManifest;
        private final Set<? extends ElementType> contentElementTypes;

        ToolCacheLocation(String toolName,
                          String displayName,
                          Set<? extends ElementType> contentElementTypes) {
            this(toolName, displayName, contentElementTypes, true);
        }

        ToolCacheLocation(String toolName,
                          String displayName,
                          Set<? extends ElementType> contentElementTypes,
                          boolean canStoreManifest) {
            this.toolName = toolName;
            this.displayName = displayName;
            this.canStoreManifest = canStoreManifest;
            // An EnumSet handed in is mutable and may be shared, such as the one from
            // GradleContentType.allTypes(). It is wrapped so callers of getContentElementTypes
            // cannot change it. Set.of results are already unmodifiable and are stored as they
            // are.
            if (contentElementTypes instanceof EnumSet<?>) {
                contentElementTypes = Collections.unmodifiableSet(contentElementTypes);
            }
            this.contentElementTypes = contentElementTypes;
        }

        @Override
        public String getToolName() {
            return toolName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public boolean canStoreManifest() {
            return canStoreManifest;
        }

        @Override
        public Set<? extends ElementType> getContentElementTypes() {
            return contentElementTypes;
        }
    }

    /**
     * Locations in the tool's project-specific workspace, where the tool stores project-specific content. Currently,
     * this is only the Gradle project workspace.
     */
    enum ProjectCacheLocation implements CacheLocation {
        /**
         * This is the only constant. It never stores a manifest, and its element types are all
         * GradleProjectContentType values.
         */
        GRADLE_PROJECT_WORKSPACE("Gradle", "Gradle project workspace", EnumSet.allOf(GradleProjectContentType.class), false);

        private final String toolName;
        private final String displayName;
        private final Set<? extends ElementType> contentElementTypes;
        private final boolean canStoreManifest;

        ProjectCacheLocation(String toolName,
                             String displayName,
                             Set<? extends ElementType> contentElementTypes,
                             boolean canStoreManifest) {
            this.toolName = toolName;
            this.displayName = displayName;
            // The wrapping rule is the same as in ToolCacheLocation: EnumSets get an unmodifiable
            // view, other sets are kept as given.
            if (contentElementTypes instanceof EnumSet<?>) {
                contentElementTypes = Collections.unmodifiableSet(contentElementTypes);
            }
            this.contentElementTypes = contentElementTypes;
            this.canStoreManifest = canStoreManifest;
        }

        @Override
        public String getToolName() {
            return toolName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public boolean canStoreManifest() {
            return canStoreManifest;
        }

        @Override
        public Set<? extends ElementType> getContentElementTypes() {
            return contentElementTypes;
        }
    }
}
