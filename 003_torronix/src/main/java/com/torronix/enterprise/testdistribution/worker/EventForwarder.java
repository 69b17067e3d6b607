/*
 * Passes test events from a launcher on to a message consumer. Started and output events go
 * through unchanged. Finished events are first run through the path translator, so file paths
 * inside assertion failures are mapped before they are sent.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.develocity.testdistribution.worker.obfuscated.launch.TestEventListener;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestMessage;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestOutputMessage;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestResultEvent;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestStartedEvent;

import java.util.function.Consumer;

class EventForwarder implements TestEventListener {
    private final Consumer<TestMessage> messageCallback;
    private final PathTranslator pathTranslator;

    EventForwarder(Consumer<TestMessage> messageCallback, PathTranslator pathTranslator) {
        this.messageCallback = messageCallback;
        this.pathTranslator = pathTranslator;
    }

    @Override
    public void onStarted(TestStartedEvent event) {
        messageCallback.accept(event);
    }

    @Override
    public void onOutput(TestOutputMessage event) {
        messageCallback.accept(event);
    }

    @Override
    public void onFinished(TestResultEvent event) {
        // translateEvent returns the same event instance when nothing needed mapping, so the
        // consumer may receive the original object.
        TestResultEvent translatedEvent = pathTranslator.translateEvent(event);
        messageCallback.accept(translatedEvent);
    }
}
