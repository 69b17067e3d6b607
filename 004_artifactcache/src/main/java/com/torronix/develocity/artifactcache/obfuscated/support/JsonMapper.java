/*
 * Holds one shared Jackson ObjectMapper, built when the class loads, plus helpers that write and
 * read JSON through it, with errors routed through ExceptionWrapper. The mapper adds Optional and
 * java.time support and writes dates as text instead of numeric timestamps. It also handles map
 * keys of the content type classes: keys are written as their contentName and read back by looking
 * that name up in an index of the known types.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.torronix.develocity.artifactcache.obfuscated.content.CypressContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.DockerContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.GenericContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.GradleContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.GradleProjectContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.MavenContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.NpmContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.PipContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.PlaywrightContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.SonarContentType;
import com.torronix.develocity.artifactcache.obfuscated.json.JsonMapperFactory;
import com.torronix.develocity.artifactcache.obfuscated.util.ExceptionWrapper;
import com.torronix.obfuscation.jackson.ObfuscationSafetyVerificationModule;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class JsonMapper {

    private JsonMapper() {}

    /**
     * Built once when the class initializes; if buildMapper throws, for example on a duplicate
     * contentName, class initialization fails.
     */
    private static final ObjectMapper MAPPER = buildMapper();

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    /**
     * None of the three helpers declares a checked exception; Jackson's IOException-based errors
     * are passed through ExceptionWrapper.call.
     */
    public static String toJson(Object value) {
        return ExceptionWrapper.call(() -> getMapper().writeValueAsString(value));
    }

    public static <T>T fromJson(String json, Class<T> type) {
        return ExceptionWrapper.call(() -> getMapper().readValue(json, type));
    }

    public static <T>T fromFile(Path path, Class<T> type) {
        return ExceptionWrapper.call(() -> getMapper().readValue(path.toFile(), type));
    }

    private static ObjectMapper buildMapper() {
        // One serializer instance serves every listed key type, because it has no fields and only
        // needs each key to be an ElementType.
        var entryKeySerializer = new EntryKeySerializer();
        // Keys declared as ContentTypeSpec or ContentOriginSpec are decoded by name through
        // EntryKeyDeserializer.
        var module = new SimpleModule()
            .addKeySerializer(ElementType.class, entryKeySerializer)
            .addKeySerializer(GradleContentType.class, entryKeySerializer)
            .addKeySerializer(MavenContentType.class, entryKeySerializer)
            .addKeySerializer(NpmContentType.class, entryKeySerializer)
            .addKeySerializer(PipContentType.class, entryKeySerializer)
            .addKeySerializer(PlaywrightContentType.class, entryKeySerializer)
            .addKeySerializer(GenericContentType.class, entryKeySerializer)
            .addKeySerializer(SonarContentType.class, entryKeySerializer)
            .addKeySerializer(CypressContentType.class, entryKeySerializer)
            .addKeySerializer(DockerContentType.class, entryKeySerializer)
            .addKeySerializer(ElementType.FallbackSpec.class, entryKeySerializer)
            .addKeySerializer(ElementType.ImageElementType.class, entryKeySerializer)
            .addKeySerializer(GradleProjectContentType.class, entryKeySerializer)
            .addKeyDeserializer(ElementType.ContentTypeSpec.class, new EntryKeyDeserializer())
            .addKeyDeserializer(ElementType.ContentOriginSpec.class, new EntryKeyDeserializer());
        // JsonMapperFactory.newMapper supplies the base configuration, and the modules and
        // features set here are added on top of it.
        return JsonMapperFactory.newMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .registerModule(module)
            .registerModule(new ObfuscationSafetyVerificationModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS);
    }

    /**
     * Extends the raw JsonSerializer so one instance can be registered for unrelated key classes;
     * serialize casts to ElementType, so it handles only keys of that type.
     */
    private static final class EntryKeySerializer extends JsonSerializer {

        public void writeKey(ElementType value, JsonGenerator gen, SerializerProvider serializers) {
            ExceptionWrapper.run(() -> gen.writeFieldName(value.contentName()));
        }

        @Override
        public void serialize(Object pValue, JsonGenerator pGen, SerializerProvider pSerializers) throws IOException {
            writeKey((ElementType) pValue, pGen, pSerializers);
        }
    }

    private static final class EntryKeyDeserializer extends KeyDeserializer {

        private static final Map<String, ElementType> BY_NAME = buildIndex();

        @Override
        public Object deserializeKey(String value, DeserializationContext ctxt) {
            // An unrecognized name decodes to FallbackSpec.instance() instead of failing, so a map
            // with an unknown key name can still be read.
            return lookupEntry(value).orElseGet(ElementType.FallbackSpec::instance);
        }

        private static Optional<ElementType> lookupEntry(String key) {
            return Optional.ofNullable(BY_NAME.get(key));
        }

        /**
         * Collects every content type constant, plus the fallback and image instances, into an
         * immutable map keyed by contentName, so each of these names decodes back to its own
         * instance. The LinkedHashMap's insertion order only decides which type is reported as
         * prior on a clash; Map.copyOf does not keep that order.
         */
        private static Map<String, ElementType> buildIndex() {
            LinkedHashMap<String, ElementType> byContentName = new LinkedHashMap<>();
            registerAll(byContentName, GradleContentType.values());
            registerAll(byContentName, MavenContentType.values());
            registerAll(byContentName, NpmContentType.values());
            registerAll(byContentName, PipContentType.values());
            registerAll(byContentName, PlaywrightContentType.values());
            registerAll(byContentName, GenericContentType.values());
            registerAll(byContentName, SonarContentType.values());
            registerAll(byContentName, CypressContentType.values());
            registerAll(byContentName, DockerContentType.values());
            registerAll(byContentName, GradleProjectContentType.values());
            registerAll(byContentName, ElementType.FallbackSpec.instance(), ElementType.ImageElementType.instance());
            return Map.copyOf(byContentName);
        }

        private static void registerAll(Map<String, ElementType> byContentName, ElementType... types) {
            for (var type : types) {
                String name = type.contentName();
                // putIfAbsent keeps the first type registered for a name, and its non-null return
                // marks the second one as a conflict, which throws while the index is built.
                var prior = byContentName.putIfAbsent(name, type);
                if (prior != null) {
                    throw new IllegalStateException(
                        "Conflicting contentName mapping for '" + name + "': " + prior + " vs " + type
                    );
                }
            }
        }
    }
}
