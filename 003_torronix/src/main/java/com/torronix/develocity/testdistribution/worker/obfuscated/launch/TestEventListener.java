/*
 * Receives test events from a forked JVM through three callbacks that do nothing by default, so
 * implementations override only what they need. combine fans each event out to several listeners.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.launch;

import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestOutputMessage;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestResultEvent;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestStartedEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Listener for the test events sent from a forked test JVM.
 */
@NotThreadSafe
public interface TestEventListener {

    default void onFinished(TestResultEvent event) {
    }

    default void onStarted(TestStartedEvent event) {
    }

    default void onOutput(TestOutputMessage event) {
    }

    static TestEventListener combine(TestEventListener... listeners) {
        // The array is copied into a list, so later changes to the passed array do not change the
        // delegates. Listeners are called in argument order, and an exception from one stops the
        // rest for that event.
        List<TestEventListener> delegates = new ArrayList<>(Arrays.asList(listeners));
        return new TestEventListener() {
            @Override
            public void onStarted(TestStartedEvent event) {
                delegates.forEach(listener -> listener.onStarted(event));
            }

            @Override
            public void onOutput(TestOutputMessage event) {
                delegates.forEach(listener -> listener.onOutput(event));
            }

            @Override
            public void onFinished(TestResultEvent event) {
                delegates.forEach(listener -> listener.onFinished(event));
            }
        };
    }
}
