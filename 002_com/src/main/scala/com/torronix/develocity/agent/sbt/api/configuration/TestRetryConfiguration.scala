/*
 * Holds immutable settings for test retries: a flaky-test policy, two integer limits and two
 * predicates over a String and a List[String]. Callers build a value through the companion's apply
 * or default, then derive changed copies with the with* methods, which leave the original
 * untouched. With no arguments the classes filter accepts every input and the class retry filter
 * rejects every input.
 */
package com.torronix.develocity.agent.sbt.api.configuration

/**
 * Being sealed, with its only implementation private in the companion, every instance comes from
 * the factories below.
 */
sealed trait TestRetryConfiguration {
  def flakyTestPolicy: FlakyTestPolicy
  def maxRetries: Int
  def maxFailures: Int
  def classesFilter: (String, List[String]) => Boolean
  def classRetryFilter: (String, List[String]) => Boolean
  def withFlakyTestPolicy(policy: FlakyTestPolicy): TestRetryConfiguration
  def withMaxRetries(maxRetries: Int): TestRetryConfiguration
  def withMaxFailures(maxFailures: Int): TestRetryConfiguration
  def withClassesFilter(classesFilter: (String, List[String]) => Boolean): TestRetryConfiguration
  def withClassRetryFilter(classRetryFilter: (String, List[String]) => Boolean): TestRetryConfiguration
}

object TestRetryConfiguration {
  /**
   * Yields the same field values as apply() with no arguments, but only code inside the develocity
   * package can call it.
   */
  private[develocity] def default: TestRetryConfiguration = {
    TestRetryConfigurationImpl(FlakyTestPolicy.DoNotFail, 0, 0, (_, _) => true, (_, _) => false)
  }
  def apply(
    flakyTestPolicy: FlakyTestPolicy = FlakyTestPolicy.DoNotFail,
    maxRetries: Int = 0,
    maxFailures: Int = 0,
    classesFilter: (String, List[String]) => Boolean = (_, _) => true,
    classRetryFilter: (String, List[String]) => Boolean = (_, _) => false
  ): TestRetryConfiguration = {
    TestRetryConfigurationImpl(flakyTestPolicy, maxRetries, maxFailures, classesFilter, classRetryFilter)
  }

  /**
   * Each with* method uses the generated copy, so exactly one field changes per call.
   */
  private case class TestRetryConfigurationImpl(
     override val flakyTestPolicy: FlakyTestPolicy,
     override val maxRetries: Int,
     override val maxFailures: Int,
     override val classesFilter: (String, List[String]) => Boolean,
     override val classRetryFilter: (String, List[String]) => Boolean
   ) extends TestRetryConfiguration {
     override def withFlakyTestPolicy(flakyTestPolicy: FlakyTestPolicy): TestRetryConfigurationImpl = {
       this.copy(flakyTestPolicy = flakyTestPolicy)
     }
     override def withMaxRetries(maxRetries: Int): TestRetryConfigurationImpl = {
       this.copy(maxRetries = maxRetries)
     }
     override def withMaxFailures(maxFailures: Int): TestRetryConfigurationImpl = {
       this.copy(maxFailures = maxFailures)
     }

     override def withClassesFilter(classesFilter: (String, List[String]) => Boolean): TestRetryConfigurationImpl = {
       this.copy(classesFilter = classesFilter)
     }

     override def withClassRetryFilter(classRetryFilter: (String, List[String]) => Boolean): TestRetryConfiguration = {
       this.copy(classRetryFilter = classRetryFilter)
     }
   }
}
