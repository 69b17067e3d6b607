/*
 * Kryo serializer for java.time.Instant as two varints, epoch seconds followed by the nanosecond
 * part, which Instant.ofEpochSecond turns back into the same instant.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.serializers;

import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.Kryo;
import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.Serializer;
import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.io.Input;
import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.io.Output;

import java.time.Instant;

/**
 * Writes the instant of a test event as epoch seconds and nanoseconds.
 */
public final class TestEventSerializer extends Serializer<Instant> {
    private TestEventSerializer() {
        setImmutable(true);
    }

    public static int register(Kryo kryo, int id) {
        kryo.register(Instant.class, new TestEventSerializer(), id);
        return 1;
    }

    @Override
    public void write(Kryo kryo, Output output, Instant instant) {
        // Seconds use the signed form because instants before 1970 have negative epoch seconds.
        // Nanos run from 0 to 999,999,999, so the positive-optimized form fits them. Example: 1.5
        // s after the epoch writes 1 and 500000000.
        output.writeVarLong(instant.getEpochSecond(), false);
        output.writeVarInt(instant.getNano(), true);
    }

    @Override
    public Instant read(Kryo kryo, Input input, Class<? extends Instant> type) {
        return Instant.ofEpochSecond(input.readVarLong(false), input.readVarInt(true));
    }
}
