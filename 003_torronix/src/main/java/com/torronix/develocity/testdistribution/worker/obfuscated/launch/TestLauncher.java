/*
 * Starts a forked test process for a session and returns a Session on which test commands are
 * executed. The launcher may be shared across threads but a session may not, and both are closed
 * when done.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.launch;

import com.torronix.develocity.testdistribution.worker.obfuscated.messages.ExecuteTestsCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.SessionId;
import com.torronix.enterprise.testdistribution.launcher.javaexec.JavaForkOptions;

import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface TestLauncher extends AutoCloseable {

    Session launch(
        SessionId sessionId,
        JavaForkOptions executionConfig,
        OutputListener outputListener,
        ProcessListener processListener
    ) throws InterruptedException;

    @NotThreadSafe
    interface Session extends AutoCloseable {

        ExecutionResult execute(ExecuteTestsCommand command, TestEventListener eventListener) throws InterruptedException;

        /**
         * Redeclared without a checked exception, so closing a session needs no catch.
         */
        @Override
        void close();

    }

}
