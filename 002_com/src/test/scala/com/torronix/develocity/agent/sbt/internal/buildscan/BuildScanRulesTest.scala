/*
 * JUnit 5 tests of several build scan pieces: how task outcomes become finish events, how user
 * data emission drops invalid tags and values and warns once, how thrown command results are
 * classified, and how ANSI console text is split into styled lines. Each test builds its inputs by
 * hand and inspects the resulting objects directly, with no sbt build running.
 */
package com.torronix.develocity.agent.sbt.internal.buildscan

import java.util.concurrent.ExecutionException

import com.torronix.develocity.agent.sbt.internal.DevelocitySbtStateFactory
import com.torronix.develocity.agent.sbt.internal.buildscan.CommandHandler.ResultClassifier
import com.torronix.develocity.agent.sbt.internal.buildscan.tasks.TaskOutcome
import com.torronix.develocity.agent.sbt.internal.buildscan.userdata.UserDataEmitter
import com.torronix.enterprise.common.ref.Refs
import com.torronix.scan.eventmodel.sbt.{SbtUserLink_1_0, SbtUserTag_1_0}
import com.torronix.scan.eventmodel.sbt.task.SbtTaskOutcome_1
import com.torronix.scan.plugin.internal.buildinfo.userdata.UserDataEvents
import com.torronix.scan.plugin.internal.events.BuildEventSink
import com.torronix.scan.plugin.internal.events.time.EventTimestamp
import com.torronix.scan.plugin.internal.logging.UserConsole
import net.rubygrapefruit.ansi.AnsiParser
import org.junit.jupiter.api.Assertions.{assertEquals, assertNull}
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._
import scala.collection.mutable

class BuildScanRulesTest {

  /**
   * Succeeded passes the next task id through; Failed keeps its failure id and failed dependencies
   * and has no next task; FailedWithoutCause leaves both failure fields null even with an empty
   * dependency list.
   */
  @Test def taskOutcomesMapToFinishEvents(): Unit = {
    val succeeded = TaskOutcome.Succeeded.toEvent(4, 1, Some(Long.box(5)))
    assertEquals((SbtTaskOutcome_1.SUCCESS, null, null, 5L), (succeeded.outcome, succeeded.failure, succeeded.failedDependencies, succeeded.nextTask.longValue))
    val failed = new TaskOutcome.Failed(7, Seq(2L, 3L)).toEvent(4, 1, None)
    assertEquals((SbtTaskOutcome_1.FAILED, 7L, List(2L, 3L)), (failed.outcome, failed.failure.longValue, failed.failedDependencies.asScala.map(_.longValue).toList))
    assertNull(failed.nextTask)
    val byCause = new TaskOutcome.FailedWithoutCause(Nil).toEvent(4, 1, None)
    assertEquals((SbtTaskOutcome_1.FAILED, null, null), (byCause.outcome, byCause.failure, byCause.failedDependencies))
    assertEquals(SbtTaskOutcome_1.UNFINISHED, TaskOutcome.Unfinished.toEvent(4, 1, None).outcome)
  }

  /**
   * The sink and console only record what they get; the empty tag and the value one character over
   * MaxValueLength are dropped, while the valid tag and the link pass through in order.
   */
  @Test def userDataWithMissingOrOverlongPartsIsLeftOutAndWarnedAboutOnce(): Unit = {
    val sent = mutable.ListBuffer.empty[AnyRef]
    val warnings = mutable.ListBuffer.empty[String]
    val console = new UserConsole {
      override def info(message: String): Unit = ()
      override def warn(message: String): Unit = warnings += message
      override def error(message: String): Unit = ()
    }
    val sink: BuildEventSink = (_, event) => sent += event
    val emitter = new UserDataEmitter(sink, Refs.mutable[UserConsole](console))
    val ts = EventTimestamp(1, 1)
    emitter.emit(ts, UserDataEvents.tag("ci"))
    emitter.emit(ts, UserDataEvents.tag(""))
    emitter.emit(ts, UserDataEvents.customValue("commit", "x" * (UserDataEmitter.MaxValueLength + 1)))
    emitter.emit(ts, UserDataEvents.link("docs", "https://example.com"))
    assertEquals(List("ci", "docs"), sent.toList.map {
      case tag: SbtUserTag_1_0 => tag.tag
      case link: SbtUserLink_1_0 => link.label
    })
    // The second call adds nothing; the single warning spans three lines.
    emitter.warnAboutExcludedData()
    emitter.warnAboutExcludedData()
    assertEquals(1, warnings.size)
    assertEquals(3, warnings.head.split("\n").length)
  }

  @Test def thrownCommandResultsAreCancelledOnlyWhenSbtCancelledThem(): Unit = {
    val start = DevelocitySbtStateFactory.empty
    // Only an ExecutionException wrapping sbt's Incomplete counts as cancelled; another cause, or
    // an exception that is not wrapped, classifies as Failed.
    val cancelled = new ExecutionException(sbt.Incomplete(None, message = Some("cancelled")))
    assertEquals(ResultClassifier.Cancelled, ResultClassifier.classify(start, Left(cancelled)))
    assertEquals(ResultClassifier.Failed, ResultClassifier.classify(start, Left(new ExecutionException(new RuntimeException("boom")))))
    assertEquals(ResultClassifier.Failed, ResultClassifier.classify(start, Left(new RuntimeException("boom"))))
  }

  @Test def consoleTextIsSplitIntoLinesOfStyledSpans(): Unit = {
    // In non-raw mode the bold and red codes attach to "red", the reset leaves " plain" unstyled,
    // and both \r\n and \n end a line.
    val lines = AnsiStyleSplitter.split(new AnsiParser, "\u001b[1m\u001b[31mred\u001b[0m plain\r\nnext\n", raw = false)
    assertEquals(List(List("red" -> List("bold", "red"), " plain" -> Nil), List("next" -> Nil)),
      lines.map(_.map(span => span.text -> span.styles.asScala.toList)))
    // In raw mode a bare carriage return overwrites the line, so only the last progress text "20%"
    // remains.
    val progress = AnsiStyleSplitter.split(new AnsiParser, "10%\r20%\ndone", raw = true)
    assertEquals(List(List("20%"), List("done")), progress.map(_.map(_.text)))
  }
}
