// Stand-in written for this project (no registry serves this library): locks a file against the other threads of this process and,
// through an OS file lock, against other processes; the holder notes itself in the lock file.
package org.gradle.cache.internal;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.gradle.cache.FileLockManager;
import org.gradle.cache.LockOptions;
import org.gradle.cache.internal.locklistener.DefaultFileLockContentionHandler;

public class DefaultFileLockManager implements FileLockManager {
    private static final long TIMEOUT_MILLIS = 60_000;

    private final ProcessMetaDataProvider process;
    private final DefaultFileLockContentionHandler contentionHandler;
    private final Map<File, ReentrantLock> threadLocks = new ConcurrentHashMap<>();

    public DefaultFileLockManager(ProcessMetaDataProvider process, DefaultFileLockContentionHandler contentionHandler) {
        this.process = process;
        this.contentionHandler = contentionHandler;
    }

    /** Not reentrant: a thread that holds the lock must not ask for it again. */
    @Override
    public FileLock lock(File target, LockOptions options, String displayName) throws IOException {
        File lockFile = (target.isDirectory() ? new File(target, target.getName() + ".lock") : new File(target.getPath() + ".lock")).getAbsoluteFile();
        if (options.getMode() == LockMode.None) {
            return new Held(lockFile, null, null, null);
        }
        boolean shared = options.getMode() == LockMode.Shared;
        // Another thread of this process that asks for the same lock file waits here until the
        // holder closes its lock, whereas Gradle's lock manager throws IllegalStateException when
        // its process already holds a lock on that target.
        ReentrantLock threadLock = threadLocks.computeIfAbsent(lockFile, file -> new ReentrantLock());
        threadLock.lock();
        FileChannel channel = null;
        try {
            channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
            FileChannel lockChannel = channel;
            java.nio.channels.FileLock osLock = contentionHandler.awaitLock(() -> lockChannel.tryLock(0, Long.MAX_VALUE, shared), TIMEOUT_MILLIS);
            if (osLock == null) {
                ByteBuffer owner = ByteBuffer.allocate(1024);
                channel.read(owner, 0);
                throw new IOException("Timeout waiting to lock " + displayName + " (" + lockFile + "). It is held by "
                    + new String(owner.array(), 0, owner.position(), StandardCharsets.UTF_8));
            }
            if (!shared) {
                channel.truncate(0);
                channel.write(ByteBuffer.wrap((process.getProcessIdentifier() + " (" + process.getProcessDisplayName() + ") at "
                    + contentionHandler.ownerAddress()).getBytes(StandardCharsets.UTF_8)), 0);
            }
            return new Held(lockFile, channel, osLock, threadLock);
        } catch (IOException | RuntimeException e) {
            if (channel != null) {
                channel.close();
            }
            threadLock.unlock();
            throw e;
        }
    }

    private record Held(File lockFile, FileChannel channel, java.nio.channels.FileLock osLock, ReentrantLock threadLock) implements FileLock {
        @Override
        public File getLockFile() {
            return lockFile;
        }

        @Override
        public void close() throws IOException {
            if (channel == null) {
                return;
            }
            try {
                osLock.release();
                channel.close();
            } finally {
                threadLock.unlock();
            }
        }
    }
}
