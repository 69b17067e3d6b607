// Stand-in written for this project (no registry serves this library): a cache directory marked with its properties (a directory
// with other properties is set up anew by the init action), used under a lock, and cleaned up when it is closed and
// the cleanup is due.
package org.gradle.cache.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import org.gradle.cache.CacheCleanupStrategy;
import org.gradle.cache.FileLockManager;
import org.gradle.cache.LockOptions;
import org.gradle.cache.PersistentCache;
import org.gradle.internal.concurrent.DefaultExecutorFactory;
import org.gradle.internal.operations.BuildOperationContext;
import org.gradle.internal.operations.BuildOperationDescriptor;
import org.gradle.internal.operations.BuildOperationRunner;
import org.gradle.internal.operations.RunnableBuildOperation;

public class DefaultPersistentDirectoryCache implements PersistentCache {
    private final File dir;
    private final String displayName;
    private final Map<String, ?> properties;
    private final LockOptions lockOptions;
    private final Consumer<PersistentCache> initAction;
    private final CacheCleanupStrategy cleanupStrategy;
    private final FileLockManager lockManager;
    private final BuildOperationRunner operationRunner;

    /** The executor factory is not needed: cleanup runs on the thread that closes the cache, as a build operation. */
    public DefaultPersistentDirectoryCache(File dir, String displayName, Map<String, ?> properties, LockOptions lockOptions, Consumer<PersistentCache> initAction,
                                           CacheCleanupStrategy cleanupStrategy, FileLockManager lockManager, DefaultExecutorFactory executorFactory, BuildOperationRunner operationRunner) {
        this.dir = dir;
        this.displayName = displayName;
        this.properties = properties;
        this.lockOptions = lockOptions;
        this.initAction = initAction;
        this.cleanupStrategy = cleanupStrategy;
        this.lockManager = lockManager;
        this.operationRunner = operationRunner;
    }

    public DefaultPersistentDirectoryCache open() throws IOException {
        Files.createDirectories(dir.toPath());
        withFileLock(() -> {
            Properties wanted = new Properties();
            properties.forEach((key, value) -> wanted.setProperty(key, String.valueOf(value)));
            File propertiesFile = propertiesFile();
            Properties found = new Properties();
            if (propertiesFile.isFile()) {
                try (InputStream input = Files.newInputStream(propertiesFile.toPath())) {
                    found.load(input);
                }
            }
            if (!propertiesFile.isFile() || !found.equals(wanted)) {
                // The init action runs with the directory's existing files left in place, whereas
                // Gradle's cache first deletes everything in the directory except its lock file
                // and cache.properties before initialising it.
                initAction.accept(this);
                try (OutputStream output = Files.newOutputStream(propertiesFile.toPath())) {
                    wanted.store(output, null);
                }
            }
            return null;
        });
        return this;
    }

    @Override
    public File getBaseDir() {
        return dir;
    }

    @Override
    public List<File> getReservedCacheFiles() {
        return List.of(new File(dir, dir.getName() + ".lock").getAbsoluteFile(), propertiesFile().getAbsoluteFile(), gcFile().getAbsoluteFile());
    }

    @Override
    public <T> T withFileLock(LockedAction<T> action) throws IOException {
        try (FileLockManager.FileLock lock = lockManager.lock(dir, lockOptions, displayName)) {
            return action.run();
        }
    }

    /** Cleans up when the strategy's frequency says so; the time of the last cleanup is that of gc.properties. */
    @Override
    public void close() throws IOException {
        File gcFile = gcFile();
        Instant lastCleanup = gcFile.isFile() ? Instant.ofEpochMilli(gcFile.lastModified()) : null;
        if (!cleanupStrategy.getCleanupFrequency().requiresCleanup(lastCleanup)) {
            return;
        }
        operationRunner.run(new RunnableBuildOperation() {
            @Override
            public void run(BuildOperationContext context) throws IOException {
                withFileLock(() -> {
                    cleanupStrategy.getCleanupAction().clean(DefaultPersistentDirectoryCache.this);
                    Files.writeString(gcFile.toPath(), "");
                    return null;
                });
            }

            @Override
            public BuildOperationDescriptor.Builder description() {
                return BuildOperationDescriptor.displayName("Clean up " + displayName);
            }
        });
    }

    private File propertiesFile() {
        return new File(dir, "cache.properties");
    }

    private File gcFile() {
        return new File(dir, "gc.properties");
    }
}
