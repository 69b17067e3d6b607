// Stand-in written for this project (no registry serves this library): writes and reads the origin metadata that each
// cache entry carries, as a properties file.
package org.gradle.caching.internal.origin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Properties;
import java.util.function.Consumer;

import org.gradle.caching.internal.CacheableEntity;
import org.gradle.internal.hash.HashCode;

public class OriginMetadataFactory {
    private static final String BUILD_INVOCATION_ID = "buildInvocationId";
    private static final String CACHE_KEY = "buildCacheKey";
    private static final String EXECUTION_TIME = "executionTime";

    private final String buildInvocationId;
    private final Consumer<Properties> additionalProperties;

    /** additionalProperties may add entries of its own to what is written. */
    public OriginMetadataFactory(String buildInvocationId, Consumer<Properties> additionalProperties) {
        this.buildInvocationId = buildInvocationId;
        this.additionalProperties = additionalProperties;
    }

    public void write(CacheableEntity entity, HashCode key, Duration executionTime, OutputStream output) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("type", entity.getType().getName());
        properties.setProperty("identity", entity.getIdentity());
        properties.setProperty(BUILD_INVOCATION_ID, buildInvocationId);
        properties.setProperty(CACHE_KEY, key.toString());
        properties.setProperty(EXECUTION_TIME, Long.toString(executionTime.toMillis()));
        additionalProperties.accept(properties);
        properties.store(output, null);
    }

    public OriginMetadata read(InputStream input) throws IOException {
        Properties properties = new Properties();
        properties.load(input);
        String key = properties.getProperty(CACHE_KEY);
        String executionTime = properties.getProperty(EXECUTION_TIME);
        String invocationId = properties.getProperty(BUILD_INVOCATION_ID);
        if (key == null || executionTime == null || invocationId == null) {
            throw new IOException("Cache entry origin metadata is incomplete: " + properties.stringPropertyNames());
        }
        return new OriginMetadata(invocationId, HashCode.fromString(key), Duration.ofMillis(Long.parseLong(executionTime)));
    }
}
