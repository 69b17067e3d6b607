package com.torronix.develocity.artifactcache.obfuscated.docker;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

/**
 * Finds the images a build used, from the provenance attestations in the builder's OCI layout.
 */
public final class OciLayoutReader {

    /** Largest blob that is read as a possible attestation. */
    private static final long MAX_BLOB_SIZE = 4194304L;

    private static final String INDEX_MEDIA_TYPE = "application/vnd.oci.image.index.v1+json";

    private OciLayoutReader() {}

    /**
     * Reads from the layout, building nothing.
     *
     * @param builderLayout the builder's local OCI layout
     */
    public static List<LoadedImage> collectImages(Path builderLayout) {
        var result = new ArrayList<LoadedImage>();
        for (var material : collectMaterials(builderLayout)) {
            // The blob is located by the material's sha256 digest. Materials whose blob yields no
            // JSON add no image.
            var blob = OciLayouts.blobPath(builderLayout, material.digest());
            OciLayouts.readJsonIfFile(blob).ifPresent(entry ->
                // Without a media type the blob is taken for an image index.
                result.add(OciLayouts.buildRow(
                    builderLayout,
                    material.uri(),
                    material.digest(),
                    entry.path("mediaType").asText(INDEX_MEDIA_TYPE),
                    blob.toFile().length()
                ))
            );
        }
        // Keep only images whose digests are well formed.
        return result.stream().filter(LoadedImage::hasWellFormedDigests).toList();
    }

    /**
     * The materials named by the attestations among the layout's blobs, one per digest, the first
     * one read winning.
     *
     * @param builderLayout the builder's local OCI layout
     */
    private static List<BuildxHistory.Material> collectMaterials(Path builderLayout) {
        // Insertion order follows the order in which blobs are listed, and putIfAbsent keeps the
        // first material seen for each digest.
        var materialsByDigest = new LinkedHashMap<String, BuildxHistory.Material>();
        for (var blob : OciLayouts.listBlobs(builderLayout)) {
            readStatement(blob).ifPresent(statement ->
                statementMaterials(statement).forEach(material ->
                    materialsByDigest.putIfAbsent(material.digest(), material)
                )
            );
        }
        return List.copyOf(materialsByDigest.values());
    }

    /**
     * The provenance held by a blob: its predicate, or the blob itself, when it names build
     * dependencies or materials.
     */
    private static Optional<JsonNode> readStatement(Path blob) {
        // The cheap check comes first, so large or non-JSON blobs such as layers are never parsed.
        if (!looksLikeJson(blob)) {
            return Optional.empty();
        }
        return OciLayouts.readJsonIfFile(blob)
            // Use the statement's predicate when it has one.
            .map(root -> root.has("predicate") ? root.path("predicate") : root)
            .filter(statement -> statement.has("buildDefinition") || statement.has("materials"));
    }

    /** Whether the blob is small enough and starts with '{'. */
    private static boolean looksLikeJson(Path blob) {
        try (InputStream content = Files.newInputStream(blob)) {
            // The limit is 4194304 bytes (4 MiB). The first byte must be '{', so leading
            // whitespace or an empty file (read() returns -1) is rejected.
            return Files.size(blob) <= MAX_BLOB_SIZE && content.read() == '{';
        } catch (IOException e) {
            return false;
        }
    }

    private static List<BuildxHistory.Material> statementMaterials(JsonNode statement) {
        var result = new ArrayList<BuildxHistory.Material>();
        // Dependencies are listed under buildDefinition.resolvedDependencies, or else under materials.
        var dependencies = statement.has("buildDefinition")
            ? statement.path("buildDefinition").path("resolvedDependencies")
            : statement.path("materials");
        for (var material : dependencies) {
            var digest = material.path("digest").path("sha256").asText("");
            if (!digest.isEmpty()) {
                // The digest is bare hex here, so the prefix is added. toMaterial still drops any
                // uri that is not a Docker package URL.
                BuildxHistory.toMaterial(material.path("uri").asText(""), "sha256:" + digest)
                    .ifPresent(result::add);
            }
        }
        return result;
    }

}
