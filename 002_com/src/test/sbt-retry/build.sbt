// A build with a flaky and a failing test, for the plugin's test retry (see PluginTasksIT).
// retry.maxFailures, retry.failOnFlaky and retry.exclude (a test class) are system properties of sbt's JVM.
ThisBuild / scalaVersion := "2.12.21"

Global / develocityConfiguration ~= { configuration =>
  configuration.withTestRetry(configuration.testRetry
    .withMaxRetries(2)
    .withMaxFailures(sys.props.get("retry.maxFailures").fold(0)(_.toInt))
    .withFlakyTestPolicy(if (sys.props.contains("retry.failOnFlaky")) FlakyTestPolicy.Fail else FlakyTestPolicy.DoNotFail)
    .withClassesFilter((className, _) => !sys.props.get("retry.exclude").contains(className)))
}

lazy val root = (project in file("."))
  .settings(
    name := "sbt-retry",
    libraryDependencies += "com.github.sbt" % "junit-interface" % "0.13.3" % Test,
    // each test's start and result in the log
    Test / testOptions += Tests.Argument(TestFrameworks.JUnit, "-v")
  )
