package com.torronix.develocity.artifactcache.obfuscated.entitlement;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

/**
 * Unchecked, so callers can branch on reason() rather than on the message. The message is always
 * the reason's enum name.
 */
public class EntitlementException extends RuntimeException {

    public enum Reason {

        /**
         * {@link EntitlementVerifier} was unable to verify the JWT signature against its
         * public key.
         */
        SIGNATURE_INVALID,

        /**
         * The JWT was verified, but at the current time it is not within its validity
         * period.
         */
        OUTSIDE_VALIDITY_WINDOW,

        /**
         * The JWT was verified, but it is not a Develocity Artifact Cache entitlement.
         */
        NOT_AN_ENTITLEMENT_TOKEN,

    }

    private final Reason reason;

    public EntitlementException(Reason reason) {
        this(reason, null);
    }

    /**
     * cause may be null, as the one-argument constructor passes it.
     */
    public EntitlementException(Reason reason, @Nullable Throwable cause) {
        super(reason.name(), cause);
        this.reason = reason;
    }

    public Reason reason() {
        return reason;
    }

}
