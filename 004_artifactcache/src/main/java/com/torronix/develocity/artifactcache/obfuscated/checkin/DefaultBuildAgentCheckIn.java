/*
 * Runs one build agent check-in on a background thread and hands its result to callers on request.
 * initiate stores the action and starts a commons-lang BackgroundInitializer. The initializer
 * calls the action, passes the result to an optional consumer and returns it. getResult then waits
 * for that result, up to a timeout that applies to each call. The stored action is the shared
 * state: it is set at most once, gates both methods and supplies the server address for errors, so
 * initiate must come before getResult.
 */
package com.torronix.develocity.artifactcache.obfuscated.checkin;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import com.torronix.develocity.artifactcache.obfuscated.accesskey.AccessKeyRegistry;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.feedback.FeedbackReporter;
import com.torronix.develocity.artifactcache.obfuscated.http.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions;
import com.torronix.develocity.artifactcache.obfuscated.result.CheckInResult;

import org.apache.commons.lang3.concurrent.BackgroundInitializer;
import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.ConcurrentUtils;

public class DefaultBuildAgentCheckIn implements BuildAgentCheckIn {

    /**
     * The public constructor uses this value; the package-private constructor accepts any timeout.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 90;

    /**
     * Stays null until the first successful initiate; compareAndSet keeps a later action from
     * replacing it.
     */
    private final AtomicReference<BuildAgentCheckInAction> checkInActionRef = new AtomicReference<>();
    private final int timeoutSeconds;

    private final AccessKeyRegistry accessKeyRegistry;
    private final @Nullable Consumer<CheckInResult> checkInResultConsumer;
    private final FeedbackReporter feedbackReporter;

    private final BackgroundInitializer<CheckInResult> initializer = new BackgroundInitializer<CheckInResult>() {

        @Override
        protected CheckInResult initialize() throws Exception {
            return performCheckIn();
        }

        // Runs on the initializer's thread. A failing consumer only produces a warning, so the
        // check-in result is still returned and kept for later calls.
        protected CheckInResult performCheckIn() {
            CheckInResult checkInResult = checkInActionRef.get().checkIn(accessKeyRegistry);
            try {
                if (checkInResultConsumer != null) {
                    checkInResultConsumer.accept(checkInResult);
                }
            } catch (Exception e) {
                feedbackReporter.warn("Failed to consume build agent check-in result", e);
            }
            return checkInResult;
        }

        @Override
        public CheckInResult get() throws ConcurrentException {
            return awaitResult();
        }

        // Bounds the wait instead of blocking indefinitely. handleCause rethrows an unchecked
        // cause, such as a runtime exception from the action, unchanged, and wraps a checked cause
        // in a ConcurrentException. A timeout or an interruption becomes a ConcurrentException
        // caused by it.
        public CheckInResult awaitResult() throws ConcurrentException {
            try {
                return getFuture().get(timeoutSeconds, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                ConcurrentUtils.handleCause(e);
                throw new ConcurrentException(e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the wait cleared, so callers can still see it.
                Thread.currentThread().interrupt();
                throw new ConcurrentException(e);
            } catch (TimeoutException e) {
                throw new ConcurrentException(e);
            }
        }

    };

    public DefaultBuildAgentCheckIn(
        AccessKeyRegistry accessKeyRegistry,
        @Nullable Consumer<CheckInResult> checkInResultConsumer,
        FeedbackReporter feedbackReporter) {
        this(DEFAULT_TIMEOUT_SECONDS, accessKeyRegistry, checkInResultConsumer, feedbackReporter);
    }

    DefaultBuildAgentCheckIn(
        int resolveCheckInResultTimeoutSeconds,
        AccessKeyRegistry accessKeyRegistry,
        @Nullable Consumer<CheckInResult> checkInResultConsumer,
        FeedbackReporter feedbackReporter) {
        this.timeoutSeconds = resolveCheckInResultTimeoutSeconds;
        this.accessKeyRegistry = accessKeyRegistry;
        this.checkInResultConsumer = checkInResultConsumer;
        this.feedbackReporter = feedbackReporter;
    }

    @Override
    public boolean isInitiated() {
        return checkInActionRef.get() != null;
    }

    @Override
    public boolean initiate(BuildAgentCheckInAction checkInAction) {
        // Only the first call returns true: if an action is already set, the short circuit skips
        // start, and start also returns false if it has already run.
        return checkInActionRef.compareAndSet(null, checkInAction) && initializer.start();
    }

    @Override
    public CheckInResult getResult() throws CheckInException {
        Preconditions.checkNotNull(checkInActionRef.get(), () -> {
            return "Must first initiate check-in before attempting to get the check-in result.";
        });
        try {
            // Once the check-in has finished, repeated calls return the same result without
            // waiting.
            return initializer.get();
        } catch (ConcurrentException e) {
            // Attaches the server address to the timeout, interruption or checked failure;
            // CheckInException.toCheckInResult can turn this into a failed result.
            ServerAddress serverAddress = checkInActionRef.get().getServerAddress();
            throw new CheckInException(serverAddress, e.getCause());
        }
    }

}
