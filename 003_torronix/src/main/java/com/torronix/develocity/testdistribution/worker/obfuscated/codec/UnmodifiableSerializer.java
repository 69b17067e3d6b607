/*
 * Kryo serializer for the JDK's unmodifiable list, set and map wrappers. On write it copies the
 * wrapper into an ArrayList, LinkedHashSet or LinkedHashMap and writes that; on read it reads the
 * same concrete class back and wraps it again. addTo must be called on the Kryo instance, and the
 * classes from types() registered with the codec, before any wrapper is written.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.codec;

import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.Kryo;
import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.Serializer;
import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.io.Input;
import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.io.Output;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Writes an unmodifiable JDK wrapper as a copy in a registered collection, and wraps it again on
 * read: the wrappers have no constructor Kryo could use.
 */
public final class UnmodifiableSerializer extends Serializer<Object> {
    /**
     * The JDK does not expose the wrapper classes, so each is taken from a sample wrapper; for the
     * list this is the class the JDK uses for random-access lists such as ArrayList.
     */
    private static final Class<?> LIST = Collections.unmodifiableList(new ArrayList<>()).getClass();
    private static final Class<?> SET = Collections.unmodifiableSet(new LinkedHashSet<>()).getClass();
    private static final Class<?> MAP = Collections.unmodifiableMap(new LinkedHashMap<>()).getClass();

    private final Class<?> copyType;
    private final UnaryOperator<Object> copy;
    private final UnaryOperator<Object> wrap;

    private UnmodifiableSerializer(Class<?> copyType, UnaryOperator<Object> copy, UnaryOperator<Object> wrap) {
        this.copyType = copyType;
        this.copy = copy;
        this.wrap = wrap;
        // Tells Kryo that copy() may return the original object, which holds because the wrappers
        // cannot be changed.
        setImmutable(true);
    }

    /**
     * Makes the wrapper classes use this serializer once they are registered.
     */
    static void addTo(Kryo kryo) {
        // The linked set and map keep iteration order, so a wrapper over [b, a] is written as [b,
        // a] and read back in that order.
        kryo.addDefaultSerializer(LIST, new UnmodifiableSerializer(ArrayList.class, v -> new ArrayList<>((List<?>) v), c -> Collections.unmodifiableList((List<?>) c)));
        kryo.addDefaultSerializer(SET, new UnmodifiableSerializer(LinkedHashSet.class, v -> new LinkedHashSet<>((Set<?>) v), c -> Collections.unmodifiableSet((Set<?>) c)));
        kryo.addDefaultSerializer(MAP, new UnmodifiableSerializer(LinkedHashMap.class, v -> new LinkedHashMap<>((Map<?, ?>) v), c -> Collections.unmodifiableMap((Map<?, ?>) c)));
    }

    /**
     * The wrapper classes, to be registered as value types.
     */
    public static Class<?>[] types() {
        return new Class<?>[] {LIST, SET, MAP};
    }

    @Override
    public void write(Kryo kryo, Output output, Object value) {
        // writeObject writes no class id, which is why read must name copyType explicitly.
        kryo.writeObject(output, copy.apply(value));
    }

    @Override
    public Object read(Kryo kryo, Input input, Class<?> type) {
        // The result is unmodifiable again but a new instance, not the writer's object.
        return wrap.apply(kryo.readObject(input, copyType));
    }
}
