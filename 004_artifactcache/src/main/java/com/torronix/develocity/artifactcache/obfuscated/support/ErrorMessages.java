/*
 * Turns an exception into one short user-facing message. It classifies every throwable in the
 * cause chain and keeps the one with the highest priority. classify maps each exception type to a
 * message and a Priority, and describe walks the chain from the outer exception inward, comparing
 * priorities by the enum's declaration order. Sign-in token failures get their own wording through
 * tokenMessage.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

import com.fasterxml.jackson.core.JsonParseException;
import com.torronix.develocity.artifactcache.cli.exception.ArtifactCacheException;
import com.torronix.develocity.artifactcache.cli.exception.TerminalArtifactCacheException;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementException;
import com.linecorp.armeria.client.ResponseTimeoutException;
import com.linecorp.armeria.common.ClosedSessionException;

import dev.failsafe.TimeoutExceededException;

import io.netty.channel.ConnectTimeoutException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.net.UnknownHostException;
import java.nio.channels.InterruptedByTimeoutException;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class ErrorMessages {

    /**
     * For example, an ArtifactCacheException wrapping an UnknownHostException first gives
     * "Artifact Cache Error" at ARTIFACT_CACHE, then "Unknown Host" at the higher UNKNOWN_HOST, so
     * "Unknown Host" is returned. A null error yields an empty chain and "Unknown Error", and so
     * does a winning entry whose message is null.
     */
    public static String describe(Throwable error) {
        Classified best = null;
        // Causes further down the chain replace earlier ones of equal or higher priority.
        for (Throwable cause : ExceptionUtils.getThrowableList(error)) {
            Classified classified = classify(cause);
            if (best != null && classified.priority().compareTo(best.priority()) < 0) {
                continue;
            }
            best = classified;
        }
        return best != null && best.message() != null ? best.message() : "Unknown Error";
    }

    private static Classified classify(Throwable exception) {
        // Case order matters here. InterruptedIOException, UnknownHostException and
        // JsonParseException are all IOException subtypes, so they must come before the
        // IOException case; Java rejects a case label that an earlier one dominates.
        return switch (exception) {
            case ClosedSessionException _ -> newClassified("Connection Closed", Priority.CONNECTION_CLOSED);
            case ConnectTimeoutException _ -> newClassified("Connection Timeout", Priority.TIMEOUT);
            case InterruptedByTimeoutException _ -> newClassified("Operation Timeout", Priority.TIMEOUT);
            case ResponseTimeoutException _ -> newClassified("Response Timeout", Priority.RESPONSE_TIMEOUT);
            case TerminalArtifactCacheException e -> newClassified(e.getMessage(), Priority.TERMINAL);
            case TimeoutExceededException _ -> newClassified("Operation Timeout", Priority.TIMEOUT);
            case UnknownHostException _ -> newClassified("Unknown Host", Priority.UNKNOWN_HOST);
            case JsonParseException _ -> newClassified("Malformed Data Received", Priority.MALFORMED_DATA);
            case ManifestCodec.CodecException _ -> newClassified("Corrupt or Unreadable Image", Priority.MALFORMED_DATA);
            case EntitlementException e -> newClassified(tokenMessage(e), Priority.TOKEN_VERIFICATION);
            // With a cause, the ArtifactCacheException gets generic text, so the cause's own
            // classification wins if it ranks at least as high. Without a cause, its own message
            // is used, or a fallback text when that message is null.
            case ArtifactCacheException e ->
                e.getCause() == null
                ? newClassified(Objects.requireNonNullElse(e.getMessage(), "Artifact Cache Error"), Priority.ARTIFACT_CACHE)
                : newClassified("Artifact Cache Error", Priority.ARTIFACT_CACHE);
            case InterruptedIOException _ -> newClassified("Operation interrupted", Priority.INTERRUPTED);
            case UncheckedIOException _ -> newClassified("I/O Error", Priority.IO);
            case IOException _ -> newClassified("I/O Error", Priority.IO);
            default -> newClassified("Unknown Error: " + exception.getClass().getSimpleName(), Priority.UNRECOGNIZED);
        };
    }

    private static String tokenMessage(EntitlementException e) {
        // The switch covers every reason without a default, so adding a reason constant breaks
        // compilation until that reason is given a message.
        return switch (e.reason()) {
            case SIGNATURE_INVALID -> "Sign-in Token Not Trusted";
            case OUTSIDE_VALIDITY_WINDOW -> "Sign-in Token Expired or Not Yet Valid";
            case NOT_AN_ENTITLEMENT_TOKEN -> "Unreadable Sign-in Token";
        };
    }

    private record Classified(String message, Priority priority) {}

    private static Classified newClassified(String message, Priority priority) {
        return new Classified(message, priority);
    }

    /**
     * Declaration order is the ranking, from UNRECOGNIZED lowest to TERMINAL highest; reordering
     * the constants changes which message describe returns.
     */
    private enum Priority {
        UNRECOGNIZED,
        ARTIFACT_CACHE,
        IO,
        INTERRUPTED,
        CONNECTION_CLOSED,
        MALFORMED_DATA,
        UNKNOWN_HOST,
        RESPONSE_TIMEOUT,
        TIMEOUT,
        TOKEN_VERIFICATION,
        TERMINAL
    }

    private ErrorMessages() {}
}
