package com.torronix.develocity.agent.sbt.internal.listeners

import sbt.ProjectRef

/**
 * Sent when the dependency resolution of a project starts downloading the artifact at url.
 */
case class ArtifactDownloadStarted(project: ProjectRef, url: String) extends SbtMessage
