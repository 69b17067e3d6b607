package com.torronix.scan.plugin.internal.buildscan.metrics

/** The CI servers a build can be recognized to run on, each by an environment variable it sets. */
object MetricSources {

  final case class Source(name: String, variable: String, env: String => Option[String]) {
    def applies: Boolean = env(variable).exists(_.nonEmpty)
  }

  def initialize(): Seq[Source] = initialize(sys.env.get)

  def initialize(env: String => Option[String]): Seq[Source] = List(
    "Jenkins" -> "JENKINS_URL", "GitHub Actions" -> "GITHUB_ACTIONS", "GitLab CI" -> "GITLAB_CI",
    "TeamCity" -> "TEAMCITY_VERSION", "Buildkite" -> "BUILDKITE", "CircleCI" -> "CIRCLECI", "Travis CI" -> "TRAVIS",
    "Azure Pipelines" -> "TF_BUILD", "Bitbucket Pipelines" -> "BITBUCKET_BUILD_NUMBER", "Bamboo" -> "bamboo_buildKey",
    "CI" -> "CI"
  ).map { case (name, variable) => Source(name, variable, env) }
}
