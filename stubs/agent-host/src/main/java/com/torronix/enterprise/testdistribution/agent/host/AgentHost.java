/*
 * Stand-in, not the real agent: a small agent host that loads the remote test worker by its class
 * name, as an agent would, gives it a context on this machine (the current JVM is its only Java
 * installation, files are copied on this file system), reads a session description, encodes the
 * worker's commands with the worker's own registry, sends them in order, and prints each decoded
 * reply and progress line. It also plays the build's remote debugger for a JDWP session.
 */
package com.torronix.enterprise.testdistribution.agent.host;

import com.torronix.develocity.testdistribution.worker.obfuscated.codec.ContentHash;
import com.torronix.develocity.testdistribution.worker.obfuscated.codec.JdwpPayload;
import com.torronix.develocity.testdistribution.worker.obfuscated.codec.MessageCodec;
import com.torronix.develocity.testdistribution.worker.obfuscated.jvm.JavaVersion;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.AllTestsCompleted;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.ExecuteTestsCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.SessionId;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestFailure;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestMessage2;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestSelectionCriteria;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ClientPath;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.CloseSessionRemotelyCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.CloseSessionRemotelyFailed;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.DeclaredOutputPath;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.DisposeCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ExecuteTestsPartition;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ForkOptions;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ForkRejected;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.JavaVersion2;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.PayloadMessage;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ReadyCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.RemoteJvmArgs;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.RequiredFile;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.SessionFailed;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ShutdownCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.StartSessionCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.StopCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.WorkspaceOptions;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.WorkspaceRoot;
import com.torronix.develocity.testdistribution.worker.obfuscated.registry.WorkerTypeRegistry;
import com.torronix.enterprise.testdistribution.agent.protocol.BuildCommunicator;
import com.torronix.enterprise.testdistribution.agent.protocol.BuildEnvironment;
import com.torronix.enterprise.testdistribution.agent.protocol.Worker;
import com.torronix.enterprise.testdistribution.agent.protocol.WorkerContext;
import com.torronix.enterprise.testdistribution.agent.protocol.WorkerProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Usage: {@code AgentHost <session file>}. The session file is a properties file; relative paths
 * in it are relative to its folder:
 * <pre>
 * root.NAME=PATH         a workspace root (one or more)
 * classpath=P1:P2        the tests' runtime classpath (path separator of this machine)
 * tests=C1,C2            the test classes of the partition
 * jvmArgs=A1 A2          JVM arguments of the test JVM
 * javaVersion=21         the Java version the session asks for (default: this JVM's)
 * workingDirectory=PATH  default: the first root
 * outputs=P1,P2          declared output folders
 * steps=open,execute,close,shutdown,stop   the commands, in order (stop is always sent last)
 * shutdownReason=TEXT
 * </pre>
 */
public final class AgentHost {
    static final String WORKER_CLASS = "com.torronix.enterprise.testdistribution.worker.RemoteTestWorker";
    private static final Duration REPLY_TIMEOUT = Duration.ofMinutes(3);

    private final PrintStream out;
    private final MessageCodec<TestMessage2> codec = WorkerTypeRegistry.getRegistry();
    private final BlockingQueue<TestMessage2> replies = new LinkedBlockingQueue<>();

    AgentHost(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: AgentHost <session file>");
            System.exit(2);
        }
        new AgentHost(System.out).run(Paths.get(args[0]));
    }

    void run(Path sessionFile) throws Exception {
        Session session = Session.read(sessionFile);
        Worker worker = (Worker) Class.forName(WORKER_CLASS).getDeclaredConstructor().newInstance();
        worker.start(new HostContext());
        boolean started = true;
        boolean open = false;
        for (String step : session.steps) {
            out.println("step: " + step);
            switch (step) {
                case "open" -> {
                    StartSessionCommand command;
                    try {
                        command = session.startCommand();
                    } catch (IllegalArgumentException e) {
                        // As a build would, the host parses the JVM arguments before it sends them.
                        out.println("rejected: " + e.getMessage());
                        continue;
                    }
                    send(worker, command);
                    if (started && !open) {
                        open = awaitReply(worker, DisposeCommand.class, SessionFailed.class) instanceof DisposeCommand;
                    }
                }
                case "execute" -> {
                    send(worker, ExecuteTestsPartition.create(1, session.executeCommand()));
                    if (open) {
                        awaitReply(worker, AllTestsCompleted.class, TestFailure.class);
                    }
                }
                case "close" -> {
                    send(worker, CloseSessionRemotelyCommand.create());
                    if (open) {
                        awaitReply(worker, ShutdownCommand.class, CloseSessionRemotelyFailed.class);
                        open = false;
                    }
                }
                case "shutdown" -> {
                    worker.initiateShutdown(session.shutdownReason);
                    if (started) {
                        awaitReply(worker, ForkRejected.class);
                    }
                }
                case "stop" -> {
                    worker.stop();
                    started = false;
                    open = false;
                    out.println("stopped");
                }
                default -> throw new IllegalArgumentException("Unknown step: " + step);
            }
        }
        if (started) {
            worker.stop();
            out.println("stopped");
        }
    }

    private void send(Worker worker, TestMessage2 message) {
        worker.handle(codec.encode(message));
    }

    /**
     * Prints every reply until one of the expected types arrives. Meanwhile it plays the remote
     * debugger: once the test JVM's debug connection stands it asks for the JVM's version, and
     * after the reply packet it ends the relay (the JVM's event packets are only printed).
     */
    private TestMessage2 awaitReply(Worker worker, Class<?>... expected) throws InterruptedException {
        while (true) {
            TestMessage2 reply = replies.poll(REPLY_TIMEOUT.toSeconds(), TimeUnit.SECONDS);
            if (reply == null) {
                throw new IllegalStateException("No reply within " + REPLY_TIMEOUT);
            }
            if (reply instanceof StopCommand) {
                send(worker, PayloadMessage.create(new JdwpPayload(VERSION_COMMAND)));
            } else if (reply instanceof PayloadMessage payload) {
                byte[] packet = payload.getPayload().getBytes();
                out.println("debugger: " + describePacket(packet));
                if ((packet[8] & 0x80) != 0) {
                    send(worker, ReadyCommand.create());
                }
            }
            if (Arrays.stream(expected).anyMatch(type -> type.isInstance(reply))) {
                return reply;
            }
        }
    }

    /**
     * JDWP VirtualMachine/Version: length 11, id 1, flags 0, command set 1, command 1.
     */
    private static final byte[] VERSION_COMMAND = {0, 0, 0, 11, 0, 0, 0, 1, 0, 1, 1};

    private static String describePacket(byte[] packet) {
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        int length = buffer.getInt();
        int id = buffer.getInt();
        boolean reply = (buffer.get() & 0x80) != 0;
        String head = reply ? "reply id=" + id + " error=" + buffer.getShort() : "command id=" + id;
        // A Version reply starts with the description as a JDWP string: a length, then UTF-8.
        String text = reply && packet.length > 15 ? " " + new String(packet, 15, Math.min(buffer.getInt(11), packet.length - 15)) : "";
        return head + " length=" + length + text.lines().findFirst().orElse("");
    }

    private final class HostContext implements WorkerContext, BuildCommunicator, BuildEnvironment {
        @Override
        public BuildCommunicator getBuildCommunicator() {
            return this;
        }

        @Override
        public WorkerProgressListener getProgressListener() {
            return message -> out.println("progress: " + message.get());
        }

        @Override
        public BuildEnvironment getBuildEnvironment() {
            return this;
        }

        /**
         * May run on a thread whose interrupt flag is set: the unbounded queue's offer does not
         * block.
         */
        @Override
        public void sendMessage(byte[] message) {
            TestMessage2 reply = codec.decode(message);
            out.println("reply: " + reply);
            replies.offer(reply);
        }

        @Override
        public void fetchFile(String clientPath, Path target) throws IOException {
            Files.copy(Paths.get(clientPath), target, StandardCopyOption.REPLACE_EXISTING);
        }

        @Override
        public void sendFile(Path source, String clientPath) throws IOException {
            Files.createDirectories(Paths.get(clientPath).getParent());
            Files.copy(source, Paths.get(clientPath), StandardCopyOption.REPLACE_EXISTING);
            out.println("output: " + clientPath);
        }

        @Override
        public JavaInstallation getJavaInstallation(JavaVersion version) {
            if (version.major() != Runtime.version().feature()) {
                throw new IllegalArgumentException("No Java " + version + " installation on this agent");
            }
            Path java = Paths.get(System.getProperty("java.home"), "bin", "java");
            return () -> java;
        }
    }

    /**
     * The session description, as the build would send it.
     */
    private static final class Session {
        List<WorkspaceRoot> roots = new ArrayList<>();
        List<String> classpath;
        List<String> tests;
        List<String> jvmArgs;
        List<String> outputs;
        List<String> steps;
        int javaVersion;
        String workingDirectory;
        String shutdownReason;

        static Session read(Path file) throws IOException {
            Properties properties = new Properties();
            try (InputStream stream = Files.newInputStream(file)) {
                properties.load(stream);
            }
            Path base = file.toAbsolutePath().getParent();
            Session session = new Session();
            properties.stringPropertyNames().stream().filter(key -> key.startsWith("root.")).sorted()
                .forEach(key -> session.roots.add(WorkspaceRoot.create(key.substring(5), resolve(base, properties.getProperty(key)))));
            session.classpath = split(properties.getProperty("classpath", ""), File.pathSeparator).stream().map(path -> resolve(base, path)).toList();
            session.tests = split(properties.getProperty("tests", ""), ",");
            session.jvmArgs = split(properties.getProperty("jvmArgs", ""), " ");
            session.outputs = split(properties.getProperty("outputs", ""), ",").stream().map(path -> resolve(base, path)).toList();
            session.steps = split(properties.getProperty("steps", ""), ",");
            session.javaVersion = Integer.parseInt(properties.getProperty("javaVersion", String.valueOf(Runtime.version().feature())));
            session.workingDirectory = properties.containsKey("workingDirectory")
                ? resolve(base, properties.getProperty("workingDirectory"))
                : session.roots.isEmpty() ? base.toString() : session.roots.get(0).getPath();
            session.shutdownReason = properties.getProperty("shutdownReason", "Agent is shutting down");
            return session;
        }

        private static List<String> split(String value, String separator) {
            return Arrays.stream(value.split(java.util.regex.Pattern.quote(separator))).map(String::trim).filter(s -> !s.isEmpty()).toList();
        }

        private static String resolve(Path base, String path) {
            return base.resolve(path).normalize().toString();
        }

        StartSessionCommand startCommand() throws IOException {
            WorkspaceOptions workspaceOptions = WorkspaceOptions.create(roots, requiredFiles(), Collections.emptyList(),
                outputs.stream().map(path -> DeclaredOutputPath.root(clientPath(path), true)).toList());
            ForkOptions forkOptions = ForkOptions.create(workingDirectory, classpath, Collections.emptyList(), JavaVersion2.create(javaVersion),
                RemoteJvmArgs.parse(jvmArgs), Collections.emptyMap(), "#SESSION#", Duration.ofSeconds(10));
            return StartSessionCommand.create(SessionId.of(UUID.randomUUID()), workspaceOptions, forkOptions);
        }

        ExecuteTestsCommand executeCommand() {
            Set<String> none = Collections.emptySet();
            return ExecuteTestsCommand.create(tests, TestSelectionCriteria.create(none, none, none, none, none, none, none));
        }

        /**
         * Every file of the classpath entries that lie below a root.
         */
        private List<RequiredFile> requiredFiles() throws IOException {
            List<RequiredFile> files = new ArrayList<>();
            for (String entry : classpath) {
                if (!Files.exists(Paths.get(entry)) || clientPath(entry).getWorkspaceRootName() == null) {
                    continue;
                }
                try (Stream<Path> paths = Files.walk(Paths.get(entry))) {
                    for (Path path : paths.filter(Files::isRegularFile).collect(Collectors.toList())) {
                        files.add(RequiredFile.create(clientPath(path.toString()), false, ContentHash.of(sha256(path))));
                    }
                }
            }
            return files;
        }

        private ClientPath clientPath(String path) {
            for (WorkspaceRoot root : roots) {
                if (path.equals(root.getPath()) || path.startsWith(root.getPath() + File.separator)) {
                    return ClientPath.create(path, path.substring(Math.min(path.length(), root.getPath().length() + 1)), root.getName());
                }
            }
            return ClientPath.create(path, null, null);
        }

        private static String sha256(Path file) throws IOException {
            try {
                return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
