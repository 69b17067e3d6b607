package com.torronix.scan.plugin.internal.publishing.termsofuse

import java.io.{BufferedReader, InputStreamReader}
import java.util.{Collections, List => JList}

import scala.collection.JavaConverters._

/** The terms of use answer as configured or given at a prompt: the terms' address and the agreement. */
trait ReadableTouSettings {
  def url: Option[String]
  def agree: Option[String]
}

final class TouSettings {
  @volatile var url: Option[String] = None
  @volatile var agree: Option[String] = None
}

class TouSettingsController(settings: TouSettings) extends ReadableTouSettings {
  override def url: Option[String] = settings.url
  override def agree: Option[String] = settings.agree

  def setUrl(url: String): Unit = settings.url = Option(url)
  def setAgree(agree: String): Unit = settings.agree = Option(agree)
}

/** Asks the person running the build a yes/no question. */
trait YesNoPrompter {
  def ask(question: String): Boolean
}

/** Without a terminal: the answer is the next line on standard input, "yes" meaning yes. */
class NonInteractiveYesNoPrompter extends YesNoPrompter {
  override def ask(question: String): Boolean = {
    System.out.print(question)
    System.out.flush()
    Option(new BufferedReader(new InputStreamReader(System.in)).readLine()).exists(_.trim.equalsIgnoreCase("yes"))
  }
}

/**
 * Decides whether the terms of use for publishing to the public server are accepted: the agreement
 * must be the accepted value and the terms' address the published one, given in the configuration
 * or at a prompt. The agent-specific wording and prompt come from the subclass.
 */
abstract class AbstractTermsOfUseChecker(settings: ReadableTouSettings) {

  @volatile private var prompted = false
  @volatile private var promptedUrl: Option[String] = None
  @volatile private var promptedAgree: Option[String] = None

  def urlSetting(): String
  def agreeSetting(): String
  def agentDisplayName(): String
  def agentShortName(): String
  def acceptanceInstructions(): String
  def prompt(): Unit
  def agreeErrors(): JList[String]
  def urlErrors(): JList[String]

  /** Asks only when the build gave no answer and nobody has been asked yet. */
  def shouldPrompt(): Boolean = !prompted && settings.url.isEmpty && settings.agree.isEmpty

  protected def markPrompted(): Unit = prompted = true
  protected def setUrl(url: String): Unit = promptedUrl = Option(url)
  protected def setAgree(agree: String): Unit = promptedAgree = Option(agree)
  protected def acceptedValue(): String = "true"
  protected def errors(message: String): JList[String] = Collections.singletonList(message)

  private def url = promptedUrl.orElse(settings.url)
  private def agree = promptedAgree.orElse(settings.agree)

  /** The problems with the answer given so far, without asking. Empty means accepted. */
  def problems(): List[String] =
    (if (url.contains(AbstractTermsOfUseChecker.TermsUrl)) Nil else urlErrors().asScala.toList) ++
      (if (agree.contains(acceptedValue())) Nil else agreeErrors().asScala.toList)

  /** Prompts if needed, then returns the problems that remain. */
  def check(): List[String] = {
    prompt()
    problems()
  }

  def refusalMessage(problems: List[String]): String =
    (s"The build scan was not published: the terms of use were not accepted." :: problems.map("- " + _) ::: List(acceptanceInstructions())).mkString("\n")
}

object AbstractTermsOfUseChecker {
  val TermsUrl = "https://torronix.com/help/legal-terms-of-use"
}
