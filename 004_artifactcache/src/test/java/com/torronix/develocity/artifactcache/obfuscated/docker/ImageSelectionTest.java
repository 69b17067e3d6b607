/*
 * Checks handling of Docker image references: ordered glob exclusion with ImageGlobMatcher, and
 * pin detection, normalization and repository extraction with ImageReferences.
 */
package com.torronix.develocity.artifactcache.obfuscated.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class ImageSelectionTest {

    @Test
    void excludePatternsMatchWholeReferencesAndReportTheFirstMatch() {
        // Globs are tried in list order and the first match is returned. The trailing * of the
        // first glob spans further slashes (sub/app:1), and app:locally falls past *:local to *
        // because a glob must cover the whole reference.
        ImageGlobMatcher matcher = ImageGlobMatcher.of(List.of("registry.example.com/team/*", "*:local", "*"));
        assertEquals(Optional.of("registry.example.com/team/*"), matcher.firstMatchingGlob("registry.example.com/team/sub/app:1"));
        assertEquals(Optional.of("*:local"), matcher.firstMatchingGlob("app:local"));
        assertEquals(Optional.of("*"), matcher.firstMatchingGlob("app:locally"));
        // A bare name matches no tagged reference, and the empty matcher matches nothing.
        assertEquals(Optional.empty(), ImageGlobMatcher.of(List.of("app")).firstMatchingGlob("app:1"));
        assertEquals(Optional.empty(), ImageGlobMatcher.empty().firstMatchingGlob("app:1"));
    }

    @Test
    void onlyTagsOtherThanLatestAndDigestsArePinned() {
        assertFalse(ImageReferences.isPinned("alpine"));
        assertFalse(ImageReferences.isPinned("alpine:latest"));
        // The colon of a registry port is not a tag, so this reference is unpinned.
        assertFalse(ImageReferences.isPinned("localhost:5000/app"));
        assertTrue(ImageReferences.isPinned("localhost:5000/app:1"));
        assertTrue(ImageReferences.isPinned("alpine@sha256:" + "a".repeat(64)));
    }

    @Test
    void referencesCompareInTheirCanonicalForm() {
        assertEquals("docker.io/library/alpine:latest", ImageReferences.normalizeReference("alpine"));
        // The default registry and library namespace are filled in, so short and full forms
        // compare equal. repositoryOf drops the tag or digest but keeps a registry port.
        assertEquals(ImageReferences.normalizeReference("docker.io/team/app:1"), ImageReferences.normalizeReference("team/app:1"));
        assertEquals("localhost:5000/app", ImageReferences.repositoryOf("localhost:5000/app:1"));
        assertEquals("docker.io/library/alpine", ImageReferences.repositoryOf("alpine@sha256:" + "a".repeat(64)));
    }
}
