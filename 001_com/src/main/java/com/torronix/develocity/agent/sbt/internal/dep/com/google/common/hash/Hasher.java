/*
 * Chained put calls feed bytes, ints and encoded strings; hash() then yields a HashCode.
 */
package com.torronix.develocity.agent.sbt.internal.dep.com.google.common.hash;

import java.nio.charset.Charset;

public interface Hasher {

    Hasher putByte(byte b);

    Hasher putInt(int i);

    Hasher putString(CharSequence charSequence, Charset charset);

    HashCode hash();
}
