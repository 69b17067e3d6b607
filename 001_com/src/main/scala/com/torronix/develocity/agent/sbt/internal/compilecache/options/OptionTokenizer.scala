package com.torronix.develocity.agent.sbt.internal.compilecache.options

import java.io.File
import java.nio.file.Paths

import scala.util.matching.Regex

import sjsonnew.BasicJsonProtocol._
import sjsonnew.{ JsonFormat, deserializationError }
import xsbti.{ FileConverter, VirtualFileRef }

/**
 * The tokenizer takes a raw list of compiler options and turns it into a sequence of [[Token]]s.
 * Tokens represent common concepts in the list of options (like a path or a file reference) which need to be decomposed for remote cache portability.
 * Later, tokens can be rendered back using a [[FileConverter]].
 */
trait OptionTokenizer {

  /**
   * Tokenize the raw `options` list into a sequence of [[Token]]s.
   * The options list is a mix of option keys and values (like `-d` and `/foo/bar`) in no particular order.
   *
   * The result of tokenization is a sequence of token sequences.
   * Each token sequence corresponds to a number of tokens in the option list,
   * for example an option key-value pair like `-d /foo/bar` becomes two token sequences: `Literal("-d")` and `FileReference("/foo/bar")`.
   */
  def tokenize(options: Seq[String]): Seq[Seq[Token]]

  /**
   * Render a sequence of token sequences into a raw options list.
   * `localOptions` is the raw local options list,
   * it's used to get machine dependent values that should not be taken from remote.
   */
  def render(tokens: Seq[Seq[Token]], localOptions: Seq[String]): Seq[String]
}

object OptionTokenizer {
  import java.io.File.pathSeparator // OS specific path separator
  import TokenCompanion._

  /**
   * A part of a tokenized option; tokens are serialized so that option values can be remapped on different hosts.
   */
  sealed trait Token

  object TokenCompanion {
    /**
     * A literal value that should not be converted, for example `-deprecation`.
     */
    case class Literal(value: String) extends Token

    /**
     * A reference to a file, for example `/foo/bar`.
     */
    case class FileReference(ref: VirtualFileRef) extends Token

    /**
     * A value that differs between machines/hosts and should not be taken from remote, for example `-Ybackend-parallelism 8`.
     */
    case class MachineDependentValue(opt: String, remoteValue: String) extends Token

    implicit object TokenJsonFormat extends JsonFormat[Token] {
      override def read[J](jsOpt: Option[J], unbuilder: sjsonnew.Unbuilder[J]): Token =
        jsOpt match {
          case Some(v) =>
            unbuilder.beginObject(v)
            // A type other than the three below has no matching case and throws a MatchError.
            val res = unbuilder.readField[String]("type") match {
              case "Literal" =>
                Literal(unbuilder.readField[String]("value"))
              case "FileReference" =>
                FileReference(VirtualFileRef.of(unbuilder.readField[String]("ref")))
              case "MachineDependentValue" =>
                MachineDependentValue(unbuilder.readField[String]("opt"), unbuilder.readField[String]("remoteValue"))
            }
            unbuilder.endObject()
            res
          case None => deserializationError("Expected JsObject but found None")
        }

      override def write[J](obj: Token, builder: sjsonnew.Builder[J]): Unit = {
        builder.beginObject()
        obj match {
          case Literal(value) =>
            builder.addField("type", "Literal")
            builder.addField("value", value)
          case FileReference(ref) =>
            builder.addField("type", "FileReference")
            // The reference is stored as its id string and rebuilt with VirtualFileRef.of when
            // read.
            builder.addField("ref", ref.id)
          case MachineDependentValue(opt, remoteValue) =>
            builder.addField("type", "MachineDependentValue")
            builder.addField("opt", opt)
            builder.addField("remoteValue", remoteValue)
        }
        builder.endObject()
      }
    }
  }

  object TokenizerFactory {
    final def createTokenizer(converter: FileConverter): OptionTokenizer =
      new DefaultOptionTokenizer(converter, buildKnownOptions(converter), embeddingPattern)

    /**
     * A map of scalac options to tokenize.
     */
    private final def buildKnownOptions(converter: FileConverter): Map[String, String => Seq[Seq[Token]]] = {
      // Keys match whole option elements exactly. A value joined to its key, as in "-d/foo", is
      // not recognized here.
      Map(
        fileOption("-Vprint-args", converter),
        fileOption("-Xgenerate-phase-graph", converter),
        pathListOption("-Xpluginsdir", converter),
        fileOption("-Xprint-args", converter),
        machineDependentOption("-Ybackend-parallelism"),
        machineDependentOption("-Ybackend-worker-queue"),
        fileOption("-Ydump-classes", converter),
        fileOption("-Ygen-asmp", converter),
        pathListOption("-Ymacro-classpath", converter),
        fileOption("-Ypresentation-log", converter),
        fileOption("-Ypresentation-replay", converter),
        fileOption("-Yprofile-destination", converter),
        fileOption("-Yprofile-trace", converter),
        fileOption("-Yrepl-outdir", converter),
        pathListOption("--boot-class-path", converter),
        pathListOption("-bootclasspath", converter),
        pathListOption("--class-path", converter),
        pathListOption("-classpath", converter),
        fileOption("--coverage-out", converter),
        fileOption("-coverage-out", converter),
        pathListOption("-cp", converter),
        fileOption("-d", converter),
        pathListOption("-extdirs", converter),
        pathListOption("--extension-directories", converter),
        pathListOption("--java-boot-class-path", converter),
        pathListOption("-javabootclasspath", converter),
        fileOption("-rootdir", converter),
        fileOption("-semanticdb-target", converter),
        pathListOption("--source-path", converter),
        pathListOption("-sourcepath", converter),
        fileOption("-sourceroot", converter),
      )
    }

    private final def fileOption(opt: String, converter: FileConverter): (String, String => Seq[Seq[Token]]) = {
      opt -> { f => List(List(Literal(opt)), List(FileReference(converter.toVirtualFile(Paths.get(f))))) }
    }

    private final def pathListOption(opt: String, converter: FileConverter): (String, String => Seq[Seq[Token]]) = {
      def splitPaths(paths: String): List[Token] = {
        paths.split(File.pathSeparatorChar).toList.map { path =>
          FileReference(converter.toVirtualFile(Paths.get(path)))
        }
      }

      // Separators go between paths so that concatenating the tokens rebuilds the list using this
      // host's separator.
      opt -> { f => List(List(Literal(opt)), interleaveSeparator(splitPaths(f), pathSeparatorToken)) }
    }

    private final def machineDependentOption(opt: String): (String, String => Seq[Seq[Token]]) = {
      opt -> { v => List(List(Literal(opt)), List(MachineDependentValue(opt, v))) }
    }

    /**
     * No separator is added after the last element, and an empty list stays empty.
     */
    private def interleaveSeparator(l: List[Token], sep: Token): List[Token] = l match {
      case Nil => Nil
      case last :: Nil => last :: Nil
      case head :: tail => head :: sep :: interleaveSeparator(tail, sep)
    }

    private final val embeddingPattern: Regex = {
      // For mapSourceURI only the part between "file:" and "->" becomes a file reference. The
      // target after "->" stays literal text.
      val options =
        "^-P:(?:scalajs|scalanative):mapSourceURI:file:(.+)->.+$" ::
          "^-Xplugin:(.+)$" ::
          "^@(.+?)$" ::
          Nil
      // Each alternative is wrapped in a non-capturing group, so the combined pattern has three
      // capturing groups, one per alternative.
      options.mkString("(?:", ")|(?:", ")").r
    }

    private final val pathSeparatorToken = Literal(pathSeparator)
  }

  /**
   * Base OptionTokenizer implementation.
   *
   * @param converter                    The converter used to render file references in tokens.
   * @param knownMachineDependentOptions A map from option keys to functions that tokenize the option's value.
   * @param knownOptionsEmbeddingPaths   A pattern matching options that embed paths in their own text.
   */
  private[compilecache] class DefaultOptionTokenizer(
    converter: FileConverter,
    knownMachineDependentOptions: Map[String, String => Seq[Seq[Token]]],
    knownOptionsEmbeddingPaths: Regex
  ) extends OptionTokenizer {

    override def tokenize(options: Seq[String]): Seq[Seq[Token]] = {
      val it = options.iterator
      val result = scala.collection.mutable.Buffer.empty[Seq[Token]]
      def fetch(): Unit =
        if (it.hasNext) {
          val s = it.next()
          s match {
            // A known option takes the next element as its value and adds two token sequences. If
            // it is the last element, the guard fails and it falls through to the embedding and
            // literal lookups.
            case knownOptionLookup(tokens) if it.hasNext => result ++= tokens(it.next())
            case embeddedPathLookup(tokens)               => result += tokens
            // This always matches, so every option yields at least one token sequence.
            case literalLookup(tokens)                    => result += tokens
          }
          fetch()
        }
      fetch()
      result
    }

    override def render(tokenss: Seq[Seq[Token]], localOptions: Seq[String]): Seq[String] = {
      // Local values replace remote ones by option key. If the local options lack the option, the
      // remote value is kept. If a key repeats, toMap keeps the last value.
      val localMachineDependentValues = tokenize(localOptions)
        .flatten
        .collect { case tk: MachineDependentValue => tk.opt -> tk.remoteValue }
        .toMap

      def renderToken(token: Token): String = token match {
        case Literal(value) => value
        case FileReference(ref) =>
          val path = converter.toPath(ref).toString
          // preserve trailing slash
          if (ref.id.endsWith("/")) s"$path/" else path
        case MachineDependentValue(opt, remoteValue) => localMachineDependentValues.getOrElse(opt, remoteValue)
      }

      // Parts are joined with no separator, because path-list separators are already their own
      // Literal tokens. A list "a:b" renders back as "a" + ":" + "b".
      tokenss.map(tokens => tokens.map(renderToken).mkString)
    }

    private object knownOptionLookup {
      /**
       * The map looked up here holds every known option, not only machine-dependent ones.
       */
      def unapply(opt: String): Option[String => Seq[Seq[Token]]] = knownMachineDependentOptions.get(opt)
    }

    private object embeddedPathLookup {
      def unapply(opt: String): Option[Seq[Token]] = {
        def matchTokens(m: Regex.Match): Seq[Token] = {
          def groupRange(i: Int): Seq[Int]  = Seq(m.start(i), m.end(i)).filter(_ != -1)
          // Each alternative of the pattern has one capturing group, and only one alternative
          // matches, so only that group has offsets. The other groups report -1 and are filtered
          // out. For "-Xplugin:/a/b.jar" the offsets are 0, 9, 17, 17.
          val offsets = Seq(0) ++ (1 to m.groupCount).flatMap(groupRange) ++ Seq(opt.length)

          offsets
            .sliding(2)
            .zipWithIndex
            .flatMap {
              case (Seq(start, end), i) =>
                // Skips empty text, such as the empty tail when the path runs to the end of the
                // option.
                if (start == end) {
                  None
                } else if (i % 2 == 0) {
                  Some(Literal(opt.substring(start, end)))
                } else {
                  Some(FileReference(converter.toVirtualFile(Paths.get(opt.substring(start, end)))))
                }
            }
            .toList
        }

        knownOptionsEmbeddingPaths.findFirstMatchIn(opt).map(matchTokens)
      }
    }

    private object literalLookup {
      def unapply(opt: String): Some[Seq[Token]] = Some(List(Literal(opt)))
    }
  }
}
