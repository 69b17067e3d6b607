/*
 * Kryo serializer for ConsoleStream that writes each constant as its ordinal in a
 * positive-optimized varint. Both peers must therefore declare the constants in the same order.
 * setImmutable(true) lets Kryo's copy return the same constant.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.serializers;

import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.Kryo;
import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.Serializer;
import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.io.Input;
import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.io.Output;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.ConsoleMessage.ConsoleStream;

/**
 * Writes the stream of an output event as its ordinal.
 */
public final class OutputEventSerializer extends Serializer<ConsoleStream> {
    private OutputEventSerializer() {
        setImmutable(true);
    }

    /**
     * Registers this serializer for ConsoleStream under the caller's id and returns 1, matching
     * its single registration.
     */
    public static int register(Kryo kryo, int id) {
        kryo.register(ConsoleStream.class, new OutputEventSerializer(), id);
        return 1;
    }

    @Override
    public void write(Kryo kryo, Output output, ConsoleStream stream) {
        output.writeVarInt(stream.ordinal(), true);
    }

    @Override
    public ConsoleStream read(Kryo kryo, Input input, Class<? extends ConsoleStream> type) {
        // An ordinal outside values() throws ArrayIndexOutOfBoundsException; ordinals below 128
        // take a single byte on the wire.
        return ConsoleStream.values()[input.readVarInt(true)];
    }
}
