/*
 * applyTo attaches an event and a fresh attempt counter to one request's options. The function
 * from clientDecorator then reads them from each attempt's context, numbers the attempt and, once
 * that attempt's log completes, hands the log to record. record fills and commits the exchange and
 * connection events. The two attributes are set together, so the counter is read only when an
 * event is present.
 */
package com.torronix.develocity.artifactcache.obfuscated.requests;

import com.linecorp.armeria.client.ClientRequestContext;
import com.linecorp.armeria.client.DecoratingHttpClientFunction;
import com.linecorp.armeria.client.RequestOptionsBuilder;
import com.linecorp.armeria.common.logging.ClientConnectionTimings;
import com.linecorp.armeria.common.logging.RequestLog;
import com.linecorp.armeria.common.logging.RequestLogProperty;
import com.torronix.develocity.artifactcache.obfuscated.events.AttemptAware;
import com.torronix.develocity.artifactcache.obfuscated.events.HttpConnectionEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.HttpExchangeEvent;

import io.netty.util.AttributeKey;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ties JFR events to the requests of an Armeria client: an operation's event learns each attempt's
 * number and protocol, and every attempt records its exchange and, on a new connection, the
 * connection's set-up times.
 */
public final class RequestOptionsDecorator {

    /**
     * Context attribute keys scoped to this class. The counter object is shared by every attempt
     * of one request, so its count runs 1, 2, 3 across retries.
     */
    private static final AttributeKey<AttemptAware> EVENT = AttributeKey.valueOf(RequestOptionsDecorator.class, "EVENT");
    private static final AttributeKey<AtomicInteger> ATTEMPTS = AttributeKey.valueOf(RequestOptionsDecorator.class, "ATTEMPTS");

    public static RequestOptionsBuilder applyTo(RequestOptionsBuilder builder, AttemptAware event) {
        return builder.attr(EVENT, event).attr(ATTEMPTS, new AtomicInteger());
    }

    /** To be added first, so that it runs inside the retrying decorator, once per attempt. */
    public static DecoratingHttpClientFunction clientDecorator() {
        return (delegate, ctx, request) -> {
            AttemptAware event = ctx.attr(EVENT);
            if (event != null) {
                // The first attempt sets 1, a retry sets 2, and so on.
                event.setAttempt(ctx.attr(ATTEMPTS).incrementAndGet());
                // The protocol is known only once the session is set up, so it is set
                // asynchronously.
                ctx.log().whenAvailable(RequestLogProperty.SESSION)
                    .thenAccept(log -> event.setProtocol(log.sessionProtocol().uriText()));
            }
            // Registered for every request, with or without an attached event, so each attempt
            // gets its own exchange record.
            ctx.log().whenComplete().thenAccept(log -> record(ctx, log));
            return delegate.execute(ctx, request);
        };
    }

    private static void record(ClientRequestContext ctx, RequestLog log) {
        ClientConnectionTimings timings = log.connectionTimings();
        HttpExchangeEvent exchange = new HttpExchangeEvent();
        // shouldCommit is false when the JFR event is disabled or filtered out, which skips
        // filling the fields.
        if (exchange.shouldCommit()) {
            exchange.authority = ctx.authority();
            exchange.path = ctx.path();
            exchange.method = ctx.method().name();
            exchange.statusCode = log.responseHeaders().status().code();
            exchange.protocol = log.sessionProtocol().uriText();
            // Null when no response bytes arrived, in which case timeToFirstByte keeps its
            // default. For example, a request start at 1000 ns and a first byte at 1600 ns give
            // 600 ns.
            Long firstByte = log.responseFirstBytesTransferredTimeNanos();
            if (firstByte != null) {
                exchange.timeToFirstByte = firstByte - log.requestStartTimeNanos();
            }
            exchange.totalDuration = log.totalDurationNanos();
            exchange.requestDuration = log.requestDurationNanos();
            exchange.responseDuration = log.responseDurationNanos();
            exchange.responseLength = log.responseLength();
            exchange.requestLength = log.requestLength();
            // Connection timings are present only when this attempt opened a new connection.
            exchange.newConnection = timings != null;
            exchange.commit();
        }
        HttpConnectionEvent connection = new HttpConnectionEvent();
        if (timings != null && connection.shouldCommit()) {
            connection.authority = ctx.authority();
            connection.connectionAcquisitionDuration = timings.connectionAcquisitionDurationNanos();
            // Negative values, reported for phases that did not take place, are stored as 0.
            connection.dnsResolutionDuration = Math.max(0, timings.dnsResolutionDurationNanos());
            connection.pendingAcquisitionDuration = Math.max(0, timings.pendingAcquisitionDurationNanos());
            connection.socketConnectDuration = Math.max(0, timings.socketConnectDurationNanos());
            connection.tlsHandshakeDuration = Math.max(0, timings.tlsHandshakeDurationNanos());
            connection.commit();
        }
    }

    private RequestOptionsDecorator() {}
}
