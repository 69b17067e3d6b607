/*
 * Accepts one JDWP connection from a local JVM and bridges its packets to a listener. bind opens a
 * ServerSocket with a backlog of one and returns a handle; acceptConnection on that handle waits
 * on a new daemon thread, sends the handshake, checks that the JVM echoes it, then starts a relay
 * thread and returns a DebugConnection for writing packets back. The relay reads packets until the
 * stream ends or fails, then calls close, which acts once. serverSocket, socket and closed are
 * volatile because the caller, accept and relay threads all share them.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.debug;

import com.torronix.develocity.testdistribution.worker.obfuscated.codec.JdwpPayload;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.PayloadMessage;
import com.torronix.nullability.Nullable;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Listens on a local address for one JVM whose JDWP agent attaches to it (server=n), plays the
 * debugger's side of the JDWP handshake, then hands each length-prefixed packet to the listener.
 * The optional timeout bounds the wait for the JVM to connect.
 */
public final class DebugServer implements AutoCloseable {
    /**
     * JDWP has the debugger side send these 14 ASCII bytes and the VM echo the same bytes back.
     */
    private static final byte[] HANDSHAKE = "JDWP-Handshake".getBytes(StandardCharsets.US_ASCII);

    private final InetSocketAddress address;
    private final Optional<Duration> timeout;
    private final DebugServerListener listener;
    @Nullable
    private volatile ServerSocket serverSocket;
    @Nullable
    private volatile Socket socket;
    private volatile boolean closed;

    public DebugServer(InetSocketAddress address, Optional<Duration> timeout, DebugServerListener listener) {
        this.address = address;
        this.timeout = timeout;
        this.listener = listener;
    }

    public CompletableFuture<BoundDebugServer> bind() {
        try {
            ServerSocket server = new ServerSocket();
            serverSocket = server;
            server.bind(address, 1);
            timeout.ifPresent(t -> setTimeout(server, t));
            InetSocketAddress boundAddress = new InetSocketAddress(address.getAddress(), server.getLocalPort());
            return CompletableFuture.completedFuture(new BoundDebugServer() {
                @Override
                public InetSocketAddress address() {
                    return boundAddress;
                }

                @Override
                public CompletableFuture<DebugConnection> acceptConnection() {
                    // Each call starts its own daemon thread for accept; the future fails with
                    // accept's exception if accepting or the handshake fails.
                    return CompletableFuture.supplyAsync(() -> accept(server), runnable -> newThread(runnable, "accept").start());
                }
            });
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private static void setTimeout(ServerSocket server, Duration timeout) {
        try {
            // toIntExact throws ArithmeticException for timeouts over Integer.MAX_VALUE
            // milliseconds, about 24.8 days; a zero duration means wait forever to setSoTimeout.
            server.setSoTimeout(Math.toIntExact(timeout.toMillis()));
        } catch (SocketException e) {
            // Rethrown unchecked because this runs inside the ifPresent lambda, which cannot throw
            // checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    private DebugConnection accept(ServerSocket server) {
        try {
            Socket connection = server.accept();
            // Set before the handshake, so a failed handshake still closes this socket and reports
            // onClosed.
            socket = connection;
            connection.getOutputStream().write(HANDSHAKE);
            DataInputStream input = new DataInputStream(connection.getInputStream());
            byte[] reply = new byte[HANDSHAKE.length];
            // Blocks until all 14 reply bytes arrive, or throws EOFException if the JVM
            // disconnects first.
            input.readFully(reply);
            if (!Arrays.equals(reply, HANDSHAKE)) {
                throw new IOException("Unexpected JDWP handshake reply: " + new String(reply, StandardCharsets.US_ASCII));
            }
            newThread(() -> relay(input), "relay").start();
            return new DebugConnection(connection.getOutputStream());
        } catch (IOException e) {
            close();
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Each packet starts with its whole length, four bytes, big-endian.
     */
    private void relay(DataInputStream input) {
        try {
            while (true) {
                byte[] length = new byte[4];
                input.readFully(length);
                // copyOf builds an array of the full packet length that already starts with the
                // four length bytes, so the header is kept; a length of 11 gives an 11-byte array
                // with 7 bytes left to read. A length under 4 makes copyOf or readFully throw a
                // RuntimeException, which is handled below like an I/O error.
                byte[] packet = Arrays.copyOf(length, ByteBuffer.wrap(length).getInt());
                input.readFully(packet, 4, packet.length - 4);
                listener.onPacket(PayloadMessage.create(new JdwpPayload(packet)));
            }
        } catch (EOFException e) {
            close();
        } catch (IOException | RuntimeException e) {
            // Once close() has run, the closed socket makes the blocked read throw, so onError is
            // skipped for that expected failure.
            if (!closed) {
                listener.onError(e);
            }
            close();
        }
    }

    /**
     * Daemon threads keep a blocked accept or relay from holding the JVM open.
     */
    private static Thread newThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, "DebugServer-" + name);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Ends the connection; the listener hears of it once.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        closeQuietly(serverSocket);
        // onClosed fires only if a connection was accepted; closing before any connection only
        // releases the listening socket.
        if (socket != null) {
            closeQuietly(socket);
            listener.onClosed();
        }
    }

    private static void closeQuietly(@Nullable AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
            // nothing left to do
        }
    }
}
