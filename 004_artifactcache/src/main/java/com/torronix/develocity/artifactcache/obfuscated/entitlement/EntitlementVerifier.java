/*
 * Checks a signed entitlement JWT and turns it into an Entitlements record of issue time, expiry
 * and two role flags. The constructor fixes the verification rules once. entitlements() runs the
 * token through decode(), which verifies it and maps each library failure onto an
 * EntitlementException reason. It then rejects verified tokens that lack roles, iat or exp.
 */
package com.torronix.develocity.artifactcache.obfuscated.entitlement;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.IncorrectClaimException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;

import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

public class EntitlementVerifier {

    public record Entitlements(Instant issuedAt, Instant expiresAt, boolean artifactCache, boolean setupCache) {}

    static final String ENTITLEMENT_SUBJECT = "Develocity Artifact Cache CLI Entitlements";

    /**
     * The verifier applies this to the exp, nbf and iat checks: a token that expired 30 minutes
     * ago is still accepted, and one that expired 90 minutes ago is not.
     */
    static final Duration CLOCK_LEEWAY = Duration.ofHours(1);

    private static final String ARTIFACT_CACHE_ROLE = "ARTIFACT_CACHE";
    private static final String SETUP_CACHE_ROLE = "SETUP_CACHE";

    private final JWTVerifier verifier;

    public EntitlementVerifier() {
        this(EntitlementKeys.publicKey());
    }

    public EntitlementVerifier(RSAPublicKey publicKey) {
        // Only a public key is given, so this instance can verify but not sign. The sub claim must
        // equal ENTITLEMENT_SUBJECT, otherwise verification fails with a claim error for sub.
        verifier = JWT.require(Algorithm.RSA256(publicKey, null))
            .withSubject(ENTITLEMENT_SUBJECT)
            .acceptLeeway(CLOCK_LEEWAY.getSeconds())
            .build();
    }

    public Entitlements entitlements(String jwtToken) {
        TokenClaims claims = decode(jwtToken);

        if (claims.roles() == null || claims.issuedAt() == null || claims.expiresAt() == null) {
            throw new EntitlementException(EntitlementException.Reason.NOT_AN_ENTITLEMENT_TOKEN);
        }

        // Role matching is exact: roles ["ARTIFACT_CACHE"] gives artifactCache true and setupCache
        // false.
        return new Entitlements(claims.issuedAt(), claims.expiresAt(),
            claims.roles().contains(ARTIFACT_CACHE_ROLE),
            claims.roles().contains(SETUP_CACHE_ROLE));
    }

    private TokenClaims decode(String token) {
        try {
            DecodedJWT jwt = verifier.verify(token);
            List<String> roles = jwt.getClaim("roles").asList(String.class);
            Instant issuedAt = jwt.getIssuedAtAsInstant();
            Instant expiresAt = jwt.getExpiresAtAsInstant();
            return new TokenClaims(roles, issuedAt, expiresAt);
        } catch (SignatureVerificationException e) {
            throw new EntitlementException(EntitlementException.Reason.SIGNATURE_INVALID, e);
        } catch (TokenExpiredException e) {
            throw new EntitlementException(EntitlementException.Reason.OUTSIDE_VALIDITY_WINDOW, e);
        } catch (IncorrectClaimException e) {
            // An iat or nbf in the future counts as a time-window problem; any other claim
            // mismatch, such as a wrong subject, means the token is not an entitlement.
            EntitlementException.Reason reason = "iat".equals(e.getClaimName()) || "nbf".equals(e.getClaimName())
                ? EntitlementException.Reason.OUTSIDE_VALIDITY_WINDOW
                : EntitlementException.Reason.NOT_AN_ENTITLEMENT_TOKEN;
            throw new EntitlementException(reason, e);
        } catch (JWTVerificationException e) {
            // Caught last because the earlier exception types are its subclasses; a malformed
            // token or a different signing algorithm ends up here.
            throw new EntitlementException(EntitlementException.Reason.NOT_AN_ENTITLEMENT_TOKEN, e);
        }
    }

    private record TokenClaims(List<String> roles, Instant issuedAt, Instant expiresAt) {}

}
