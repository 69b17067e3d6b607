/*
 * Encodes and decodes protocol messages with Kryo, and keeps class registration IDs fixed so that
 * both ends of a connection agree on the wire format. createKryo builds each Kryo instance: it
 * registers a fixed set of JDK and serializer types at IDs 20 to 38, then the codec's supported
 * message types, with tagged ones at 64 plus their tag. Each single read or write takes an
 * instance from a pool and returns it in a finally block, so threads do not share one Kryo during
 * a call. Stream readers and writers keep one Input or Output for their whole life, while
 * serialize and deserialize work on byte arrays, and deserialize rejects leftover bytes.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.codec;

import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.Kryo;
import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.Serializer;
import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.SerializerFactory;
import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.io.Input;
import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.io.Output;
import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.util.Pool;
import com.torronix.develocity.testdistribution.worker.obfuscated.precondition.PreconditionChecks;
import com.torronix.develocity.testdistribution.worker.obfuscated.serializers.OutputEventSerializer;
import com.torronix.develocity.testdistribution.worker.obfuscated.serializers.StackTraceSerializer;
import com.torronix.develocity.testdistribution.worker.obfuscated.serializers.TestEventSerializer;
import com.torronix.nullability.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.UUID;

/**
 * Serializes messages with {@link Kryo}.
 */
class KryoMessageCodec<T> extends AbstractMessageCodec<T> {

    static {
        // Keeps Kryo from using Unsafe
        System.setProperty("kryo.unsafe", "false");
    }

    /**
     * The pool is created thread safe and with soft references, so idle Kryo instances may be
     * reclaimed by the garbage collector and rebuilt through createKryo on a later obtain.
     */
    private final Pool<Kryo> kryoPool = new Pool<Kryo>(true, true) {
        protected Kryo newKryo() {
            return KryoMessageCodec.this.createKryo();
        }

        @Override
        protected Kryo create() {
            // The pool calls create when it has no free instance, and it delegates to newKryo so
            // every pooled instance gets the same registrations.
            return newKryo();
        }
    };

    /**
     * requireTags decides in createKryo whether the tagged field serializer becomes the default.
     */
    KryoMessageCodec(Class<T> messageClass, Collection<MessageCodec.SupportedMessageType> supportedTypes, boolean requireTags) {
        super(messageClass, supportedTypes, requireTags);
    }

    @Override
    public ProtocolVersion protocolVersion() {
        return ProtocolVersion.V2;
    }

    private Kryo createKryo() {
        Kryo kryo = new Kryo();

        // With registration required, writing a class that was not registered throws instead of
        // writing its class name, so only the types listed here and in supportedTypes can travel.
        kryo.setRegistrationRequired(true);
        // With references off, each occurrence of an object is written in full and the stream
        // carries no back-reference IDs.
        kryo.setReferences(false);

        if (requireTags) {
            SerializerFactory.TaggedFieldSerializerFactory taggedFieldSerializerCreator = new SerializerFactory.TaggedFieldSerializerFactory();
            // This lets a reader get past field tags it does not know instead of failing on them,
            // so senders with extra tagged fields can still be read.
            taggedFieldSerializerCreator.getConfig().setReadUnknownTagData(true);
            kryo.setDefaultSerializer(taggedFieldSerializerCreator);
        }
        UnmodifiableSerializer.addTo(kryo);

        // IDs below 64 belong to Kryo defaults and the fixed types. Tagged message types go at 64
        // + tag, so their IDs do not depend on registration order. After the fixed types the next
        // free ID is 9.
        registerTypes(kryo);
        // Checks that Kryo's next automatic ID has not passed 64, the base of the range kept for
        // tagged types.
        if (kryo.getNextRegistrationId() > 64) {
            throw new IllegalStateException("Too many types already registered");
        }
        // Untagged types take Kryo's next free ID, so their IDs follow the iteration order of
        // supportedTypes. A type with tag 3 always gets ID 67, whatever the order.
        supportedTypes.forEach(supportedType -> {
            if (supportedType.hasTag()) {
                kryo.register(supportedType.type, 64 + supportedType.tag);
            } else {
                kryo.register(supportedType.type);
            }
        });
        return kryo;
    }

    /**
     * Copying from an existing codec keeps its tag setting. When the builder starts from a message
     * class alone, taggedFieldsEnabled stays false and build yields a codec without the tagged
     * field serializer.
     */
    public static class KryoMessageCodecBuilder<T, I extends InputStream, O extends OutputStream> extends MessageCodec.CodecBuilder<T, I, O> {
        private boolean taggedFieldsEnabled;

        KryoMessageCodecBuilder(Class<T> messageClass) {
            super(messageClass);
        }

        KryoMessageCodecBuilder(MessageCodec<T> protocol) {
            super(protocol);
            this.taggedFieldsEnabled = protocol.requireTags;
        }

        public KryoMessageCodec<T> build() {
            // Each build makes a new codec with its own Kryo pool, over the values of the
            // builder's supportedTypes map.
            return new KryoMessageCodec<>(messageClass, supportedTypes.values(), taggedFieldsEnabled);
        }

        @Override
        public MessageCodec asCodec() {
            return build();
        }
    }

    /**
     * IDs are literals, not based on order, so both ends must register the same classes at the
     * same numbers. Changing a number changes the bytes written for that type.
     */
    private static void registerTypes(Kryo kryo) {
        // UnmodifiableSerializer.addTo runs before this, so Kryo's defaults together with whatever
        // it adds must leave the next ID at exactly 9, or this check fails before any custom ID is
        // used.
        PreconditionChecks.checkState(kryo.getNextRegistrationId() == 9, () -> "Default Kryo registry changed!");
        kryo.register(ArrayList.class, 20);
        kryo.register(LinkedHashSet.class, 21);
        kryo.register(LinkedHashMap.class, 22);
        // Each serializer's register returns how many types it registered at the given ID, and any
        // count other than one does not fit the single ID reserved here.
        PreconditionChecks.checkState(OutputEventSerializer.register(kryo, 23) == 1, () -> "Serializer registered too many types");
        PreconditionChecks.checkState(StackTraceSerializer.register(kryo, 24) == 1, () -> "Serializer registered too many types");
        PreconditionChecks.checkState(TestEventSerializer.register(kryo, 25) == 1, () -> "Serializer registered too many types");
        kryo.register(Collections.EMPTY_LIST.getClass(), 26);
        kryo.register(Collections.EMPTY_SET.getClass(), 27);
        kryo.register(Collections.EMPTY_MAP.getClass(), 28);
        // Singleton and empty collections are registered through the class of a sample instance,
        // because their implementation classes are private to the JDK.
        kryo.register(Collections.singletonList(null).getClass(), 29);
        kryo.register(Collections.singleton(null).getClass(), 30);
        kryo.register(Collections.singletonMap(null, null).getClass(), 31);
        kryo.register(byte[].class, 32);
        kryo.register(Duration.class, 33);

        // UUID and StackTraceElement use the serializers defined below, which write chosen values
        // in a fixed order.
        kryo.register(UUID.class, new UuidSerializer(), 34);
        kryo.register(StackTraceElement.class, new StackTraceElementSerializer(), 35);

        kryo.register(JdwpPayload.class, 36);

        kryo.register(ProtocolPayload.class, 37);
        kryo.register(ProtocolVersion.class, 38);
    }

    @Override
    public MessageCodec.MessageReader<T> openReader(InputStream stream) {
        // One Input is kept for the reader's life, so bytes it has buffered ahead are not lost
        // between reads. Each read call takes a Kryo from the pool and returns it.
        Input input = new Input(stream);
        return () -> readObject(input);
    }

    @Override
    public MessageCodec.MessageWriter<T> openWriter(OutputStream stream) {
        // Default writers flush after every message so that the peer receives it at once.
        return openFlushingWriter(stream, true);
    }

    /**
     * Flushes after each write if requested.
     */
    public MessageCodec.MessageWriter<T> openFlushingWriter(OutputStream stream, boolean flush) {
        // With flush false, written bytes stay in this Output's buffer until it fills or is
        // flushed, so a peer can be left waiting for them.
        Output output = new Output(stream);

        return new MessageCodec.MessageWriter<T>() {
            @Override
            public void write(T message) {
                writeObject(message, output);
                if (flush) {
                    output.flush();
                }
            }
        };
    }

    @Override
    public T deserialize(byte[] bytes) {
        Input input = new Input(bytes);
        return readChecked(input);
    }

    @Override
    public byte[] serialize(T message) {
        // Starts with a 4 KiB buffer. A maximum of -1 lets it grow without limit, and toBytes
        // returns only the bytes written.
        Output output = new Output(4 * 1024, -1);
        writeObject(message, output);
        return output.toBytes();
    }

    /**
     Ensures the complete byte array is consumed, otherwise fails.
     */
    public T readChecked(Input input) {
        // deserialize uses this on a byte array Input. After one object, end() must report no
        // bytes left, so trailing data makes it throw with the decoded value and up to ten of the
        // remaining bytes.
        Object value = readObject(input);
        if (!input.end()) {
            throw new IllegalArgumentException("Did not consume the entire input! " +
                "Read '" + value + "', remaining next bytes: " + describeRemaining(input));
        }
        return (T) value;
    }

    private static String describeRemaining(Input input) {
        try {
            // Shows at most ten leftover bytes: with 25 left, only the first 10 are printed.
            return Arrays.toString(input.readBytes(Math.min(10, input.available())));
        } catch (IOException e) {
            return "N/A";
        }
    }

    @Override
    protected T readObject(Input input) {
        Kryo kryo = kryoPool.obtain();
        try {
            // readClassAndObject reads the registration ID and then the object. cast throws
            // ClassCastException for an object that is not a messageClass instance, and a null
            // read back stays null.
            Object object = kryo.readClassAndObject(input);
            return messageClass.cast(object);
        } finally {
            kryoPool.free(kryo);
        }
    }

    /**
     * Writes the registration ID followed by the object's data, and a null message is written as
     * Kryo's null marker.
     */
    public void writeObject(T message, Output output) {
        Kryo kryo = kryoPool.obtain();
        try {
            kryo.writeClassAndObject(output, message);
        } finally {
            kryoPool.free(kryo);
        }
    }

    private static class UuidSerializer extends Serializer {
        {
            // Marked immutable so that Kryo's copy returns the same instance instead of building a
            // new one.
            setImmutable(true);
        }

        public void writeUuid(Kryo kryo, Output output, UUID uuid) {
            // Takes sixteen bytes per UUID, high 64 bits then low 64 bits. Java evaluates
            // constructor arguments left to right, which makes readUuid read them back in the same
            // order.
            output.writeLong(uuid.getMostSignificantBits());
            output.writeLong(uuid.getLeastSignificantBits());
        }

        public UUID readUuid(Kryo kryo, Input input, Class<? extends UUID> uuidClass) {
            return new UUID(input.readLong(), input.readLong());
        }

        @Override
        public Object read(Kryo kryo, Input input, Class type) {
            return readUuid(kryo, input, type);
        }

        @Override
        public void write(Kryo kryo, Output output, Object o) {
            writeUuid(kryo, output, (UUID) o);
        }
    }

    private static class StackTraceElementSerializer extends Serializer {{
        setImmutable(true);
    }

        /**
         * Writes seven values in a fixed order that readStackTraceElement must mirror. The three
         * module-related getters are called by reflection, so each is written as a null string on
         * a runtime without it.
         */
        public void writeStackTraceElement(Kryo kryo, Output output, StackTraceElement stackTraceElement) {
            output.writeString(invokeNoArgGetter(stackTraceElement, "getClassLoaderName")); // Java 9 property
            output.writeString(invokeNoArgGetter(stackTraceElement, "getModuleName")); // Java 9 property
            output.writeString(invokeNoArgGetter(stackTraceElement, "getModuleVersion")); // Java 9 property
            output.writeString(stackTraceElement.getClassName());
            output.writeString(stackTraceElement.getMethodName());
            output.writeString(stackTraceElement.getFileName());
            // The varint is optimized for positive values, so a negative line number takes the
            // full five bytes.
            output.writeVarInt(stackTraceElement.getLineNumber(), true);
        }

        public StackTraceElement readStackTraceElement(Kryo kryo, Input input, Class<? extends StackTraceElement> stackTraceElementClass) {
            String classLoaderName = input.readString();
            String moduleName = input.readString();
            String moduleVersion = input.readString();

            String className = input.readString();
            String methodName = input.readString();
            String fileName = input.readString();
            int lineNumber = input.readVarInt(true);
            try {
                // The seven-argument constructor exists from Java 9 on. If it is missing or cannot
                // be called, the fallback keeps only class, method, file and line and drops the
                // three fields read first.
                Constructor<StackTraceElement> constructor = StackTraceElement.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class, String.class, int.class);
                return constructor.newInstance(classLoaderName, moduleName, moduleVersion, className, methodName, fileName, lineNumber);
            } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException ignored) {
                // Do nothing
            }
            return new StackTraceElement(className, methodName, fileName, lineNumber);
        }

        @Nullable
        private static <T> T invokeNoArgGetter(Object target, String getterMethod) {
            try {
                // Looks the getter up on the element's runtime class. Any reflection failure
                // yields null, which writeString encodes as a null string.
                Method getClassLoaderName = target.getClass().getDeclaredMethod(getterMethod);
                return (T) getClassLoaderName.invoke(target);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
                // Do nothing
            }
            return null;
        }

        @Override
        public Object read(Kryo kryo, Input input, Class type) {
            return readStackTraceElement(kryo, input, type);
        }

        @Override
        public void write(Kryo kryo, Output output, Object o) {
            writeStackTraceElement(kryo, output, (StackTraceElement) o);
        }
    }
}
