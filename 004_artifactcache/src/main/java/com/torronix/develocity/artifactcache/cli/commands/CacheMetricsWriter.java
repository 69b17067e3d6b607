/*
 * Serializes a restore or store metrics record to pretty-printed JSON with Jackson, prints it
 * through the console logger, and also writes it to a file when a path is given. A failure to
 * write the file is reported as a warning instead of being thrown.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.util.ExceptionWrapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

class CacheMetricsWriter {

    private final ConsoleLogger logger;
    private final ObjectWriter jsonWriter;

    CacheMetricsWriter(ConsoleLogger logger) {
        this.logger = logger;
        // One pretty-printing writer is built per instance and reused for every call.
        this.jsonWriter = new ObjectMapper().writerWithDefaultPrettyPrinter();
    }

    void writeCacheMetrics(ArtifactCacheMetrics.CacheMetrics cacheMetrics, @Nullable Path metricsOutputFile) {
        writeMetrics(cacheMetrics, metricsOutputFile);
    }

    void writeCacheStoreMetrics(ArtifactCacheMetrics.CacheStoreMetrics cacheMetrics, @Nullable Path metricsOutputFile) {
        writeMetrics(cacheMetrics, metricsOutputFile);
    }

    private void writeMetrics(Object metrics, @Nullable Path metricsOutputFile) {
        String metricsAsJson = ExceptionWrapper.call(() -> jsonWriter.writeValueAsString(metrics));
        logger.output(metricsAsJson);
        // Console output comes first, so the JSON is shown even if the file write fails; a null
        // path skips the file.
        if (metricsOutputFile != null) {
            writeMetricsFile(metricsAsJson, metricsOutputFile);
        }
    }

    private void writeMetricsFile(String statsAsJson, Path metricsFile) {
        try {
            // Missing parent directories are created first, and Files.writeString then writes
            // UTF-8 text, replacing any existing content.
            FileUtils.createParentDirectories(metricsFile.toFile());
            Files.writeString(metricsFile, statsAsJson);
        } catch (IOException e) {
            // The IOException ends here after the warning, so callers see no failure.
            logger.warn("Could not write metrics to file '%s'.", metricsFile.toAbsolutePath());
        }
    }

}
