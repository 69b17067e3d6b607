/**
 * Values and messages; their Immutable* classes are generated. The private no-argument
 * constructors let Kryo build instances.
 */
@Value.Style(allParameters = true, privateNoargConstructor = true, jdkOnly = true, init = "set*",
    defaults = @Value.Immutable(builder = false, copy = false))
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import org.immutables.value.Value;
