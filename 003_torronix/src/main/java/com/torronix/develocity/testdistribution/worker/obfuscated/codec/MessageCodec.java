package com.torronix.develocity.testdistribution.worker.obfuscated.codec;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Encodes messages of one root type, and the value types they hold, to bytes and streams. Both
 * peers must build their codec from the same types in the same order.
 */
public abstract class MessageCodec<T> {
    protected final Class<T> messageClass;
    protected final Collection<SupportedMessageType> supportedTypes;
    protected final boolean requireTags;

    protected MessageCodec(Class<T> messageClass, Collection<SupportedMessageType> supportedTypes, boolean requireTags) {
        this.messageClass = messageClass;
        this.supportedTypes = supportedTypes;
        this.requireTags = requireTags;
    }

    /**
     * A builder that starts with the types of the given codec.
     */
    public static <T> CodecBuilder<T, InputStream, OutputStream> builder(MessageCodec<T> base) {
        return new KryoMessageCodec.KryoMessageCodecBuilder<>(base);
    }

    /**
     * A builder that starts with no types.
     */
    public static <T> CodecBuilder<T, InputStream, OutputStream> builder(Class<T> messageClass) {
        return new KryoMessageCodec.KryoMessageCodecBuilder<>(messageClass);
    }

    public abstract ProtocolVersion protocolVersion();

    public abstract MessageReader<T> openReader(InputStream stream);

    public abstract MessageWriter<T> openWriter(OutputStream stream);

    public abstract T deserialize(byte[] bytes);

    public abstract byte[] serialize(T message);

    /**
     * One whole message as bytes.
     */
    public byte[] encode(T message) {
        return serialize(message);
    }

    public T decode(byte[] bytes) {
        return deserialize(bytes);
    }

    @FunctionalInterface
    public interface MessageReader<T> {
        T read();
    }

    @FunctionalInterface
    public interface MessageWriter<T> {
        void write(T message);
    }

    /**
     * A registered type; a tagged type gets a fixed ID, an untagged one the next free ID.
     */
    public static final class SupportedMessageType {
        final Class<?> type;
        final int tag;

        SupportedMessageType(Class<?> type, int tag) {
            this.type = type;
            this.tag = tag;
        }

        boolean hasTag() {
            return tag >= 0;
        }
    }

    public abstract static class CodecBuilder<T, I extends InputStream, O extends OutputStream> {
        protected final Class<T> messageClass;
        protected final Map<Class<?>, SupportedMessageType> supportedTypes = new LinkedHashMap<>();

        protected CodecBuilder(Class<T> messageClass) {
            this.messageClass = messageClass;
        }

        protected CodecBuilder(MessageCodec<T> base) {
            this(base.messageClass);
            base.supportedTypes.forEach(type -> supportedTypes.put(type.type, type));
        }

        public CodecBuilder<T, I, O> registerValueTypes(Class<?>... types) {
            for (Class<?> type : types) {
                supportedTypes.putIfAbsent(type, new SupportedMessageType(type, -1));
            }
            return this;
        }

        public CodecBuilder<T, I, O> registerMessageTypes(Class<?>... types) {
            return registerValueTypes(types);
        }

        public MessageCodec<T> build() {
            return asCodec();
        }

        public abstract MessageCodec asCodec();
    }
}
