/*
 * Immutable test-retry settings built the same way as the server settings: a sealed trait with
 * with-methods, and a private case class whose with-methods copy it with one field changed. The
 * companion supplies a default value, and TestRetryAdapter builds a TestRetry from a
 * TestRetryConfiguration by chaining all five with-methods.
 */
package com.torronix.develocity.agent.sbt.api.configuration

sealed trait TestRetry {

  def flakyTestPolicy: FlakyTestPolicy
  def maxRetries: Int
  def maxFailures: Int
  def classesFilter: (String, List[String]) => Boolean
  def classRetryFilter: (String, List[String]) => Boolean

  def withFlakyTestPolicy(policy: FlakyTestPolicy): TestRetry
  def withMaxRetries(maxRetries: Int): TestRetry
  def withMaxFailures(maxFailures: Int): TestRetry
  def withClassesFilter(classesFilter: (String, List[String]) => Boolean): TestRetry
  def withClassRetryFilter(classRetryFilter: (String, List[String]) => Boolean): TestRetry

}

object TestRetry {

  private[develocity] def default: TestRetry =
    // Both filters take a String and a List[String] and return a Boolean; by default classesFilter
    // returns true and classRetryFilter returns false for any input.
    TestRetryImpl(FlakyTestPolicy.DoNotFail, 0, 0, classesFilter = (_, _) => true, classRetryFilter = (_, _) => false)

  private case class TestRetryImpl(
      flakyTestPolicy: FlakyTestPolicy,
      maxRetries: Int,
      maxFailures: Int,
      classesFilter: (String, List[String]) => Boolean,
      classRetryFilter: (String, List[String]) => Boolean)
    extends TestRetry {

    override def withFlakyTestPolicy(flakyTestPolicy: FlakyTestPolicy): TestRetry =
      copy(flakyTestPolicy = flakyTestPolicy)

    override def withMaxRetries(maxRetries: Int): TestRetry =
      copy(maxRetries = maxRetries)

    override def withMaxFailures(maxFailures: Int): TestRetry =
      copy(maxFailures = maxFailures)

    override def withClassesFilter(classesFilter: (String, List[String]) => Boolean): TestRetry =
      copy(classesFilter = classesFilter)

    override def withClassRetryFilter(classRetryFilter: (String, List[String]) => Boolean): TestRetry =
      copy(classRetryFilter = classRetryFilter)

  }

  private[develocity] object TestRetryAdapter {

    /**
     * Uses default as the starting value.
     */
    def apply(testRetryConfiguration: TestRetryConfiguration): TestRetry =
      TestRetryAdapter(TestRetry.default, testRetryConfiguration)

    /**
     * Each call replaces one field, and all five fields are set from the configuration, so no
     * value held by previous survives in the result; for example, a previous maxRetries of 3
     * becomes the configuration's maxRetries.
     */
    def apply(previous: TestRetry, testRetryConfiguration: TestRetryConfiguration): TestRetry = {
      previous
        .withFlakyTestPolicy(testRetryConfiguration.flakyTestPolicy)
        .withMaxRetries(testRetryConfiguration.maxRetries)
        .withMaxFailures(testRetryConfiguration.maxFailures)
        .withClassesFilter(testRetryConfiguration.classesFilter)
        .withClassRetryFilter(testRetryConfiguration.classRetryFilter)
    }

  }

}
