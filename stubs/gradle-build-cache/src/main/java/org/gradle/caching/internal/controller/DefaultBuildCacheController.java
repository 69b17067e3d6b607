// Stand-in written for this project (no registry serves this library): loads entries from the local cache, then the
// remote one, and stores them to both, each step run as a build operation whose details and result tell what happened.
package org.gradle.caching.internal.controller;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import com.google.common.collect.Interner;
import org.gradle.caching.BuildCacheEntryWriter;
import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.BuildCacheService;
import org.gradle.caching.internal.BuildCacheKeyInternal;
import org.gradle.caching.internal.CacheableEntity;
import org.gradle.caching.internal.controller.service.BuildCacheLoadResult;
import org.gradle.caching.internal.controller.service.BuildCacheServicesConfiguration;
import org.gradle.caching.internal.operations.BuildCacheArchivePackBuildOperationType;
import org.gradle.caching.internal.operations.BuildCacheArchiveUnpackBuildOperationType;
import org.gradle.caching.internal.operations.BuildCacheLocalLoadBuildOperationType;
import org.gradle.caching.internal.operations.BuildCacheLocalStoreBuildOperationType;
import org.gradle.caching.internal.operations.BuildCacheRemoteDisabledDueToFailureProgressDetails;
import org.gradle.caching.internal.operations.BuildCacheRemoteLoadBuildOperationType;
import org.gradle.caching.internal.operations.BuildCacheRemoteStoreBuildOperationType;
import org.gradle.caching.internal.origin.OriginMetadataFactory;
import org.gradle.caching.internal.packaging.BuildCacheEntryPacker;
import org.gradle.caching.local.internal.LocalBuildCacheService;
import org.gradle.internal.file.TemporaryFileFactory;
import org.gradle.internal.hash.HashCode;
import org.gradle.internal.operations.BuildOperationContext;
import org.gradle.internal.operations.BuildOperationDescriptor;
import org.gradle.internal.operations.BuildOperationRunner;
import org.gradle.internal.operations.CallableBuildOperation;
import org.gradle.internal.operations.DefaultBuildOperationProgressEventEmitter;
import org.gradle.internal.snapshot.FileSystemSnapshot;

public class DefaultBuildCacheController implements BuildCacheController {
    private final String buildPath;
    private final LocalBuildCacheService local;
    private final boolean localPush;
    private final BuildCacheService remote;
    private final boolean remotePush;
    private final BuildOperationRunner runner;
    private final DefaultBuildOperationProgressEventEmitter progress;
    private final TemporaryFileFactory temporaryFiles;
    private final boolean reportRemoteFailures;
    private final boolean disableRemoteOnError;
    private final BuildCacheEntryPacker packer;
    private final OriginMetadataFactory originMetadata;
    private final Interner<String> interner;
    private volatile boolean remoteDisabled;

    /**
     * A remote failure is recorded as the failure of its operation and the load counts as a miss. With
     * reportRemoteFailures it is then thrown as a BuildCacheOperationException (after the local store, for a store);
     * with disableRemoteOnError the remote cache is no longer used by this controller, which is reported as progress
     * of the operation running around the load or store.
     */
    public DefaultBuildCacheController(BuildCacheServicesConfiguration config, BuildOperationRunner runner, DefaultBuildOperationProgressEventEmitter progress,
                                       TemporaryFileFactory temporaryFiles, boolean reportRemoteFailures, boolean disableRemoteOnError, BuildCacheEntryPacker packer,
                                       OriginMetadataFactory originMetadata, Interner<String> interner) {
        this.buildPath = config.getBuildPath();
        this.local = config.getLocal();
        this.localPush = config.isLocalPush();
        this.remote = config.getRemote();
        this.remotePush = config.isRemotePush();
        this.runner = runner;
        this.progress = progress;
        this.temporaryFiles = temporaryFiles;
        this.reportRemoteFailures = reportRemoteFailures;
        this.disableRemoteOnError = disableRemoteOnError;
        this.packer = packer;
        this.originMetadata = originMetadata;
        this.interner = interner;
    }

    @Override
    public boolean isEnabled() {
        return local != null || activeRemote() != null;
    }

    @Override
    public Optional<BuildCacheLoadResult> load(BuildCacheKey key, CacheableEntity entity) {
        String hash = interner.intern(key.getHashCode());
        if (local != null) {
            Optional<BuildCacheLoadResult> loaded = operation("Load entry " + hash + " from local build cache", new BuildCacheLocalLoadBuildOperationType.Details(hash), context -> {
                long[] size = {0};
                BuildCacheLoadResult[] result = {null};
                try {
                    local.loadLocally(key, file -> {
                        size[0] = file.length();
                        result[0] = unpack(hash, entity, file);
                    });
                } catch (IOException e) {
                    throw failure("load", hash, entity, "the local build cache", e);
                }
                context.setResult(new BuildCacheLocalLoadBuildOperationType.Result(result[0] != null, size[0]));
                return Optional.ofNullable(result[0]);
            });
            if (loaded.isPresent()) {
                return loaded;
            }
        }
        BuildCacheService remote = activeRemote();
        if (remote == null) {
            return Optional.empty();
        }
        File archive = temporaryFiles.createTemporaryFile("build-cache-", ".tgz");
        try {
            boolean hit;
            try {
                hit = operation("Load entry " + hash + " from remote build cache", new BuildCacheRemoteLoadBuildOperationType.Details(hash), context -> {
                    boolean found = remote.load(key, input -> Files.copy(input, archive.toPath(), StandardCopyOption.REPLACE_EXISTING));
                    context.setResult(new BuildCacheRemoteLoadBuildOperationType.Result(found, found ? archive.length() : 0));
                    return found;
                });
            } catch (RuntimeException e) {
                remoteFailed("load", hash, entity, e);
                return Optional.empty();
            }
            if (!hit) {
                return Optional.empty();
            }
            BuildCacheLoadResult result = unpack(hash, entity, archive);
            if (local != null && localPush) {
                local.storeLocally(key, archive);
            }
            return Optional.of(result);
        } catch (IOException e) {
            throw failure("load", hash, entity, "the remote build cache", e);
        } finally {
            archive.delete();
        }
    }

    @Override
    public void store(BuildCacheKey key, CacheableEntity entity, Map<String, FileSystemSnapshot> snapshots, Duration executionTime) {
        BuildCacheService remote = remotePush ? activeRemote() : null;
        boolean toLocal = local != null && localPush;
        if (!toLocal && remote == null) {
            return;
        }
        String hash = interner.intern(key.getHashCode());
        File archive = temporaryFiles.createTemporaryFile("build-cache-", ".tgz");
        try {
            long size = pack(key, hash, entity, snapshots, executionTime, archive);
            if (toLocal) {
                operation("Store entry " + hash + " in local build cache", new BuildCacheLocalStoreBuildOperationType.Details(hash, size), context -> {
                    try {
                        local.storeLocally(key, archive);
                    } catch (IOException e) {
                        throw failure("store", hash, entity, "the local build cache", e);
                    }
                    context.setResult(new BuildCacheLocalStoreBuildOperationType.Result(true));
                    return null;
                });
            }
            if (remote != null) {
                try {
                    operation("Store entry " + hash + " in remote build cache", new BuildCacheRemoteStoreBuildOperationType.Details(hash, size), context -> {
                        remote.store(key, new BuildCacheEntryWriter() {
                            @Override
                            public void writeTo(OutputStream output) throws IOException {
                                Files.copy(archive.toPath(), output);
                            }

                            @Override
                            public long getSize() {
                                return size;
                            }
                        });
                        context.setResult(new BuildCacheRemoteStoreBuildOperationType.Result(true));
                        return null;
                    });
                } catch (RuntimeException e) {
                    remoteFailed("store", hash, entity, e);
                }
            }
        } finally {
            archive.delete();
        }
    }

    private long pack(BuildCacheKey key, String hash, CacheableEntity entity, Map<String, FileSystemSnapshot> snapshots, Duration executionTime, File archive) {
        HashCode keyHash = key instanceof BuildCacheKeyInternal internal ? internal.getHashCodeInternal() : HashCode.fromString(hash);
        return operation("Pack entry " + hash, new BuildCacheArchivePackBuildOperationType.Details(hash), context -> {
            long entries;
            try (OutputStream output = new BufferedOutputStream(Files.newOutputStream(archive.toPath()))) {
                entries = packer.pack(entity, snapshots, output, metadata -> originMetadata.write(entity, keyHash, executionTime, metadata));
            } catch (IOException e) {
                throw failure("pack", hash, entity, "an archive", e);
            }
            context.setResult(new BuildCacheArchivePackBuildOperationType.Result(archive.length(), entries));
            return archive.length();
        });
    }

    private BuildCacheLoadResult unpack(String hash, CacheableEntity entity, File archive) {
        return operation("Unpack entry " + hash, new BuildCacheArchiveUnpackBuildOperationType.Details(hash, archive.length()), context -> {
            BuildCacheEntryPacker.UnpackResult unpacked;
            try (InputStream input = new BufferedInputStream(Files.newInputStream(archive.toPath()))) {
                unpacked = packer.unpack(entity, input, originMetadata::read);
            } catch (IOException e) {
                throw failure("unpack", hash, entity, "an archive", e);
            }
            context.setResult(new BuildCacheArchiveUnpackBuildOperationType.Result(unpacked.entries()));
            return new BuildCacheLoadResult(unpacked.originMetadata());
        });
    }

    private void remoteFailed(String action, String hash, CacheableEntity entity, RuntimeException e) {
        if (disableRemoteOnError) {
            remoteDisabled = true;
            progress.emitNowForCurrent(new BuildCacheRemoteDisabledDueToFailureProgressDetails(hash, e));
        }
        if (reportRemoteFailures) {
            throw failure(action, hash, entity, "the remote build cache", e);
        }
    }

    private BuildCacheOperationException failure(String action, String hash, CacheableEntity entity, String where, Exception cause) {
        return new BuildCacheOperationException("Could not " + action + " entry " + hash + " for " + entity.getDisplayName()
            + " (build " + buildPath + ") with " + where + ": " + cause.getMessage(), cause);
    }

    private BuildCacheService activeRemote() {
        return remoteDisabled ? null : remote;
    }

    private <T> T operation(String displayName, Object details, Body<T> body) {
        return runner.call(new CallableBuildOperation<T>() {
            @Override
            public T call(BuildOperationContext context) throws IOException {
                return body.run(context);
            }

            @Override
            public BuildOperationDescriptor.Builder description() {
                return BuildOperationDescriptor.displayName(displayName).details(details);
            }
        });
    }

    private interface Body<T> {
        T run(BuildOperationContext context) throws IOException;
    }

    @Override
    public void close() throws IOException {
        try {
            if (local != null) {
                local.close();
            }
        } finally {
            if (remote != null) {
                remote.close();
            }
        }
    }
}
