/*
 * Holds help and legal links as constants, and resolves four help topics to a link for each build
 * tool. Each public topic method delegates to one HelpTopic constant, whose urlFor switches on the
 * BuildToolType and returns the Gradle, Maven or sbt link. Any other tool type throws
 * IllegalArgumentException carrying the type's display name. The class has only static members and
 * cannot be instantiated.
 */
package com.torronix.develocity.artifactcache.obfuscated.util;

import com.torronix.enterprise.version.buildagent.BuildToolType;

/**
 * Links to help topics, some of which are specific to the build tool.
 */
public final class HelpLinks {

    /**
     * These plain constants are shared by every build tool, unlike the per-tool links in HelpTopic
     * below.
     */
    public static final String legalTermsUrl = "https://vendor.example/help/legal-terms-of-use";

    public static final String termsOfServiceUrl = "https://vendor.example/terms-of-service";

    public static final String statusUrl = "https://status.vendor.example";

    public static final String helpUrl = "https://vendor.example/help";

    public static final String gradlePluginLateApplyUrl = "https://vendor.example/help/build-tool-plugin-late-apply";

    public static final String testDistributionMergeUrl = "https://vendor.example/help/test-distribution-build-tool-plugin-merge";

    public static final String sbtBuildCacheUrl = "https://vendor.example/help/sbt-plugin-build-cache-configuration";

    /**
     * Each topic takes its three links in a fixed constructor order: Gradle, Maven, sbt. Adding a
     * topic needs all three, and swapping arguments would silently send users to another tool's
     * page.
     */
    private enum HelpTopic {
        SLOW_HOSTNAME("https://vendor.example/help/build-tool-plugin-slow-host-name", "https://vendor.example/help/maven-extension-slow-host-name", "https://vendor.example/help/sbt-plugin-slow-host-name"),
        FAILED_FORKED_UPLOAD("https://vendor.example/help/build-tool-plugin-build-scan-background-upload-failure", "https://vendor.example/help/maven-extension-build-scan-background-upload-failure", "https://vendor.example/help/sbt-plugin-build-scan-background-upload-failure"),
        CONFIG("https://vendor.example/help/build-tool-plugin-config", "https://vendor.example/help/maven-extension-config", "https://vendor.example/help/sbt-plugin-config"),
        TERMS_OF_USE("https://vendor.example/help/build-tool-plugin-terms-of-use", "https://vendor.example/help/maven-extension-terms-of-use", "https://vendor.example/help/sbt-plugin-terms-of-use");

        private final String gradleUrl;
        private final String mavenUrl;
        private final String sbtUrl;

        HelpTopic(String gradleUrl, String mavenUrl, String sbtUrl) {
            this.gradleUrl = gradleUrl;
            this.mavenUrl = mavenUrl;
            this.sbtUrl = sbtUrl;
        }

        /**
         * For example, urlFor(MAVEN) on SLOW_HOSTNAME returns the second constructor argument of
         * that constant.
         */
        String urlFor(BuildToolType buildToolType) {
            switch (buildToolType) {
                case GRADLE: return gradleUrl;
                case MAVEN: return mavenUrl;
                case SBT: return sbtUrl;
                // Supporting a new build tool needs a new field, a new constructor argument for
                // every topic and a new case here; until then its lookups throw.
                default: throw new IllegalArgumentException(buildToolType.getDisplayName());
            }
        }
    }

    /**
     * Like the three methods below, this passes the tool type straight to its topic, so it throws
     * for unsupported tools.
     */
    public static String slowHostnameUrl(BuildToolType buildToolType) {
        return HelpTopic.SLOW_HOSTNAME.urlFor(buildToolType);
    }

    public static String failedForkedUploadUrl(BuildToolType buildToolType) {
        return HelpTopic.FAILED_FORKED_UPLOAD.urlFor(buildToolType);
    }

    public static String configUrl(BuildToolType buildToolType) {
        return HelpTopic.CONFIG.urlFor(buildToolType);
    }

    public static String termsOfUseUrl(BuildToolType buildToolType) {
        return HelpTopic.TERMS_OF_USE.urlFor(buildToolType);
    }

    /**
     * Blocks instantiation, since every member is static.
     */
    private HelpLinks() {}

}
