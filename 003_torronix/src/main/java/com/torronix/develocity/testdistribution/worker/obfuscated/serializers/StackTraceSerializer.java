/*
 * Kryo serializer for StackTraceElement arrays: it writes a varint count, then each frame through
 * kryo.writeObject. Frames therefore carry no class tag and are read back as StackTraceElement in
 * the same order, using whatever serializer the Kryo instance has for that class.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.serializers;

import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.Kryo;
import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.Serializer;
import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.io.Input;
import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.io.Output;

/**
 * Writes a stack trace array as its length and its elements.
 */
public final class StackTraceSerializer extends Serializer<StackTraceElement[]> {
    private StackTraceSerializer() {
        setImmutable(true);
    }

    public static int register(Kryo kryo, int id) {
        kryo.register(StackTraceElement[].class, new StackTraceSerializer(), id);
        return 1;
    }

    @Override
    public void write(Kryo kryo, Output output, StackTraceElement[] stackTrace) {
        // Example: a three-frame trace writes 3, then frames 0, 1 and 2; an empty trace writes
        // only 0.
        output.writeVarInt(stackTrace.length, true);
        for (StackTraceElement element : stackTrace) {
            kryo.writeObject(output, element);
        }
    }

    @Override
    public StackTraceElement[] read(Kryo kryo, Input input, Class<? extends StackTraceElement[]> type) {
        // The array is sized from the count before it is filled, so the reader consumes exactly as
        // many frames as the writer wrote.
        StackTraceElement[] stackTrace = new StackTraceElement[input.readVarInt(true)];
        for (int i = 0; i < stackTrace.length; i++) {
            stackTrace[i] = kryo.readObject(input, StackTraceElement.class);
        }
        return stackTrace;
    }
}
