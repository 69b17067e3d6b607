/*
 * Turns Zinc compiler option lists into token groups in which file paths become FileReference
 * tokens and per-machine values become MachineDependentValue tokens, and turns those groups back
 * into option strings for the current machine. tokenize walks the options with a single iterator.
 * A flag found in the known-options map consumes the next element as its argument. Otherwise a
 * combined regex cuts path groups out of the option. Otherwise the option stays a Literal. render
 * re-tokenizes the local options to collect local machine-dependent values, resolves file
 * references through the FileConverter and joins each group into one string. TokenJsonFormat
 * stores each token as a JSON object tagged by a "type" field.
 */
package com.torronix.develocity.agent.sbt.internal.cache.compilation

import com.torronix.develocity.agent.sbt.internal.cache.compilation.OptionCodec.DefaultOptions.{interleave, pathSeparator, splitPaths}
import sjsonnew.*
import sjsonnew.BasicJsonProtocol.*
import xsbti.{FileConverter, VirtualFileRef}

import java.io.File
import java.nio.file.Paths
import scala.collection.mutable
import scala.util.matching.Regex

/**
 * Strategy for tokenizing and rendering we choose to handle Zinc compiler options for the purpose of
 * relocatability.
 */
trait OptionCodec {

  /**
   * Transforms sequences of options into sequences of tokens that have paths marked by [[FileReference]].
   * We do this to support relocatability of Zinc options.
   *
   * This method must not produce false positives, meaning: options that do not contain paths must not give [[FileReference]].
   */
  def tokenize(options: Seq[String]): Seq[Seq[OptionCodec.Token]]

  /**
   * Transforms sequences of tokens back into sequences of options that are local to this build.
   */
  def render(tokenss: Seq[Seq[OptionCodec.Token]], localOptions: Seq[String]): Seq[String]
}

object OptionCodec {

  sealed trait Token

  object Tokens {
    final case class Literal(value: String) extends Token
    final case class FileReference(ref: VirtualFileRef) extends Token

    /**
     * The option name is kept so that render can swap in the local value recorded for the same
     * option.
     */
    final case class MachineDependentValue(opt: String, remoteValue: String) extends Token

    implicit object TokenJsonFormat extends JsonFormat[Token] {
      /**
       * Dispatches on the "type" field. The field names read here must match the ones written by
       * write below.
       */
      override def read[J](jsOpt: Option[J], unbuilder: Unbuilder[J]): Token = jsOpt match {
        case Some(js) =>
          unbuilder.beginObject(js)
          val tpe = unbuilder.readField[String]("type")
          val token = tpe match {
            case "Literal" =>
              val value = unbuilder.readField[String]("value")
              Literal(value)
            case "FileReference" =>
              val value = unbuilder.readField[String]("ref")
              FileReference(VirtualFileRef.of(value))
            case "MachineDependentValue" =>
              val opt = unbuilder.readField[String]("opt")
              val remoteValue = unbuilder.readField[String]("remoteValue")
              MachineDependentValue(opt, remoteValue)
          }
          unbuilder.endObject()
          token
        case None =>
          deserializationError("Expected JsObject but found None")
      }

      override def write[J](obj: Token, builder: Builder[J]): Unit = {
        builder.beginObject()
        obj match {
          case Literal(value) =>
            builder.addField("type", "Literal")
            builder.addField("value", value)
          case FileReference(value) =>
            builder.addField("type", "FileReference")
            // Only the reference id string is stored, and read rebuilds it with VirtualFileRef.of.
            builder.addField("ref", value.id())
          case MachineDependentValue(opt, remoteValue) =>
            builder.addField("type", "MachineDependentValue")
            builder.addField("opt", opt)
            builder.addField("remoteValue", remoteValue)
        }
        builder.endObject()
      }
    }
  }

  import Tokens.*

  object DefaultOptions {
    private type Handler = String => Seq[Seq[Token]]

    def createTokenizer(converter: FileConverter): OptionCodec = new OptionCodecImpl(converter, buildKnownOptions(converter), pathPatterns)

    // @formatter:off
    private def buildKnownOptions(implicit converter: FileConverter): Map[String, Handler] = Map(
      fileOption("-Vprint-args"),
      fileOption("-Xgenerate-phase-graph"),
      classpathOption("-Xpluginsdir"),
      fileOption("-Xprint-args"),
      valueOption("-Ybackend-parallelism"),
      valueOption("-Ybackend-worker-queue"),
      fileOption("-Ydump-classes"),
      fileOption("-Ygen-asmp"),
      classpathOption("-Ymacro-classpath"),
      fileOption("-Ypresentation-log"),
      fileOption("-Ypresentation-replay"),
      fileOption("-Yprofile-destination"),
      fileOption("-Yprofile-trace"),
      fileOption("-Yrepl-outdir"),
      classpathOption("--boot-class-path"),
      classpathOption("-bootclasspath"),
      classpathOption("--class-path"),
      classpathOption("-classpath"),
      fileOption("--coverage-out"),
      fileOption("-coverage-out"),
      classpathOption("-cp"),
      fileOption("-d"),
      classpathOption("-extdirs"),
      classpathOption("--extension-directories"),
      classpathOption("--java-boot-class-path"),
      classpathOption("-javabootclasspath"),
      fileOption("-rootdir"),
      fileOption("-semanticdb-target"),
      classpathOption("--source-path"),
      classpathOption("-sourcepath"),
      fileOption("-sourceroot")
    )
    // @formatter:on

    private def fileOption(opt: String)(implicit converter: FileConverter): (String, Handler) =
      // Yields two groups, so "-d out" renders back as two separate options: "-d" and the resolved
      // path.
      opt -> (f => Seq(Seq(Literal(opt)), Seq(FileReference(converter.toVirtualFile(Paths.get(f))))))

    private def classpathOption(opt: String)(implicit converter: FileConverter): (String, Handler) =
      // For example, with ":" as the separator, "a:b" becomes [FileReference(a), Literal(":"),
      // FileReference(b)] in the second group, which renders back as one classpath string.
      opt -> (f => Seq(Seq(Literal(opt)), interleave(splitPaths(f), pathSeparator)))

    private def valueOption(opt: String): (String, Handler) =
      // The remote value is kept as a fallback for when the local options carry no value for this
      // flag.
      opt -> (v => Seq(Seq(Literal(opt)), Seq(MachineDependentValue(opt, v))))

    /**
     * All patterns are joined into one anchored alternation, so capture groups are numbered across
     * all alternatives and groups of non-matching alternatives report -1. Because the first
     * alternative that matches wins, the semanticdb -Xplugin form must stay ahead of the generic
     * -Xplugin pattern.
     */
    private val pathPatterns = Seq(
      "^-P:(?:scalajs|scalanative):mapSourceURI:file:(.+)->.+$",
      "^-P:semanticdb:(?:targetroot|sourceroot):(.+)$",
      "^-P:scoverage:(?:dataDir|sourceRoot):(.+)$",
      "^-coverage-out:(.+)$",
      "^-Xplugin:semanticdb -sourceroot:(.+) -targetroot:(.+) -build-tool:sbt$",
      "^-Xplugin:(.+)$",
      "^@(.+?)$"
    ).mkString("(?:", ")|(?:", ")").r

    val pathSeparator: Literal = Literal(File.pathSeparator)

    def splitPaths(paths: String)(implicit converter: FileConverter): List[Token] =
      paths.split(File.pathSeparatorChar).map(file => FileReference(converter.toVirtualFile(Paths.get(file)))).toList

    /**
     * For example, [a, b, c] with sep s gives [a, s, b, s, c], so a separator is never placed at
     * either end.
     */
    def interleave(list: List[Token], sep: Token): List[Token] = list match {
      case Nil => Nil
      case c1 :: Nil => List(c1)
      case c1 :: tl => c1 :: sep :: interleave(tl, sep)
    }
  }

  private class OptionCodecImpl(converter: FileConverter, knownMachineDependentOptions: Map[String, String => Seq[Seq[Token]]], knownOptionsEmbeddingPaths: Regex) extends OptionCodec {

    override def tokenize(options: Seq[String]): Seq[Seq[Token]] = {
      // The iterator is shared with knownStandardOption, which advances it to take a flag's
      // argument, so that argument is not tokenized again as an option.
      val iterator          = options.iterator
      val buffer: mutable.Buffer[Seq[Token]] = mutable.Buffer.empty[Seq[Token]]
      while (iterator.hasNext) {
        val opt = iterator.next()

        def knownStandardOption(): Option[Seq[Seq[Token]]] =
          for {                        // attempting to map option to list of handlers:
            handler <- knownHandler.lookup(opt) // fails if this is not a known standard option
            // If a known flag is the last element, this guard fails and the flag falls through to
            // pattern and literal handling.
            if iterator.hasNext                 // fails if this option should take a value but reached the end of the string prematurely
            arg = iterator.next()               // takes the next element as an argument/parameter to the current option and advances the iterator
          } yield handler(arg)

        // Precedence is known flag, then regex pattern, then literal. The fallback always returns
        // Some, so the get that follows never fails.
        buffer ++= knownStandardOption()
          .orElse(patternHandler.matchPattern(opt).map(Seq(_)))
          .orElse(fallbackHandler.literal(opt).map(Seq(_)))
          .get
      }
      buffer.toSeq
    }

    override def render(tokenss: Seq[Seq[Token]], localOptions: Seq[String]): Seq[String] = {
      // Uses this same codec's tokenize to pull flag-to-value pairs from the local options. If a
      // flag appears more than once, toMap keeps the last value.
      val localMachineDependentValues = tokenize(localOptions).flatten.collect { case MachineDependentValue(opt, v) => opt -> v }.toMap
      for (tokens <- tokenss) yield tokens.map {
        case Literal(value) => value
        case token @ FileReference(ref) => withSeparator(converter.toPath(ref).toString)(ref)
        case MachineDependentValue(opt, remoteValue) => localMachineDependentValues.getOrElse(opt, remoteValue)
      }.mkString
    }

    // keeps the trailing slash of directory references
    private def withSeparator(path: String)(ref: VirtualFileRef): String =
      // An id ending in "/" keeps its slash on the resolved path, unless the id ends in "}/".
      if (ref.id().endsWith("/") && !ref.id().endsWith("}/")) path + "/" else path

    private object knownHandler {
      def lookup(opt: String): Option[String => Seq[Seq[Token]]] =
        knownMachineDependentOptions.get(opt)
    }

    private object patternHandler {
      def matchPattern(opt: String): Option[Seq[Token]] =
        for (m <- knownOptionsEmbeddingPaths.findFirstMatchIn(opt)) yield {
          // extract all groups as tokens, interleaved with string literals inbetween
          def groupRange(i: Int): Seq[Int] = Seq(m.start(i), m.end(i)).filter(_ != -1)
          // Builds the boundary offsets of the matched groups. For example, "-Xplugin:foo.jar"
          // gives Seq(0, 9, 16, 16), so the windows are (0,9), (9,16) and (16,16).
          val partIndizes = Seq(0) ++ (1 to m.groupCount).flatMap(groupRange) ++ Seq(opt.length)
          partIndizes
            .sliding(2)
            .zipWithIndex
            .flatMap {
              // Empty slices such as (16,16) are dropped. Indices were assigned before dropping,
              // so the even/odd alternation still holds.
              case (Seq(start, end), _) if start == end => Nil
              // Even windows hold the text outside the groups, such as "-Xplugin:", and are kept
              // verbatim.
              case (Seq(start, end), i) if i % 2 == 0 => List(Literal(opt.substring(start, end)))
              // Odd windows hold group contents, which are split into file references on the
              // platform path separator.
              case (Seq(start, end), i) if i % 2 == 1 => interleave(splitPaths(opt.substring(start, end))(converter), pathSeparator)
            }
            .toList
        }
    }

    private object fallbackHandler {
      def literal(opt: String): Some[Seq[Token]] =
        Some(Seq(Literal(opt)))
    }
  }
}
