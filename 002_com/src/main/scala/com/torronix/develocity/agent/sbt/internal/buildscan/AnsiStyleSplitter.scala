package com.torronix.develocity.agent.sbt.internal.buildscan

import java.io.IOException
import java.nio.charset.StandardCharsets.UTF_8

import com.torronix.scan.eventmodel.sbt.output.SbtOutputStyledText_1_1.Style
import net.rubygrapefruit.ansi.{AnsiParser, TextColor, Visitor}
import net.rubygrapefruit.ansi.token.{BoldOff, BoldOn, CarriageReturn, ForegroundColor, NewLine, Text, Token}

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * Splits console text with ANSI control sequences into lines of styled spans.
 */
object AnsiStyleSplitter {

  private val baseStyle: String = "bold"

  /**
   * \R matches any line break, \r\n counting as one.
   */
  val lineSeparatorPattern = "\\R".r

  /**
   * A bright color named red maps to "bright-red"; other colors keep their plain name.
   */
  def toColorName(color: TextColor): String =
    if (color.isBright) "bright-" + color.getName
    else color.getName

  /**
   * Raw text (e.g. progress-bar output) goes through the parser in one piece, its new lines ending
   * lines and a carriage return starting its line again. Other text is split into lines first (a
   * trailing line break adds no empty line; "" gives one empty line), each parsed on its own.
   */
  def split(ansiParser: AnsiParser, text: String, raw: Boolean): List[List[Style]] =
    if (raw) parse(ansiParser, text)
    else lineSeparatorPattern.split(text).toList.map(line => parse(ansiParser, line).flatten)

  private def parse(ansiParser: AnsiParser, text: String): List[List[Style]] = {
    try {
      val collector = new LineCollector
      val out = ansiParser.newParser(UTF_8.name, collector)
      out.write(text.getBytes(UTF_8))
      out.close()
      collector.lines
    } catch {
      case cause: IOException =>
        // Wrapped as unchecked so callers need not declare IOException.
        throw new RuntimeException("Cannot parse console log line.", cause)
    }
  }

  private class LineCollector extends Visitor {
    private val finished = mutable.ListBuffer.empty[List[Style]]
    private val current = mutable.ListBuffer.empty[Style]
    private var bold = false
    private var color: Option[TextColor] = None

    override def visit(token: Token): Unit = token match {
      case text: Text => current += new Style(text.getText, styles.asJava)
      case _: NewLine =>
        finished += current.toList
        current.clear()
      case _: CarriageReturn => current.clear()
      case _: BoldOn => bold = true
      case _: BoldOff => bold = false
      case fg: ForegroundColor => color = Option(fg.getColor).filterNot(_.isDefault)
      case _ =>
    }

    private def styles: List[String] = (if (bold) List(baseStyle) else Nil) ++ color.map(toColorName)

    /** The finished lines, then the current one unless it is empty and follows a finished line. */
    def lines: List[List[Style]] =
      if (current.isEmpty && finished.nonEmpty) finished.toList
      else (finished += current.toList).toList
  }
}
