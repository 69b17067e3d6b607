package com.torronix.develocity.artifactcache.obfuscated.npmcache;

import com.fasterxml.jackson.databind.JsonNode;
import com.torronix.develocity.artifactcache.obfuscated.annotations.InternalApi;
import com.torronix.develocity.artifactcache.obfuscated.support.JsonMapper;
import com.torronix.develocity.artifactcache.obfuscated.events.NpmBucketEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses npm cacache index bucket files to extract the {@code integrity} field of the last
 * entry that carries one. Used by the eviction filter.
 */
final class NpmBucketIntegrity {

    private static final java.util.HexFormat hexFormat = java.util.HexFormat.of();
    private static final Pattern integrityPattern = Pattern.compile("sha512-([A-Za-z0-9+/=]+)");
    /**
     * The cap is 1 MiB. A larger bucket yields null without being read, so the caller keeps it.
     */
    private static final long maxBucketBytes = 1024 * 1024;

    private NpmBucketIntegrity() {}

    /**
     * Returns the lowercase-hex sha512 digest carried by the last entry with a non-empty
     * integrity in the bucket, or {@code null} when none can be read. Callers should treat a missing
     * result as "no usable integrity" and fall back to retaining the file rather than evicting.
     */
    @InternalApi
    static String readIntegrity(Path bucketFile) {
        byte[] bytes;
        try {
            if (Files.size(bucketFile) > maxBucketBytes) {
                return null;
            }
            bytes = Files.readAllBytes(bucketFile);
        }
        catch (IOException e) {
            return null;
        }
        // Walk the file from the end, line by line; empty segments (such as after a trailing
        // '\n') are skipped.
        int end = bytes.length;
        int linesInspected = 0;
        int linesParsed = 0;
        while (end > 0) {
            // When nl is -1, lineStart is 0 and the first line is handled. For "a\nb\n" (length
            // 4): the empty segment after index 3 is skipped, then "b" is read, then "a", then end
            // becomes -1 and the loop stops.
            int nl = lastNewlineIndex(bytes, end - 1);
            int lineStart = nl + 1;
            if (lineStart < end) {
                linesInspected++;
                String line = new String(bytes, lineStart, end - lineStart, StandardCharsets.UTF_8);
                String integrity = parseIntegrity(line);
                if (integrity != null) {
                    linesParsed++;
                    // A JSON null integrity counts as parsed but is passed over, so an older line
                    // can still supply the value. A non-empty value decides the result even if
                    // toHexDigest rejects it.
                    if (!integrity.isEmpty()) {
                        return toHexDigest(integrity);
                    }
                }
            }
            end = nl; // when nl == -1 we've consumed everything up to and including the first line
        }
        // Record buckets that have content but no parseable line.
        if (bytes.length > 0 && linesParsed == 0) {
            recordBucketStats(bucketFile, bytes.length, linesInspected);
        }
        return null;
    }

    private static int lastNewlineIndex(byte[] buf, int fromInclusive) {
        for (int i = fromInclusive; i >= 0; i--) {
            if (buf[i] == '\n') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Extracts the integrity string from a single bucket line. Lines have shape
     * {@code <key>\t<json>}; we look at the JSON's {@code integrity} field. When the
     * field is JSON {@code null}, we return {@code ""} to signal "no usable integrity" —
     * distinct from {@code null} (no field found at all).
     */
    @InternalApi
    private static String parseIntegrity(String line) {
        // The key before the first tab is ignored; a line without a tab is not parseable.
        int tabIdx = line.indexOf('\t');
        if (tabIdx < 0) {
            return null;
        }
        String json = line.substring(tabIdx + 1);
        JsonNode node;
        try {
            node = JsonMapper.getMapper().readTree(json);
        }
        catch (IOException e) {
            return null;
        }
        JsonNode integrity = node.get("integrity");
        if (integrity == null) {
            return null;
        }
        if (integrity.isNull()) {
            return "";
        }
        // Non-text values come back as their text form and then fail the sha512 pattern.
        return integrity.asText();
    }

    /** Extracts the base64 sha512 from an SRI string containing {@code sha512-}, and returns its hex, or {@code null} if it is not a 64-byte digest. */
    @InternalApi
    private static String toHexDigest(String subresourceIntegrity) {
        // find() takes the first sha512- entry anywhere in the string, so a multi-hash SRI such as
        // "sha1-... sha512-..." still matches.
        Matcher matcher = integrityPattern.matcher(subresourceIntegrity);
        if (!matcher.find()) {
            return null;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(matcher.group(1));
            // Only 64 bytes is a SHA-512 digest. The lowercase hex result is 128 characters, the
            // same form NpmContentFilter stores.
            if (bytes.length != 64) {
                return null;
            }
            return hexFormat.formatHex(bytes);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void recordBucketStats(Path file, long sizeBytes, int linesInspected) {
        NpmBucketEvent event = new NpmBucketEvent();
        event.fileName = file.getFileName().toString();
        event.sizeBytes = sizeBytes;
        event.linesInspected = linesInspected;
        event.commit();
    }
}
