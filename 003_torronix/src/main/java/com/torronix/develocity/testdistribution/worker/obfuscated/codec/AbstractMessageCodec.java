/*
 * Base for message codecs that passes the root class, registered types and tag rule to
 * MessageCodec and leaves reading one object from a Kryo Input to subclasses.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.codec;

import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.io.Input;

import java.util.Collection;

abstract class AbstractMessageCodec<T> extends MessageCodec<T> {

    AbstractMessageCodec(Class<T> messageClass, Collection<SupportedMessageType> supportedTypes, boolean requireTags) {
        super(messageClass, supportedTypes, requireTags);
    }

    protected abstract T readObject(Input input);
}
