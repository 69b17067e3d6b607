/*
 * Splits a forked JVM's argument list into ordinary arguments and at most one JDWP debug argument,
 * and can rebuild the full list. parse keeps every argument that does not start with
 * -agentlib:jdwp= or -Xrunjdwp: and turns one argument that does into a JdwpJvmArg. A JdwpJvmArg
 * keeps its comma-separated options in insertion order and checks them when it is built. It offers
 * typed views of the options, copy-with methods for the address and server options, and conversion
 * of the address into a socket address. getAllJvmArgs always puts the JDWP argument last.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.stream.Collectors.toList;

import com.torronix.develocity.testdistribution.worker.obfuscated.util.Pair;
import com.torronix.develocity.testdistribution.worker.obfuscated.validation.Validator;
import com.torronix.nullability.Nullable;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RemoteJvmArgs {

    public static final String JDWP_AGENTLIB_PREFIX = "-agentlib:jdwp=";
    private static final String JDWP_DEPRECATED_PREFIX = "-Xrunjdwp:";
    /**
     * Shared instance returned by empty(); it has no arguments and no JDWP argument.
     */
    private static final RemoteJvmArgs EMPTY = new RemoteJvmArgs(emptyList(), null);

    private final List<String> regularJvmArgs;
    @Nullable
    private final JdwpJvmArg jdwpJvmArg;

    private RemoteJvmArgs() {
        this(emptyList(), null);
    }

    private RemoteJvmArgs(List<String> regularJvmArgs, @Nullable JdwpJvmArg jdwpJvmArg) {
        // The wrapper is a read-only view, and the list passed in is not copied.
        this.regularJvmArgs = Collections.unmodifiableList(regularJvmArgs);
        this.jdwpJvmArg = jdwpJvmArg;
    }

    public static RemoteJvmArgs empty() {
        return EMPTY;
    }

    /**
     * Makes two passes over the input. The first keeps the non-JDWP arguments in their order. The
     * second uses findAny to pick one JDWP argument and parses it. When several JDWP arguments are
     * present, all of them leave the regular list but only one is kept. Example: [-Xmx1g,
     * -agentlib:jdwp=transport=dt_socket,address=5005] gives regular [-Xmx1g] and a JDWP argument
     * with two options. Validation of that argument can throw IllegalArgumentException from here.
     */
    public static RemoteJvmArgs parse(List<String> jvmArgs) {
        return new RemoteJvmArgs(
            jvmArgs.stream()
                .filter(it -> !JdwpJvmArg.determineJdwpJvmArgPrefix(it).isPresent())
                .collect(toList()),
            jvmArgs.stream()
                .map(it -> JdwpJvmArg.determineJdwpJvmArgPrefix(it)
                    .map(prefix -> Pair.of(prefix, it))
                    .orElse(null))
                .filter(Objects::nonNull)
                .findAny()
                .map(matchingJdwpArg -> JdwpJvmArg.parse(matchingJdwpArg.first, matchingJdwpArg.second))
                .orElse(null)
        );
    }

    /**
     * Returns a new mutable list: the regular arguments in their original order, then the JDWP
     * argument as rendered by toString, if there is one.
     */
    public final List<String> getAllJvmArgs() {
        ArrayList<String> allArgs = new ArrayList<>(regularJvmArgs);
        getJdwpArg().ifPresent(jdwpArg -> allArgs.add(jdwpArg.toString()));
        return allArgs;
    }

    public Optional<JdwpJvmArg> getJdwpArg() {
        return Optional.ofNullable(jdwpJvmArg);
    }

    /**
     * Keeps the regular arguments and swaps in the given JDWP argument; this instance is left
     * unchanged.
     */
    public RemoteJvmArgs withJdwpArg(JdwpJvmArg jdwpArg) {
        return new RemoteJvmArgs(this.regularJvmArgs, jdwpArg);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RemoteJvmArgs that = (RemoteJvmArgs) o;
        return Objects.equals(regularJvmArgs, that.regularJvmArgs)
            && Objects.equals(jdwpJvmArg, that.jdwpJvmArg);
    }

    @Override
    public int hashCode() {
        return Objects.hash(regularJvmArgs, jdwpJvmArg);
    }

    @Override
    public String toString() {
        return "RemoteJvmArgs{" +
            "regularJvmArgs=" + regularJvmArgs + ", " +
            "jdwpJvmArg=" + jdwpJvmArg +
            '}';
    }

    /**
     * One JDWP argument, stored as its prefix plus an ordered option map. Equality and hashing use
     * the rendered string, so option order counts.
     */
    public static class JdwpJvmArg {
        static final String SUPPORTED_TRANSPORT = "dt_socket";
        private final String prefix;
        private final Map<String, String> options;

        /**
         * Strips the prefix, splits the rest on commas, then splits each option at its first '='.
         * A repeated key keeps its first position but takes the later value, so
         * 'transport=dt_socket,address=5005,address=6006' gives {transport=dt_socket,
         * address=6006}. An option without '=' has no value element and throws
         * ArrayIndexOutOfBoundsException; so does an empty option list.
         */
        static JdwpJvmArg parse(String prefix, String jvmArg) {
            return new JdwpJvmArg(
                prefix,
                Arrays.stream(
                    jvmArg
                        .substring(prefix.length())
                        .split(",")
                )
                    .map(it -> it.split("=", 2))
                    .collect(Collectors.toMap(
                        option -> option[0],
                        option -> option[1],
                        (value1, value2) -> value2,
                        LinkedHashMap::new
                    ))
            );
        }

        /**
         * No string can start with both prefixes, so findAny returns the single match or empty.
         */
        static Optional<String> determineJdwpJvmArgPrefix(String jvmArg) {
            return Stream.of(
                    RemoteJvmArgs.JDWP_AGENTLIB_PREFIX,
                    RemoteJvmArgs.JDWP_DEPRECATED_PREFIX
                )
                .filter(jvmArg::startsWith)
                .findAny();
        }

        private JdwpJvmArg() {
            this(RemoteJvmArgs.JDWP_AGENTLIB_PREFIX, emptyMap(), false);
        }

        JdwpJvmArg(String prefix, Map<String, String> options) {
            this(prefix, options, true);
        }

        /**
         * Only the two-argument constructor sets the flag to true; the no-arg constructor stores
         * its empty map without checks.
         */
        JdwpJvmArg(String prefix, Map<String, String> options, boolean validateOptions) {
            this.prefix = prefix;
            this.options = Collections.unmodifiableMap(options);
            if (validateOptions) {
                validateOptions();
            }
        }

        /**
         * The checks require transport 'dt_socket', suspend 'y' or absent, and no launch option.
         * orThrow builds an IllegalArgumentException that names this argument and includes the
         * result's message.
         */
        private void validateOptions() {
            Validator.of(this)
                .check(jvmArg -> jvmArg.getTransport(), transport -> SUPPORTED_TRANSPORT.equals(transport), transport -> String.format("The 'transport' option must be set to '%s', but was '%s'", SUPPORTED_TRANSPORT, transport))
                .check(jvmArg -> jvmArg.isSuspend(), suspend -> suspend, __ -> "The 'suspend' option must be set to 'y'")
                .check(jvmArg -> jvmArg.getLaunch(), launch -> launch == null, __ -> "The 'launch' option is not supported")
                .orThrow(v -> new IllegalArgumentException(String.format("Invalid JDWP argument for remote debugging (%s): %s", this, v.getMessage())));
        }

        private boolean isSuspend() {
            // A missing suspend option counts as 'y'.
            return "y".equals(options.getOrDefault("suspend", "y"));
        }

        public String getTransport() {
            return options.get("transport");
        }

        @Nullable
        private String getLaunch() {
            return options.get("launch");
        }

        @Nullable
        public String getAddress() {
            return options.get("address");
        }

        public JdwpJvmArg withAddress(String address) {
            return with("address", address);
        }

        public boolean isServer() {
            // A missing server option counts as 'n', and isQuiet below treats a missing quiet
            // option the same way.
            return "y".equals(options.getOrDefault("server", "n"));
        }

        public boolean isQuiet() {
            return "y".equals(options.getOrDefault("quiet", "n"));
        }

        public Optional<Duration> getTimeout() {
            // The value is read as milliseconds. If it is absent or '0' the result is an empty
            // Optional, '2000' gives two seconds, and text that is not numeric throws
            // IllegalStateException.
            String timeout = options.getOrDefault("timeout", "0");
            try {
                int timeoutMs = Integer.parseInt(timeout);
                return timeoutMs == 0 ? Optional.empty() : Optional.of(Duration.ofMillis(timeoutMs));
            } catch (NumberFormatException e) {
                throw new IllegalStateException("Failed to parse timeout: " + timeout, e);
            }
        }

        public JdwpJvmArg withServer(boolean server) {
            return with("server", server ? "y" : "n");
        }

        private JdwpJvmArg with(String key, String value) {
            // Copies the options and sets one key: an existing key keeps its position, and a new
            // key is appended. The result goes through the validating constructor, so the copy is
            // checked again.
            LinkedHashMap<String, String> options = new LinkedHashMap<>(this.options);
            options.put(key, value);
            return new JdwpJvmArg(this.prefix, options);
        }

        public InetSocketAddress toSocketAddress() {
            // A missing or empty address falls back to '0', which parse turns into loopback with
            // port 0.
            final String paramValue = this.getAddress() == null || this.getAddress().isEmpty() ? "0" : this.getAddress();
            return parse(paramValue);
        }

        /**
         * Splits on the last colon only. "5005" gives loopback:5005. "*:5005" gives the wildcard
         * address. "[h]:5005" strips the brackets to host h. A port that is not numeric throws
         * NumberFormatException.
         */
        private static InetSocketAddress parse(String addressParamValue) {
            // Splitting at the last colon leaves the colons of an IPv6 host in the host part:
            // '[::1]:5005' splits into '[::1]' and '5005'.
            final int colon = addressParamValue.lastIndexOf(':');
            final String[] parts = colon < 0
                ? new String[] {addressParamValue}
                : new String[] {addressParamValue.substring(0, colon), addressParamValue.substring(colon + 1)};
            // The port is always the last part, whether or not a host was given.
            final int port = Integer.parseInt(parts[parts.length - 1]);
            if (parts.length == 1) {
                return new InetSocketAddress(InetAddress.getLoopbackAddress().getHostAddress(), port);
            } else {
                final String host = parts[0];
                if ("*".equals(host)) {
                    return new InetSocketAddress(port);
                } else if (host.startsWith("[") && host.endsWith("]")) {
                    return new InetSocketAddress(host.substring(1, host.length() - 1), port);
                } else {
                    // Any other host, including an unbracketed name, is passed on as is, and
                    // InetSocketAddress tries to resolve it.
                    return new InetSocketAddress(host, port);
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            JdwpJvmArg that = (JdwpJvmArg) o;

            // Compares the rendered strings, so the same options in a different order are not
            // equal.
            return Objects.equals(this.toString(), that.toString());
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(this.toString());
        }

        @Override
        public String toString() {
            // Example: prefix -agentlib:jdwp= with {transport=dt_socket, address=5005} renders
            // -agentlib:jdwp=transport=dt_socket,address=5005.
            return prefix + options.entrySet().stream()
                .map(it -> String.join("=", it.getKey(), it.getValue()))
                .collect(Collectors.joining(","));
        }
    }
}
