// Stand-in written for this project (no registry serves this library): waits for a file lock that another process holds, and tells
// where this process can be reached, for the owner note in the lock files it holds.
package org.gradle.cache.internal.locklistener;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.FileLock;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.gradle.internal.concurrent.DefaultExecutorFactory;

public class DefaultFileLockContentionHandler {
    private static final long POLL_MILLIS = 50;

    private final DefaultExecutorFactory executorFactory;
    private final InetAddressProvider addressProvider;

    public DefaultFileLockContentionHandler(DefaultExecutorFactory executorFactory, InetAddressProvider addressProvider) {
        this.executorFactory = executorFactory;
        this.addressProvider = addressProvider;
    }

    public String ownerAddress() {
        for (InetAddress address : addressProvider.getCommunicationAddresses()) {
            return address.getHostAddress();
        }
        return "an unknown address";
    }

    /** Repeats the attempt (which gives null while the lock is busy) until it succeeds; null once the timeout passed. */
    public FileLock awaitLock(Callable<FileLock> attempt, long timeoutMillis) throws IOException {
        FileLock lock = call(attempt);
        if (lock != null) {
            return lock;
        }
        ExecutorService executor = executorFactory.create("File lock waiter");
        Future<FileLock> waiting = executor.submit(() -> {
            for (FileLock next = attempt.call(); ; next = attempt.call()) {
                if (next != null) {
                    return next;
                }
                Thread.sleep(POLL_MILLIS);
            }
        });
        try {
            return waiting.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // A lock taken just as the wait ended is kept, rather than left held by nobody.
            return waiting.cancel(true) ? null : call(waiting::get);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            waiting.cancel(true);
            throw new IOException("Interrupted while waiting for a file lock", e);
        } catch (ExecutionException e) {
            throw new IOException("Could not take a file lock", e.getCause());
        } finally {
            executor.shutdownNow();
        }
    }

    private static FileLock call(Callable<FileLock> attempt) throws IOException {
        try {
            return attempt.call();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not take a file lock", e);
        }
    }
}
