/*
 * Checks that the compiler-option tokens behind the compilation cache key keep the build directory
 * out of the key and out of the stored entry. The codec helper builds a tokenizer whose file
 * converter maps the name BASE to a given directory. The key helper digests options with a 128-bit
 * murmur3 hasher. The test tokenizes options under /one and passes them through JSON, as a stored
 * entry would. It then compares their key with options moved to /two and renders the stored tokens
 * back for /two.
 */
package com.torronix.develocity.agent.sbt.internal.cache.compilation

import java.io.File
import java.nio.file.Paths

import com.torronix.develocity.agent.sbt.internal.cache.HashAccumulatorFactory
import com.google.common.hash.Hashing
import org.junit.jupiter.api.Assertions.{assertEquals, assertNotEquals}
import org.junit.jupiter.api.Test
import sbt.internal.inc.MappedFileConverter
import sjsonnew.BasicJsonProtocol.seqFormat
import sjsonnew.support.scalajson.unsafe.Converter
import xsbti.VirtualFileRef

/** The compilation cache key and the restored options do not depend on where the build lies. */
class OptionCodecTest {

  private def codec(base: String) =
    OptionCodec.DefaultOptions.createTokenizer(MappedFileConverter(Map("BASE" -> Paths.get(base)), allowMachinePath = true))

  private def key(options: DevelocityCompilerOptions): String = {
    val hasher = HashAccumulatorFactory.newAccumulator(Hashing.murmur3_128().newHasher)
    CompilationHashables.optionsHashable.digest(options, hasher)
    hasher.hash().toString
  }

  @Test def pathsAreRelativeToTheBuildAndMachineValuesLocal(): Unit = {
    val sep = File.pathSeparator
    val options = Seq("-classpath", s"/one/lib/a.jar$sep/one/lib/b.jar", "-Xplugin:/one/p.jar", "-Ybackend-parallelism", "4", "-deprecation", "--java-boot-class-path", "/one/rt.jar")
    // as the cache entry stores them
    val format = seqFormat(seqFormat(OptionCodec.Tokens.TokenJsonFormat))
    val tokens = Converter.fromJsonUnsafe(Converter.toJsonUnsafe(codec("/one").tokenize(options))(format))(format)
    // updated(4, "8") replaces the parallelism value 4, so the moved build differs in more than
    // its directory.
    val moved = codec("/two").tokenize(options.map(_.replace("/one", "/two")).updated(4, "8"))
    assertEquals(key(DevelocityCompilerOptions(tokens, Nil)), key(DevelocityCompilerOptions(moved, Nil)))
    // The stored tokens carry no parallelism value of their own: render takes 2 from the given
    // local options, while every path comes out under /two.
    assertEquals(Seq("-classpath", s"/two/lib/a.jar$sep/two/lib/b.jar", "-Xplugin:/two/p.jar", "-Ybackend-parallelism", "2", "-deprecation", "--java-boot-class-path", "/two/rt.jar"),
      codec("/two").render(tokens, Seq("-Ybackend-parallelism", "2")))
    // a literal and a file reference of the same text are different keys
    val ref = "${BASE}/p.jar"
    // Both tokens hold the same text, so only the token kind can separate the two keys.
    assertNotEquals(key(DevelocityCompilerOptions(Seq(Seq(OptionCodec.Tokens.Literal(ref))), Nil)),
      key(DevelocityCompilerOptions(Seq(Seq(OptionCodec.Tokens.FileReference(VirtualFileRef.of(ref)))), Nil)))
  }
}
